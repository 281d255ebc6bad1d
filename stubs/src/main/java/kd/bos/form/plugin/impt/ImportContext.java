/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.plugin.impt;

/**
 * One import run as the importer describes it to the import plug-in: the application whose
 * permissions the imported rows are checked against.
 */
public class ImportContext {

    private String checkRightAppId;

    public ImportContext() {
    }

    public ImportContext(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }

    /** The application id the import checks the user's rights in. */
    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void setCheckRightAppId(String checkRightAppId) {
        this.checkRightAppId = checkRightAppId;
    }
}
