package com.pelvanix.common.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Files that several nodes read live on a distributed file system (DFS) when the deployment has
 * one: system property "pelvanix.fs.default" set to "dfs", the DFS mounted as a directory tree
 * under "pelvanix.dfs.root" (a path on the DFS is that root plus the same path). Otherwise the
 * local file system is the default and nothing is copied.
 */
public class ArkinFileUtils {

    public enum FsType {
        LOCAL,
        DFS,
        /** the deployment's default: DFS when it has one, else LOCAL */
        DEFAULT
    }

    public static boolean isDefaultLocalFS() {
        return !"dfs".equalsIgnoreCase(System.getProperty("pelvanix.fs.default", "local"));
    }

    /** Copies a local file to the path on the DFS, creating its directories; replaces what is there. */
    public static void copyLocalToDFS(String localPath, String dfsPath) throws IOException {
        Path target = onFs(dfsPath, FsType.DFS);
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.copy(Paths.get(localPath), target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes the file on the given file system; a file that is not there is no error. */
    public static void delete(String path, FsType fsType) throws IOException {
        Files.deleteIfExists(onFs(path, fsType));
    }

    /** @return true when the file is there on the given file system */
    public static boolean exists(String path, FsType fsType) {
        return Files.exists(onFs(path, fsType));
    }

    private static Path onFs(String path, FsType fsType) {
        if (fsType == FsType.LOCAL || (fsType == FsType.DEFAULT && isDefaultLocalFS())) {
            return Paths.get(path);
        }
        String root = System.getProperty("pelvanix.dfs.root");
        if (root == null) {
            throw new IllegalStateException("No DFS root (system property pelvanix.dfs.root)");
        }
        return Paths.get(root, path);
    }
}
