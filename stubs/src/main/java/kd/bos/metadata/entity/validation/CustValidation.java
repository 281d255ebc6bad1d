/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.metadata.entity.validation;

/**
 * A custom validation of an operation as designed: the validator class and its parameter (JSON
 * text that the validator reads as its "parameter").
 */
public class CustValidation {

    private String validatorClassName;
    private String parameter;

    public String getValidatorClassName() {
        return validatorClassName;
    }

    public void setValidatorClassName(String validatorClassName) {
        this.validatorClassName = validatorClassName;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        return "CustValidation{" + (validatorClassName == null ? "" : validatorClassName + ", ") + "parameter=" + parameter + "}";
    }
}
