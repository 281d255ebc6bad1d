/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.form.control.events;

/**
 * Hears uploads.
 */
public interface UploadListener {

    default void upload(UploadEvent evt) {
    }
}
