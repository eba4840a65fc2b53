/*
 * Gathers host and file-system information and returns most of it as JSON strings built with one
 * shared Gson instance. Memory, disk, network and OS data come from OSHI. CPU load comes from the
 * JVM's OperatingSystemMXBean through reflection, with a tick-based fallback whose state the
 * caller must carry between calls. File helpers read a window of log lines, list and filter files
 * newest first, list directories or drive roots, and create directories or sized test files, with
 * filtering resting on getExtension and the substring matcher contains.
 */
package io.zenvalia.fuse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.hardware.VirtualMemory;
import oshi.software.os.FileSystem;
import oshi.software.os.NetworkParams;
import oshi.software.os.OSFileStore;
import oshi.software.os.OperatingSystem;

public class Utils {
    private static final List<String> OPERATING_SYSTEM_BEAN_CLASS_NAMES = 
        Arrays.asList("com.ibm.lang.management.OperatingSystemMXBean", "com.sun.management.OperatingSystemMXBean");
    public static Gson gson = new GsonBuilder()
                    .create();

    /**
     * Starts cmd /C with the script path and service name as separate arguments, and returns
     * without waiting for the script or reading its output.
     */
    public static void restartWindowsServiceOTCS( String scriptPath, String serviceName  ) throws Exception {
        
        ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/C",scriptPath, serviceName);
        try {
            processBuilder.start();
        } catch (Exception e) {
            throw e;
        }
    }


    /**
     * Counts the file's lines once, then rereads the file to copy a window of lines. The map keeps
     * the requested 1-based bounds, while the loops use converted 0-based bounds.
     */
    public static String getLogContent(
            String path,
            Long fromLine,
            Long toLine) throws Exception {
        String line = null;
        int currentLineNo = 0;
        Long totalLines;
        try (Stream<String> lines = Files.lines(Paths.get(path))) {
            totalLines = lines.count();
        }
        Map<String, Object> logContent = new HashMap<>();
        StringBuilder content = new StringBuilder("");
        int lineBlock = 500;
        // With no bounds given, the window is the last 500 lines: for 1200 lines toLine becomes
        // 1200 and fromLine 700, and for 300 lines fromLine stays at 0.
        toLine = (null == toLine) ? totalLines : toLine;
        fromLine = (null == fromLine)
                ? ((totalLines - lineBlock < 0) ? 0 : totalLines - lineBlock)
                : fromLine;
        toLine = toLine > totalLines ? totalLines : toLine;

        logContent.put("name", path);
        logContent.put("totalLines", totalLines);
        logContent.put("fromLine", fromLine);
        logContent.put("toLine", toLine);
        // The builder goes into the map before it is filled; Gson reads it only at toJson, so the
        // appended lines are included.
        logContent.put("content", content);

        // A 1-based start becomes the number of lines to skip. A start of 0 or less instead skips
        // toLine minus 500 lines, so 0 with toLine 1000 skips 500, and any result at or below zero
        // skips none.
        if (fromLine > 0) {
            fromLine = fromLine - 1;
        } else {
            fromLine = toLine - lineBlock;
        }
        if (toLine > 0) {
            toLine = toLine > totalLines ? totalLines - 1 : toLine - 1;
        } else {
            toLine = totalLines - 1;
        }

        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
            // Reaching end of file while skipping means the start lies past the file's line count,
            // which fails the call.
            while (currentLineNo < fromLine) {
                line = in.readLine();
                if (line == null) {
                    throw new IOException("File too small");
                }
                currentLineNo++;
            }
            while (true) {
                if (currentLineNo > toLine) {
                    break;
                }
                line = in.readLine();
                if (line == null) {
                    break;
                }
                currentLineNo++;
                content.append(line);
                content.append(System.lineSeparator());
            }
        } catch (IOException e) {
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return gson.toJson(logContent);
    }

    /**
     * Returns the size of the partition that holds the path, not the size of the path itself, and
     * fails if the path does not exist.
     */
    public static Long getDiskTotalSize(String path) throws Exception{
        File f = new File(path);
        if (f.exists()) {
            return f.getTotalSpace();
        } else {
            throw new FileNotFoundException();
        }
    }

