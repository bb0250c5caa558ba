/*
 * Records, per scan id, which application classes exist and which of their methods have run, for
 * coverage. Class names come from jar entries, including nested jars; any name matching a
 * third-party prefix is dropped. Each new name is appended to a per-scan text file under the
 * agent's logs directory. The prefixes come from list files under the iast.home system property,
 * read once when the class loads. Method calls are recorded in a scan-wide map, and only a
 * method's first call in a scan is also copied into the calling thread's trace context.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class CodeCoverage {

    /**
     * Maps a scan id to the dotted class names already recorded for it. An entry is created the
     * first time a class is added for that scan.
     */
    private static Map<Long, Set<String>> existingClasses = new HashMap<>();
    /**
     * Maps a scan id to a map from class name to the method names already seen in that scan. It
     * decides whether an invocation is new for the scan.
     */
    private static Map<Long, Map<String, Set<String>>> invokedMethodsPerClassForScan = new ConcurrentHashMap<>();

    private static final String CLASS_EXT = ".class";
    private static final String JAR_EXT = ".jar";
    private static final String IAST_HOME = "iast.home";
    private static final String EXCLUDE_THIRD_PARTY_PACKAGES_LIST = "third_party_list.txt";
    private static final String EXCLUDE_THIRD_PARTY_PACKAGES_LIST_EXT = "third_party_list_ext.txt";

    /**
     * Holds the prefixes read in the static block. Any class name that starts with one of them is
     * excluded.
     */
    private static Set<String> thirdPartyPackages = new HashSet<>();

    /**
     * fileLock guards the check-then-append of existing classes, so each name is written once per
     * scan. classLock guards creating the per-scan and per-class entries.
     */
    private static Object fileLock = new Object();
    private static Object classLock = new Object();

    static {
        // Both lists go into the same prefix set. If iast.home is unset or a file is missing, the
        // set is left as it was.
        readThirdPartyList(EXCLUDE_THIRD_PARTY_PACKAGES_LIST);
        readThirdPartyList(EXCLUDE_THIRD_PARTY_PACKAGES_LIST_EXT);
    }

    private CodeCoverage() {}

    /**
     * Returns 0 for a scan that has no recorded classes.
     */
    public static int getTotalNumOfClasses(long scanId) {
        return existingClasses.get(scanId) != null ? existingClasses.get(scanId).size() : 0;
    }

    /**
     * Returns null when nothing was recorded for the scan.
     */
    public static Set<String> getAllClassesForScan(long scanId) {
        return existingClasses.get(scanId);
    }

    /**
     * Makes a two-level copy: a new map and a new set for each class. The caller can change the
     * copy without touching the context's sets. If the context map is null, the result is an empty
     * map.
     */
    public static Map<String, Set<String>> getInvokedMethodsCopy() {
        Map<String, Set<String>> origin = TraceContextFactory.factory.getContext().getInvokedMethods();
        Map<String, Set<String>> clone = new HashMap<>();
        if (origin != null) {
            for (String clazz:origin.keySet()) {
                Set<String> set = new HashSet<>();
                set.addAll(origin.get(clazz));
                clone.put(clazz, set);
            }
        }

        return clone;
    }

    /**
     * Empties the scan's inner map but keeps the key. Later calls reuse the empty map, so every
     * method counts as new again.
     */
    public static void handleScanEnded(long scanId) {
        if (invokedMethodsPerClassForScan.get(scanId) != null) {
            invokedMethodsPerClassForScan.get(scanId).clear();
        }

    }

    /**
     * Errors such as an unreadable file or a bad archive are logged and not rethrown. Classes
     * found before the error stay recorded.
     */
    public static void findClassesInJar(File file, long scanId) {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            findClassesInJarHelper(scanId, fileInputStream);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    // Nested jars are scanned recursively through the same zip stream
    private static void findClassesInJarHelper(long scanId, InputStream fileInputStream) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
        String pckgName = "";
        for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
            pckgName = entry.getName();
            if (pckgName.endsWith(JAR_EXT)) {
                findClassesInJarHelper(scanId, zipInputStream);
            } else if (pckgName.endsWith(CLASS_EXT)) {
                // For example, the entry "com/acme/Foo.class" becomes "com/acme/Foo" here, and
                // addToExistingClasses turns it into "com.acme.Foo".
                addToExistingClasses(pckgName.replace(CLASS_EXT, ""), scanId);
            }

        }
    }

    public static void addToExistingClasses(String packageName, long scanId) {
        // A scan id of -1 records nothing.
        if (scanId == -1) {
            return;
        }

        // Both kinds of separator are turned into dots, so names from archives and from file paths
        // match.
        packageName = packageName.replace("/", ".").replace("\\", ".");
        if (isValidPackage(packageName)) {

            if (!existingClasses.containsKey(scanId)) {
                existingClasses.put(scanId, new HashSet<>());
            }

            synchronized (fileLock) {
                // The file is <iast.agent.files>/logs/existingClasses-<scanId>.txt, opened in
                // append mode. Doing the check, the write and the add under one lock keeps the
                // file and the set in step.
                if (!existingClasses.get(scanId).contains(packageName)) {
                    String allCoveragePackages = System.getProperty("iast.agent.files") + File.separator +
                            "logs" + File.separator + "existingClasses-" + scanId + ".txt";
                    writeToFile(allCoveragePackages, packageName);
                    existingClasses.get(scanId).add(packageName);
                }
            }
        }
    }

    /**
     * A method is added to the current request's context only when it is new for the whole scan.
     * If two requests in scan 7 both call Foo.bar, only the first request's context receives it.
     */
    public static void addToUsedClasses(String packageName, String methodName) {

        // The scan id comes from the calling thread's trace context.
        TraceContext context = TraceContextFactory.container.get();
        long scanId = context.scanId;

        Map<String, Set<String>> scanMethodsMap;
        // Lookup and creation happen under one lock, so two threads cannot install different maps
        // or sets for the same scan or class.
        synchronized (classLock) {
            scanMethodsMap = invokedMethodsPerClassForScan.get(scanId);
            if (scanMethodsMap == null) {
                scanMethodsMap = new ConcurrentHashMap<String, Set<String>>();
                invokedMethodsPerClassForScan.put(scanId, scanMethodsMap);
            }

            if (!scanMethodsMap.containsKey(packageName)) {
                scanMethodsMap.put(packageName, new HashSet<>());
            }
        }

        // Locking the per-class set serializes updates to one class while other classes proceed in
        // parallel.
        synchronized (scanMethodsMap.get(packageName)) {
            Set<String> tmpSet = scanMethodsMap.get(packageName);
            if (!tmpSet.contains(methodName)) {
                tmpSet.add(methodName);
                Map<String, Set<String>> invokedMethodsPerClassForRequest = context.getInvokedMethods();
                Set<String> methodsSet = invokedMethodsPerClassForRequest.get(packageName);
                if (methodsSet == null) {
                    methodsSet = new HashSet<>();
                    invokedMethodsPerClassForRequest.put(packageName, methodsSet);
                }

                methodsSet.add(methodName);
            }
        }
    }

    /**
     * Each line is stored as a prefix exactly as read, with no trimming.
     */
    private static void readThirdPartyList(String excludeThirdPartyPackagesList) {
        String fileLocation = System.getProperty(IAST_HOME);
        if (fileLocation != null) {
            BufferedReader in = null;
            try {
                File file = new File(fileLocation + File.separator + excludeThirdPartyPackagesList);
                if (file.exists()) {
                    in = new BufferedReader(new FileReader(file));
                    if (in != null) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            thirdPartyPackages.add(line);
                        }
                    }
                }
            }
            catch (Exception e) {
                LoggerWrapper.error("Failed to get excludeThirdPartyPackagesList", e);
            }
        }
    }

    /**
     * Uses prefix matching: with "org.apache" listed, "org.apache.Foo" is rejected. An empty
     * prefix set accepts every name.
     */
    public static boolean isValidPackage(String packageName) {
        for (String thirdPartyItem : thirdPartyPackages) {
            if (packageName.startsWith(thirdPartyItem))
                return false;
        }

        return true;
    }

    /**
     * Opens the file in append mode, writes one line and closes it on each call. Write failures
     * are ignored, so the caller still adds the name to its in-memory set.
     */
    private static synchronized void  writeToFile(String fileName, String textToWriteToFile) {
        FileWriter fw = null;
        BufferedWriter bw = null;
        PrintWriter out = null;
        try {
            fw = new FileWriter(fileName, true);
            bw = new BufferedWriter(fw);
            out = new PrintWriter(bw);
            out.println(textToWriteToFile);
        } catch (Exception e) {
        } finally {
            if(out != null) {
                out.close();
            }
            try {
                if(bw != null) {
                    bw.close();
                }
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e) {}
        }
    }
}
