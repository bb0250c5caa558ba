/*
 * Reports an application's dependency jars for a scan and uploads them as a zip when the manager
 * asks for it. run first builds a sorted path list with the agent's own jars removed, then derives
 * a checksum and a file list from it. Next it sends the SHA-1 of each jar, and asks the manager
 * client whether a zip with that checksum is needed; if so it builds and uploads one.
 * cleanAndSortPaths sets the isEmbedded field that sendDependencies and the zip step read, so it
 * has to run before them. Any Throwable is logged and swallowed, so no failure leaves the worker
 * thread.
 */
package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.ChecksumFileUtils;
import com.renmetec.iast.agent.utils.ZipFileUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.dto.manager.sca.ScaDependency;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"unused", "rawtypes", "unchecked", "MismatchedQueryAndUpdateOfCollection"})
public class UploadZipRunner implements Runnable {

    private static final String JAR_EXT = ".jar";
    private static final ManagerClient client = ManagerClient.getInstance();

    private ChecksumFileUtils checksumFileUtils = new ChecksumFileUtils();
    private ZipFileUtils zipFileUtils = new ZipFileUtils();
    private long scanId;
    private Set<String> jarPaths;
    private Set<String> paths;
    // Set to true by cleanAndSortPaths when any path is a jar or war file rather than a directory;
    // it is never reset, so a single archive switches both dependency hashing and zip building to
    // the embedded handling.
    private boolean isEmbedded;

    public UploadZipRunner(long scanId, Set<String> paths, Set<String> jarPaths) {
        this.scanId = scanId;
        this.paths = paths;
        this.jarPaths = jarPaths;
    }