    /**
     * Reports uptime, CPU and RAM figures. The MXBean load is used when it is a non-negative
     * number. Otherwise the load is computed from the ticks and timestamp the caller got from its
     * previous call, and fresh ticks and a timestamp are returned for the next call.
     */
    public static String getSystemResources(List<String> oldTicks, String oldTicksTimeStamp, Integer rateMilliseconds)
            throws InterruptedException {
        SystemInfo si = new SystemInfo();
        HardwareAbstractionLayer hal = si.getHardware();
        GlobalMemory memory = hal.getMemory();
        VirtualMemory virtualMemory = memory.getVirtualMemory();
        OperatingSystem os = si.getOperatingSystem();

        Map<Object, Object> hwInfo = new HashMap<>();
        Map<Object, Object> cpuInfo = new HashMap<>();
        Map<Object, Object> memoryInfo = new HashMap<>();

        hwInfo.put("systemUpTime", os.getSystemUptime());
        hwInfo.put("cpu", cpuInfo);

        double currentCpuLoad = getSystemCpuLoad();
        if (currentCpuLoad < 0 || Double.isNaN(currentCpuLoad)) {
            CentralProcessor cpu = hal.getProcessor();
            long oldTimeStamp = Long.parseLong(oldTicksTimeStamp);
            long now = Instant.now().toEpochMilli();
            // The saved ticks count only if no more than twice the rate has passed. With a 5000 ms
            // rate, ticks 12000 ms old are rejected, so only new ticks are returned and
            // systemCPULoad is absent. The timestamp must parse as a long or the call throws.
            boolean validTime = now - oldTimeStamp <= (rateMilliseconds * 2);
            long[] ticksArray = oldTicks.stream().mapToLong(Long::parseLong).toArray();
            if (ticksArray.length > 0 && oldTimeStamp > 0 && validTime) {
                currentCpuLoad = cpu.getSystemCpuLoadBetweenTicks(ticksArray);
                cpuInfo.put("systemCPULoad", currentCpuLoad);
            }
            long[] ticks = cpu.getSystemCpuLoadTicks();
            // Ticks travel as strings so the caller can pass them back unchanged as oldTicks.
            List<String> ticksAsStringList = Arrays.stream(ticks).mapToObj(String::valueOf).collect(Collectors.toList());

            cpuInfo.put("systemCPUTicks", ticksAsStringList);
            cpuInfo.put("systemCPUTicksTimestamp", Long.toString(Instant.now().toEpochMilli()));
        } else {
            cpuInfo.put("systemCPULoad", currentCpuLoad);
        }

        hwInfo.put("ram", memoryInfo);

        memoryInfo.put("totalMemory", memory.getTotal());
        memoryInfo.put("availableMemory", memory.getAvailable());
        memoryInfo.put("usedMemory", memory.getTotal() - memory.getAvailable());
        memoryInfo.put("usedSwapMemory", virtualMemory.getSwapUsed());
        memoryInfo.put("totalSwapMemory", virtualMemory.getSwapTotal());

        return gson.toJson(hwInfo);
    }

    /**
     * Yields NaN when neither bean class is on the class path, the platform bean is not an
     * instance of the found class, the method is missing or the call fails, and NaN sends
     * getSystemResources to the tick fallback.
     */
    private static Double getSystemCpuLoad() {
        OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();
        Class<?> operatingSystemBeanClass = getFirstClassFound(OPERATING_SYSTEM_BEAN_CLASS_NAMES);
        Method systemCpuUsage = detectMethod(operatingSystemBean, operatingSystemBeanClass, "getSystemCpuLoad");
        return invoke(operatingSystemBean, operatingSystemBeanClass, systemCpuUsage);
    }

    private static Method detectMethod(
            OperatingSystemMXBean operatingSystemBean,
            Class<?> operatingSystemBeanClass,
            String name) {
        if (operatingSystemBeanClass == null) {
            return null;
        }
        try {
            // The cast only tests that the bean implements the found class; if the test fails, no
            // method is returned.
            operatingSystemBeanClass.cast(operatingSystemBean);
            return operatingSystemBeanClass.getDeclaredMethod(name);
        } catch (ClassCastException | NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    private static Class<?> getFirstClassFound(List<String> classNames) {
        // Names are tried in list order, so the IBM interface wins when both are present.
        for (String className : classNames) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Ignore exception
            }
        }
        return null;
    }

    private static double invoke(
            OperatingSystemMXBean operatingSystemBean,
            Class<?> operatingSystemBeanClass,
            Method method) {
        try {
            return method != null ? (double) method.invoke(operatingSystemBean) : Double.NaN;
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            return Double.NaN;
        }
    }

