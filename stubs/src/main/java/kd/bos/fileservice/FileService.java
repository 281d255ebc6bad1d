/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * A file store: files under a root directory, addressed by a path such as "/tenant/import/a.xlsx"
 * (a leading slash is the root).
 */
public class FileService {

    private final Path root;

    public FileService(Path root) {
        this.root = root;
    }

    public Path getRoot() {
        return root;
    }

    private Path resolve(String path) {
        String p = path == null ? "" : path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        Path file = root.resolve(p).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("path outside the file store: " + path);
        }
        return file;
    }

    /** Reads the stored file; fails when there is none. */
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException("no file " + path + " in the file store", e);
        }
    }

    /** Stores the content under the path (replacing what was there); the path. */
    public String upload(String path, InputStream in) {
        Path file = resolve(path);
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot store " + path, e);
        }
    }

    public boolean exists(String path) {
        return Files.isRegularFile(resolve(path));
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot delete " + path, e);
        }
    }
}