    @Override
    public void run() {
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().isUploadZipEnabled()) {
                LoggerWrapper.info("UploadZipRunner running - scanId=" + scanId);

                // Step 1 - Create sorted list of jar paths
                List<String> cleanJarPaths = cleanAndSortPaths(jarPaths, paths);
                // Step 2 - Compute checksum and get the list of paths
                ChecksumFileUtils.ListAndCheckSum zipChecksumPair = checksumFileUtils.processPaths(cleanJarPaths, scanId);

                if (LoggerWrapper.isDebugEnabled()) {
                    LoggerWrapper.debug("UploadZipRunner: paths=" + Arrays.toString(paths.toArray()));
                    LoggerWrapper.debug("UploadZipRunner: jarPaths=" + Arrays.toString(jarPaths.toArray()));
                    LoggerWrapper.debug("UploadZipRunner: cleanJarPaths=" + Arrays.toString(cleanJarPaths.toArray()));
                    LoggerWrapper.debug("UploadZipRunner: ChecksumFileUtils.ListAndCheckSum.getFilePaths()=" + Arrays.toString(zipChecksumPair.getFilePaths().toArray()));
                }

                // An empty checksum is still reported to the manager, as the scan-specific empty
                // checksum from ChecksumFileUtils, and in that case no dependencies are sent and
                // no zip is built.
                if (zipChecksumPair.getCheckSum().isEmpty()) {
                    LoggerWrapper.error("UploadZipRunner: checksum is empty");
                    client.shouldSendZip(scanId, ChecksumFileUtils.getEmptyChecksumForScan(scanId));
                } else {
                    // Step 3 - Send the dependencies
                    sendDependencies(cleanJarPaths);

                    // Step 4 - Ask whether the zip should be sent
                    boolean shouldUploadZip = client.shouldSendZip(scanId, zipChecksumPair.getCheckSum());

                    if (shouldUploadZip) {
                        File zip;
                        // The embedded zip builder is also chosen when the trace context factory
                        // reports Vert.x, even if no archive path was found.
                        if (isEmbedded|| TraceContextFactory.getFactory().isVertX) {
                            zip = zipFileUtils.processEmbeddedPaths(zipChecksumPair.getFilePaths(), scanId);
                        } else {
                            zip = zipFileUtils.processPaths(zipChecksumPair.getFilePaths(), scanId);
                        }

                        // Step 5 - Send zip file if necessary
                        zipFileUtils.uploadZipFile(client, zip, scanId, zipChecksumPair.getCheckSum());
                    }
                }

                // The Vertx folder under the system temp directory is removed after every enabled
                // run, whether or not a zip was built.
                File file = new File(System.getProperty("java.io.tmpdir") + File.separator + "Vertx");
                if(file.exists()) {
                    deleteDirectory(file);
                }
            }
        } catch (Throwable e) {
            LoggerWrapper.error("An error occurred while uploading a zip file", e);
        }
    }

    // Deletes depth-first, because File.delete fails on a non-empty directory; listFiles returns
    // null for a plain file, which ends the recursion. A failed delete is only logged and does not
    // stop the rest.
    private void deleteDirectory(File directoryToBeDeleted) {
        File[] allContents = directoryToBeDeleted.listFiles();
        if (allContents != null) {
            for (File file : allContents) {
                deleteDirectory(file);
            }
        }
        directoryToBeDeleted.delete();
        if(directoryToBeDeleted.exists()){
            LoggerWrapper.error("UploadZipRunner.deleteDirectory: couldn't delete " + directoryToBeDeleted);
        }
    }

    private List<String> cleanAndSortPaths(Set<String> jarPaths, Set<String> paths) {
        // first remove known agent jars from both sets
        jarPaths = new HashSet<>(jarPaths);
        // Both sets are copied first, so removing the agent jars leaves the caller's sets
        // unchanged.
        paths = new HashSet<>(paths);
        Iterator<String> iter = jarPaths.iterator();
        while (iter.hasNext()) {
            String fileName = iter.next();
            if (fileName.endsWith("cx-agent.jar") || fileName.endsWith("cx-launcher.jar") || fileName.endsWith("cx-agent-extension.jar")) {
                iter.remove();
            }
        }
        iter = paths.iterator();
        while (iter.hasNext()) {
            String fileName = iter.next();
            if (fileName.endsWith("cx-agent.jar") || fileName.endsWith("cx-launcher.jar") || fileName.endsWith("cx-agent-extension.jar")) {
                iter.remove();
            }
        }
        List<String> ret = new ArrayList<>(jarPaths);

        // Each path ending in "jar" or "war" that is not a directory is treated as an archive:
        // entries already listed from inside it are dropped and the archive itself is added with a
        // leading "/". Directories with such endings are skipped silently, and other paths are
        // only logged.
        for (String path : paths) {
            if (path.endsWith("jar") || path.endsWith("war")) {
                File dir = new File(path);
                if (!dir.isDirectory()) {
                    isEmbedded = true;
                    removeInsideEmbedded(ret, path);
                    // replace the entries inside the archive with the archive itself
                    ret.add("/" + path);
                }
            } else {
                LoggerWrapper.info("UploadZipRunner.cleanAndSortPaths: unexpected file: " + path);
            }
        }

        // sorted paths for consistent checksum
        Collections.sort(ret);
        return ret;
    }

    private void removeInsideEmbedded(List<String> ret, String path) {
        // Takes the file name after the last '/', or after the last '\' when there is no '/'; for
        // "C:\apps\shop.war" the name is "shop.war", and every entry whose text contains it is
        // removed from the list.
        int index = path.lastIndexOf("/") != -1 ? path.lastIndexOf("/") : path.lastIndexOf("\\");
        path = path.substring(index + 1);
        Iterator<String> iter = ret.listIterator();
        while (iter.hasNext()) {
            String fileName = iter.next();
            if (fileName.contains(path)) {
                iter.remove();
            }
        }
    }

    // Hashes only entries ending in ".jar"; a file that cannot be read is logged and skipped while
    // the rest continue, and the list is sent even when it is empty. For embedded archives,
    // addEmbeddedPaths receives the copied list and returns a temp folder, which is deleted once
    // hashing ends.
    private void sendDependencies(List<String> cleanJarPaths) throws IOException, NoSuchAlgorithmException {
        List<ScaDependency> scaDependencies = new ArrayList<>();
        List<String> jarPaths = new ArrayList<>(cleanJarPaths);

        File tmpDir = null;
        if (isEmbedded){
            tmpDir = zipFileUtils.addEmbeddedPaths(jarPaths);
        }

        for(String jarPath: jarPaths){
            if (jarPath.endsWith(JAR_EXT)) {
                try {
                    File file = new File(jarPath);
                    try (InputStream is = new FileInputStream(file)) {
                        String sha1 = sha1(is);
                        if(sha1 != null){
                            scaDependencies.add(new ScaDependency(file.getName(), sha1));
                        }
                    }
                } catch (IOException e) {
                    LoggerWrapper.error("Can't create sha1");
                }
            }
        }

        if (tmpDir != null){
            zipFileUtils.deleteTempFolder(tmpDir);
        }

        client.sendDependencies(scanId, scaDependencies);
    }

    private String sha1(InputStream is) throws NoSuchAlgorithmException, IOException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
        // The stream is read in 8 KB chunks, so a large jar is never held in memory whole.
        byte[] buffer = new byte[8192];
        int read = 0;
        while ((read = is.read(buffer)) != -1) {
            messageDigest.update(buffer, 0, read);
        }
        // A signum of 1 keeps the digest positive, and %040x pads to 40 hex digits, so a digest
        // whose first byte is zero still keeps its leading zeros.
        return String.format("%040x", new BigInteger(1, messageDigest.digest()));
    }
}