    /**
     * Collects OS identity, the processor name and counts, host and domain names, and one entry
     * per network interface keyed by interface name, so interfaces that share a name keep only the
     * last one read. Address arrays are stored as bracketed, comma-separated strings from
     * Arrays.toString.
     */
    public static String GetSystemInfo() {
        SystemInfo si = new SystemInfo();

        OperatingSystem os = si.getOperatingSystem();
        HardwareAbstractionLayer hal = si.getHardware();

        CentralProcessor processor = hal.getProcessor();

        NetworkParams network = os.getNetworkParams();

        List<NetworkIF> networkIFs = hal.getNetworkIFs();

        Map<Object, Object> osInfo = new HashMap<>();
        Map<Object, Object> hwInfo = new HashMap<>();
        Map<Object, Object> cpuInfo = new HashMap<>();
        Map<Object, Object> networkInfo = new HashMap<>();

        hwInfo.put("os", osInfo);

        osInfo.put("name", os.toString());
        osInfo.put("version", os.getVersionInfo().getVersion());
        osInfo.put("family", os.getFamily());
        osInfo.put("manufacturer", os.getManufacturer());

        hwInfo.put("cpu", cpuInfo);

        cpuInfo.put("centralProcessor", processor.getProcessorIdentifier().getName());
        cpuInfo.put("physicalProcessorCount", processor.getPhysicalProcessorCount());
        cpuInfo.put("logicalProcessorCount", processor.getLogicalProcessorCount());

        // Updating networks information
        hwInfo.put("network", networkInfo);
        networkInfo.put("hostname", network.getHostName());
        networkInfo.put("domainName", network.getDomainName());

        Map<Object, Object> networkIFsInfo = new HashMap<>();
        networkInfo.put("nic", networkIFsInfo);

        for (NetworkIF net : networkIFs) {
            Map<Object, Object> networkIFInfo = new HashMap<>();
            networkIFsInfo.put(net.getName(), networkIFInfo);

            networkIFInfo.put("name", net.getName());
            networkIFInfo.put("displayName", net.getDisplayName());
            networkIFInfo.put("macAddress", net.getMacaddr());
            networkIFInfo.put("ipV4", Arrays.toString(net.getIPv4addr()));
            networkIFInfo.put("ipV6", Arrays.toString(net.getIPv6addr()));
        }

        return gson.toJson(hwInfo);
    }

    public static String getSystemDisks() {
        SystemInfo si = new SystemInfo();
        OperatingSystem os = si.getOperatingSystem();
        FileSystem fileSystem = os.getFileSystem();

        Map<Object, Object> hwInfo = new HashMap<>();

        List<Map<Object, Object>> disksInfo = new ArrayList<>();
        hwInfo.put("disks", disksInfo);

        List<OSFileStore> fsArray = fileSystem.getFileStores(true);
        for (OSFileStore fs : fsArray) {
            // Stores with no size, and names starting with CD-ROM or DVD, are left out; used space
            // is total minus usable space.
            if (fs.getTotalSpace() > 0
                    && !fs.getName().startsWith("CD-ROM")
                    && !fs.getName().startsWith("DVD")) {
                Map<Object, Object> disk = new HashMap<>();
                disksInfo.add(disk);

                disk.put("name", fs.getName());
                disk.put("mountpoint", fs.getMount());
                disk.put("usedDiskSpace", fs.getTotalSpace() - fs.getUsableSpace());
                disk.put("totalDiskSpace", fs.getTotalSpace());
                disk.put("type", fs.getType());
            }
        }

        return gson.toJson(hwInfo);
    }

    public static void createTestFile(String filePath, Integer fileSize) throws Exception {
        File tstFile = new File(filePath);
        try (RandomAccessFile rdmFile = new RandomAccessFile(tstFile.getPath(), "rw")) {
            // The size is in MiB. The long multipliers keep the product from overflowing int, so
            // 4096 becomes 4294967296 bytes.
            rdmFile.setLength(fileSize * 1024L * 1024L);
        }
    }

    /**
     * Walks the directory newest first. It skips subdirectories, files whose extension is excluded
     * and files whose name contains an excluded fragment; when inclusions are given, a name must
     * also contain one of them.
     */
    public static String getFilesInfo(final String directory, final int maxLogFilesPerFolder,
            List nameExclusions, List extExclusions, List nameInclusions) throws IOException {
        List<FilesCollection.FileInfo> filesInfo = new ArrayList<>();

        List<Path> files = Utils.sortedFilesByLastModification(directory);

        long totalSize = 0;
        int i = 0;
        for (Path path : files) {
            File f = new File(path.toAbsolutePath().toString());
            if (f.isDirectory()
                    || extExclusions.contains(Utils.getExtension(f.getName()))
                    || Utils.contains(nameExclusions, f.getName())) {
                continue;
            }

            if (!nameInclusions.isEmpty()) {
                if (!Utils.contains(nameInclusions, f.getName())){
                    continue;
                }
            }

            // Only the first maxLogFilesPerFolder matches get an entry, and -1 means no limit, but
            // the counter and total size cover every match. With 10 matches and a limit of 3, the
            // three newest are listed, counter is 10 and totalSize sums all 10.
            if ((maxLogFilesPerFolder == -1) || (i < maxLogFilesPerFolder)) {
                FilesCollection.FileInfo fileInfo = new FilesCollection.FileInfo(
                        f.getAbsolutePath(),
                        Files.getLastModifiedTime(path).toMillis(),
                        f.length());

                filesInfo.add(fileInfo);
            }
            totalSize += f.length();
            i++;
        }

        FilesCollection filesCollection = new FilesCollection(i, filesInfo, totalSize);

        return gson.toJson(filesCollection);
    }

