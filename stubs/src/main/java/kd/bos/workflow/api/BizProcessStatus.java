/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.workflow.api;

/** Where a bill stands in its approval process: the current node and who handles it. */
public class BizProcessStatus {

    private String currentNodeName;
    private String participantName;
    private String processStatus;

    public BizProcessStatus(String currentNodeName, String participantName, String processStatus) {
        this.currentNodeName = currentNodeName;
        this.participantName = participantName;
        this.processStatus = processStatus;
    }

    public String getCurrentNodeName() {
        return currentNodeName;
    }

    public String getParticipantName() {
        return participantName;
    }

    public String getProcessStatus() {
        return processStatus;
    }
}
