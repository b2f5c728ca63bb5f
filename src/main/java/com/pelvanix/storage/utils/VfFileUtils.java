package com.pelvanix.storage.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Files of the path-verification programs: per customer under the directory of system property
 * "pelvanix.veriflow.dir" (default: "veriflow" in the temp directory). Files they write get the
 * permissions rw-rw-r-- and, when system property "pelvanix.veriflow.group" names one, that group,
 * so the programs of other users of the group can read them.
 */
public class VfFileUtils {

    private static final String COORDINATES_FILE = "coordinates.json";
    private static final String TOPOLOGY_FILE = "topology.json";

    private static Path customerDir(int cid, String part) throws IOException {
        Path dir = Paths.get(System.getProperty("pelvanix.veriflow.dir",
                Paths.get(System.getProperty("java.io.tmpdir"), "veriflow").toString()), String.valueOf(cid), part);
        Files.createDirectories(dir);
        return dir;
    }

    /** @return the file the topology layout writes the device coordinates of the customer to; its directory exists */
    public static String getOrCreateCoordinatesFilePath(int cid) throws IOException {
        return customerDir(cid, "topology").resolve(COORDINATES_FILE).toString();
    }

    /** @return the file the topology layout reads the customer's topology from; its directory exists */
    public static String getOrCreateTopologyJsonFilePath(int cid) throws IOException {
        return customerDir(cid, "topology").resolve(TOPOLOGY_FILE).toString();
    }

    /** Sets the permissions and group of a coordinates file (see the class comment). */
    public static void setCoordinatesFilePermissionsAndGroup(String path) throws IOException {
        Path file = Paths.get(path);
        if (!Files.exists(file)) {
            return;
        }
        PosixFileAttributeView view = Files.getFileAttributeView(file, PosixFileAttributeView.class);
        if (view == null) {
            return;
        }
        view.setPermissions(PosixFilePermissions.fromString("rw-rw-r--"));
        String group = System.getProperty("pelvanix.veriflow.group");
        if (group != null) {
            GroupPrincipal principal = file.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByGroupName(group);
            view.setGroup(principal);
        }
    }
}