    /**
     * Sorts one directory level by last-modified time, newest first. If reading a time fails, the
     * comparator answers 1, placing the first path after the second.
     */
    public static List<Path> sortedFilesByLastModification(final String directory) throws IOException {
        Path folder = FileSystems.getDefault().getPath(directory);
        DirectoryStream<Path> stream = Files.newDirectoryStream(folder);
        List<Path> files = new ArrayList<>();

        for (Path p : stream) {
            files.add(p);
        }

        stream.close();

        Collections.sort(files, new Comparator<Path>() {
            public int compare(Path o1, Path o2) {
                try {
                    return Files.getLastModifiedTime(o2).compareTo(Files.getLastModifiedTime(o1));
                } catch (IOException e) {
                    return 1;
                }
            }
        });

        return files;
    }

    /**
     * A non-empty path yields the names of its immediate subdirectories; an empty path looks at
     * the file-system roots instead.
     */
    public static String getListOfDirectories(String path) throws IOException {
        Map<String, Object> result = new HashMap();
        Set<String> directories = new HashSet<>();

        File[] paths;
        if (!path.isEmpty()) {
            paths = new File[1];
            paths[0] = new File(path);
        } else {
            paths = File.listRoots();
        }

        // A single root "/" is listed like a given folder, so its top-level directory names are
        // returned. Several roots, or one root other than "/", are returned as absolute root paths
        // with ":\" turned into ":/", so "C:\" becomes "C:/".
        if (paths.length <= 1 && (paths.length != 1 || !path.isEmpty() || paths[0].getAbsolutePath().equals("/"))) {
            for (File root : paths) {
                Path folder = FileSystems.getDefault().getPath(root.getAbsolutePath());
                // An unreadable folder yields no names instead of failing; other I/O errors still
                // propagate.
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
                    for (Path currentPath : stream) {
                        if (Files.isDirectory(currentPath)) {
                            directories.add(currentPath.toFile().getName());
                        }
                    }
                } catch (AccessDeniedException accessDeniedException) {
                    // Ignoring exception
                }
            }
        } else {
            Arrays.stream(paths).map(File::getAbsolutePath).map(str -> str.replace(":\\", ":/"))
                    .forEach(directories::add);
        }
        result.put("directories", directories);
        return gson.toJson(result);
    }

    /**
     * Gson serializes the private fields, so their names become the JSON keys: counter, filesInfo
     * and totalSize, and per file name, lastModification in epoch milliseconds and size in bytes.
     */
    public static class FilesCollection {
        private Integer counter;
        private List<FileInfo> filesInfo;
        private long totalSize;

        public FilesCollection(Integer filesCounter, List<FileInfo> filesInfo, Long totalFilesSize) {
            this.counter = filesCounter;
            this.filesInfo = filesInfo;
            this.totalSize = totalFilesSize;
        }

        public static class FileInfo {
            private String name;
            private Long lastModification;
            private Long size;

            public FileInfo(String name, Long lastModification, Long size) {
                this.name = name;
                this.lastModification = lastModification;
                this.size = size;
            }
        }
    }

    /**
     * Takes the text after the last dot. A dot at index 0, or no dot at all, gives an empty
     * string, so "a.tar.gz" gives "gz" and ".profile" gives "".
     */
    public static String getExtension(String fileName) {
        String extension = "";
        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            extension = fileName.substring(i + 1);
        }
        return extension;
    }

    /**
     * Matches on substrings, not equality: the fragment "app" matches "myapp.log", and an empty
     * fragment matches every name.
     */
    public static Boolean contains(List<String> files, String filename) {
        Boolean contains = false;
        for (String f : files) {
            if (filename.indexOf(f) >= 0) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Creates any missing parent folders too; an existing path is left alone.
     */
    public static void createDirectories(String directory) throws Exception {
        File directoryF = new File(directory);
        if (!directoryF.exists()){
            directoryF.mkdirs();
        }
    }

    /**
     * Formats the default zone's current offset as sign, hours and minutes, such as +0530, so a
     * daylight-saving shift shows in the result.
     */
    public static String getTimezone() {
        return String.format("%tz",
         Instant.now().atZone(TimeZone.getDefault().toZoneId())
        );
    }
    
    public static void main(String[] args) {
        
    }
}
