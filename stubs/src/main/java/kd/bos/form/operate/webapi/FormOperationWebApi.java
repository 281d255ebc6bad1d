/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.operate.webapi;

/**
 * The web API of one operation of an entity (as FormMetadataCache gives it).
 */
public class FormOperationWebApi extends AbstractOperateWebApi {

    public FormOperationWebApi(String operateKey) {
        super(operateKey);
    }
}
