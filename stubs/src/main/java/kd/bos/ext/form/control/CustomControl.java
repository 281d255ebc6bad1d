/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/**
 * A custom (front-end defined) control: the form sends it data to show.
 */
public class CustomControl extends Control {

    private Object data;

    /** Sends data to the control; the last data sent is what it shows. */
    public void setData(Object data) {
        // This stub only keeps the data in a field, while the platform control sends it to the
        // client page to show.
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
