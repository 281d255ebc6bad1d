/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.bec.model;

import java.util.UUID;

/**
 * A business event: its number (the kind of event), the source (JSON text of what happened) and its
 * variables (JSON text).
 */
public class KDBizEvent {

    private String eventId = UUID.randomUUID().toString();
    private String eventNumber;
    private String source;
    private String variables;

    public KDBizEvent() {
    }

    public KDBizEvent(String eventNumber, String source, String variables) {
        this.eventNumber = eventNumber;
        this.source = source;
        this.variables = variables;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }
}
