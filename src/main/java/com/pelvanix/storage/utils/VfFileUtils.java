package com.pelvanix.storage.utils;

import com.pelvanix.common.utils.ArkinFileUtils;
import com.pelvanix.model.core.system.ModelKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
        setPermissionsAndGroup(Paths.get(path), "rw-rw-r--");
    }

    /** The kinds of file the pipeline writes per device version (the file name's extension). */
    public enum Type {
        /** the topology inference's output for a device */
        TI_OUTPUT,
        /** the device model the network builder reads */
        DPA,
        /** the network builder's outputs */
        IDPA,
        VFD,
        /** the hosts file of a snapshot */
        HOSTS
    }

    private static Path baseDir() {
        return Paths.get(System.getProperty("pelvanix.veriflow.dir",
                Paths.get(System.getProperty("java.io.tmpdir"), "veriflow").toString()));
    }

    private static Path deviceDir(ModelKey deviceMk) {
        return baseDir().resolve(String.valueOf(deviceMk.getCustomerId()))
                .resolve("devices").resolve(deviceMk.getObjectType() + "_" + deviceMk.getObjectId());
    }

    /**
     * @return the path of the device's file of the type for the device version of the time, e.g.
     *         ".../7/devices/603_12/1700000000000.dpa"; the same path on the local file system and the DFS
     */
    public static String getPathOnPlatform(ModelKey deviceMk, long td, String type) {
        return deviceDir(deviceMk).resolve(td + "." + type.toLowerCase()).toString();
    }

    /** Adds to the set each directory of the path that is not there locally yet, outermost first. */
    public static void getNewlyCreatedDirectoriesToUpdate(Set<String> directories, String path) {
        List<String> missing = new ArrayList<>();
        for (Path dir = Paths.get(path).getParent(); dir != null && !Files.exists(dir); dir = dir.getParent()) {
            missing.add(0, dir.toString());
        }
        directories.addAll(missing);
    }

    /** Copies the file from the DFS to the same path on the local file system and sets its permissions and group. */
    public static void copyFileToLocalAndSetGroupAndPermissions(String path) throws IOException {
        String root = System.getProperty("pelvanix.dfs.root");
        if (root == null) {
            throw new IllegalStateException("No DFS root (system property pelvanix.dfs.root)");
        }
        Path local = Paths.get(path);
        if (local.getParent() != null) {
            Files.createDirectories(local.getParent());
        }
        Files.copy(Paths.get(root, path), local, StandardCopyOption.REPLACE_EXISTING);
        setPermissionsAndGroup(local, "rw-rw-r--");
    }

    /** Sets the permissions (rwxrwxr-x) and group of a local directory (see the class comment). */
    public static void updatePermissionsAndGroupOfLocalDirectory(String directory) throws IOException {
        setPermissionsAndGroup(Paths.get(directory), "rwxrwxr-x");
    }

    /** Sets the permissions and group of each local file (see the class comment). */
    public static void setFilesPermissionsAndGroup(String[] paths) throws IOException {
        for (String path : paths) {
            setPermissionsAndGroup(Paths.get(path), "rw-rw-r--");
        }
    }

    /**
     * Keeps on the local file system only the newest versions of each kind of the device's files:
     * as many as system property "pelvanix.veriflow.localVersions" says (default 2).
     */
    public static void doRetentionBasedCleanupOrchestrator(ModelKey deviceMk) throws IOException {
        Path dir = deviceDir(deviceMk);
        if (!Files.isDirectory(dir)) {
            return;
        }
        int keep = Integer.getInteger("pelvanix.veriflow.localVersions", 2);
        List<Path> files;
        try (Stream<Path> listing = Files.list(dir)) {
            files = listing.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (List<Path> ofType : files.stream().collect(Collectors.groupingBy(VfFileUtils::extension)).values()) {
            ofType.sort(Comparator.comparingLong(VfFileUtils::version).reversed());
            for (Path old : ofType.subList(Math.min(keep, ofType.size()), ofType.size())) {
                ArkinFileUtils.delete(old.toString(), ArkinFileUtils.FsType.LOCAL);
            }
        }
    }

    private static String extension(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    private static long version(Path file) {
        String name = file.getFileName().toString();
        int dot = name.indexOf('.');
        try {
            return Long.parseLong(dot < 0 ? name : name.substring(0, dot));
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    private static void setPermissionsAndGroup(Path file, String permissions) throws IOException {
        if (!Files.exists(file)) {
            return;
        }
        PosixFileAttributeView view = Files.getFileAttributeView(file, PosixFileAttributeView.class);
        if (view == null) {
            return;
        }
        view.setPermissions(PosixFilePermissions.fromString(permissions));
        String group = System.getProperty("pelvanix.veriflow.group");
        if (group != null) {
            GroupPrincipal principal = file.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByGroupName(group);
            view.setGroup(principal);
        }
    }

    /** @return the device version's file of the type (see getPathOnPlatform) on the default file system, for reading */
    public static java.io.InputStream getInputStreamOnPlatform(com.pelvanix.model.veriflow.SnapshotDeviceData deviceData,
                                                               String type) throws IOException {
        return Files.newInputStream(onDefaultFs(getPathOnPlatform(deviceData.getDevice().getModelKey(),
                deviceData.getTd(), type)));
    }

    /** @return the device version's file of the type on the default file system, for writing; its directories are created */
    public static java.io.OutputStream getOutputStreamOnPlatform(com.pelvanix.model.veriflow.SnapshotDeviceData deviceData,
                                                                 String type) throws IOException {
        Path file = onDefaultFs(getPathOnPlatform(deviceData.getDevice().getModelKey(), deviceData.getTd(), type));
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        return Files.newOutputStream(file);
    }

    private static Path onDefaultFs(String path) {
        return ArkinFileUtils.isDefaultLocalFS() ? Paths.get(path)
                : Paths.get(System.getProperty("pelvanix.dfs.root", "/"), path);
    }

    /**
     * @return the snapshot's file of the type on the default file system, for writing, e.g.
     *         ".../7/snapshots/1700000000000.hosts"; its directories are created
     */
    public static java.io.OutputStream getOutputStreamOnPlatform(com.pelvanix.model.veriflow.NetworkSnapshot snapshot,
                                                                 String type) throws IOException {
        Path file = onDefaultFs(baseDir().resolve(String.valueOf(snapshot.getModelKey().getCustomerId()))
                .resolve("snapshots").resolve(snapshot.getSnapshotTs() + "." + type.toLowerCase()).toString());
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        return Files.newOutputStream(file);
    }

    /** Sets the permissions (rwxrwxr-x for a directory, rw-rw-r-- for a file) and group of a local path. */
    public static void setPermissionsAndGroup(String path) throws IOException {
        Path p = Paths.get(path);
        setPermissionsAndGroup(p, Files.isDirectory(p) ? "rwxrwxr-x" : "rw-rw-r--");
    }

    /** Extension of a snapshot's manifest: the device files (paths) the completed snapshot was built from. */
    private static final String MANIFEST = "devices";

    private static Path snapshotsDir(int cid) {
        return onDefaultFs(baseDir().resolve(String.valueOf(cid)).resolve("snapshots").toString());
    }

    private static Path devicesDir(int cid) {
        return onDefaultFs(baseDir().resolve(String.valueOf(cid)).resolve("devices").toString());
    }

    /** @return the device files of the snapshot's devices at their versions (the times td) that exist */
    private static Set<Path> snapshotDeviceFiles(com.pelvanix.model.veriflow.NetworkSnapshot snapshot) throws IOException {
        Set<Path> files = new java.util.LinkedHashSet<>();
        for (com.pelvanix.model.veriflow.SnapshotDeviceData deviceData : snapshot.getDevices()) {
            if (deviceData.getDevice() == null) {
                continue;
            }
            Path dir = onDefaultFs(deviceDir(deviceData.getDevice().getModelKey()).toString());
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> listing = Files.list(dir)) {
                listing.filter(f -> version(f) == deviceData.getTd()).forEach(files::add);
            }
        }
        return files;
    }

    /**
     * Makes the raw data of the completed snapshot permanent: writes its manifest (snapshots/&lt;snapTs&gt;.devices),
     * the device files of its devices' versions, which the temp file cleanup then leaves alone.
     */
    public static void makeRawDataPermanent(com.pelvanix.model.veriflow.NetworkSnapshot snapshot) throws IOException {
        Path manifest = snapshotsDir(snapshot.getModelKey().getCustomerId())
                .resolve(snapshot.getSnapshotTs() + "." + MANIFEST);
        Files.createDirectories(manifest.getParent());
        Files.write(manifest, snapshotDeviceFiles(snapshot).stream().map(Path::toString).collect(Collectors.toList()));
        setPermissionsAndGroup(manifest, "rw-rw-r--");
    }

    /** @return the device files named by the manifests of the customer's completed snapshots */
    private static Set<Path> permanentFiles(int cid) throws IOException {
        Set<Path> files = new java.util.HashSet<>();
        for (Path manifest : list(snapshotsDir(cid), "." + MANIFEST)) {
            Files.readAllLines(manifest).forEach(line -> files.add(Paths.get(line)));
        }
        return files;
    }

    /** @return the regular files under the directory (any depth) whose names end with the suffix */
    private static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) {
            return new ArrayList<>();
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).filter(f -> f.getFileName().toString().endsWith(suffix))
                    .collect(Collectors.toList());
        }
    }

    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return Long.MAX_VALUE;
        }
    }

    private static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Deletes the customer's temp device files: those no completed snapshot's manifest names and the
     * previous snapshot (still running, when given) does not use. Files older than the retention go;
     * then, while the temp files left take more than maxMB, the oldest of them.
     */
    public static void deleteSnapshotTempFiles(ModelKey snapMK, com.pelvanix.model.veriflow.NetworkSnapshot prevSnapshot,
                                               int retentionMins, int maxMB) throws IOException {
        int cid = snapMK.getCustomerId();
        Set<Path> kept = permanentFiles(cid);
        if (prevSnapshot != null) {
            kept.addAll(snapshotDeviceFiles(prevSnapshot));
        }
        long cutoff = com.pelvanix.common.Clock.instance().getCurrentTimeMillis() - retentionMins * 60_000L;
        List<Path> temp = new ArrayList<>();
        for (Path file : list(devicesDir(cid), "")) {
            if (!kept.contains(file)) {
                temp.add(file);
            }
        }
        temp.sort(Comparator.comparingLong(VfFileUtils::modified));
        long bytes = temp.stream().mapToLong(VfFileUtils::size).sum();
        for (Path file : temp) {
            if (modified(file) >= cutoff && bytes <= maxMB * 1024L * 1024L) {
                break;
            }
            bytes -= size(file);
            Files.deleteIfExists(file);
        }
    }

    /**
     * Deletes the customer's completed snapshots' files (manifest and snapshot files, and the device
     * files no newer manifest names) older than the retention, and then, while the device files kept
     * take more than maxMB, the oldest snapshots' ones. The newest snapshot's files are always kept.
     * The device files go on the executor.
     */
    public static void deleteRetentionBasedSnapshotFiles(com.pelvanix.storage.config.ConfigStore configStore,
                                                         ModelKey snapMK, int retentionMins, int maxMB,
                                                         com.google.common.util.concurrent.ListeningExecutorService executor)
            throws IOException, InterruptedException, java.util.concurrent.ExecutionException {
        int cid = snapMK.getCustomerId();
        List<Path> manifests = list(snapshotsDir(cid), "." + MANIFEST);
        manifests.sort(Comparator.comparingLong(VfFileUtils::version));
        if (manifests.size() < 2) {
            return;
        }
        long cutoff = com.pelvanix.common.Clock.instance().getCurrentTimeMillis() - retentionMins * 60_000L;
        long bytes = permanentFiles(cid).stream().mapToLong(VfFileUtils::size).sum();
        List<com.google.common.util.concurrent.ListenableFuture<?>> deletes = new ArrayList<>();
        for (int i = 0; i < manifests.size() - 1; i++) {
            Path manifest = manifests.get(i);
            if (version(manifest) >= cutoff && bytes <= maxMB * 1024L * 1024L) {
                break;
            }
            Set<Path> newer = new java.util.HashSet<>();
            for (Path later : manifests.subList(i + 1, manifests.size())) {
                Files.readAllLines(later).forEach(line -> newer.add(Paths.get(line)));
            }
            for (String line : Files.readAllLines(manifest)) {
                Path file = Paths.get(line);
                if (!newer.contains(file)) {
                    bytes -= size(file);
                    deletes.add(executor.submit(() -> {
                        Files.deleteIfExists(file);
                        return null;
                    }));
                }
            }
            for (Path snapshotFile : list(manifest.getParent(), "")) {
                if (version(snapshotFile) == version(manifest)) {
                    Files.deleteIfExists(snapshotFile);
                }
            }
        }
        com.google.common.util.concurrent.Futures.allAsList(deletes).get();
    }
}
