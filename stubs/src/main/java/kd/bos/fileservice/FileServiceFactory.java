/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The file stores. Attachments live under the directory named by the system property
 * "standin.files", else under "standin-files" in the temp directory.
 */
public class FileServiceFactory {

    private static volatile FileService attachments;

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        if (attachments == null) {
            synchronized (FileServiceFactory.class) {
                if (attachments == null) {
                    String dir = System.getProperty("standin.files");
                    Path root = dir != null ? Paths.get(dir)
                            : Paths.get(System.getProperty("java.io.tmpdir"), "standin-files");
                    try {
                        Files.createDirectories(root);
                    } catch (IOException e) {
                        throw new UncheckedIOException("cannot create the file store " + root, e);
                    }
                    attachments = new FileService(root.toAbsolutePath().normalize());
                }
            }
        }
        return attachments;
    }
}
