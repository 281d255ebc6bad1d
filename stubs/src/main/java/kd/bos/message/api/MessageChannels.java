/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.message.api;

/** The channels a message can be sent through. */
public enum MessageChannels {
    /** The message centre inside the product. */
    MC("mc"),
    EMAIL("email"),
    SMS("sms");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
