package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds a SHA-256 over .class, .jar and archive contents in sorted path order, and collects the
 * paths of the files that were read.
 */
public class ChecksumFileUtils extends FileUtils<ChecksumFileUtils.ListAndCheckSum> {



    private static final String ALGORITHM = "SHA-256";
    private static final int BUFFER_SIZE = 1024;
    private MessageDigest messageDigest;
    private List<String> pathsToZip;
    private boolean foundFilesToSend;

    /**
     * Collects the relevant files from the received paths as the list of files to zip.
     * Builds a checksum over them using the updateChecksum method to decide on sending the data to the server.
     *
     * @return list of files to send and checksum from a list of web paths.
     */
    @Override
    public ListAndCheckSum processPaths(List<String> paths, long scanId){
        // The digest, path list and flag are reset per call, so they describe only this call's
        // paths. With no files found, the checksum is "" and the list is empty.
        StringBuilder result = new StringBuilder();
        try {
            messageDigest = MessageDigest.getInstance(ALGORITHM);
            pathsToZip = new ArrayList<>();
            foundFilesToSend = false;
            for (String path : paths) {
                // A failure in one path is logged and the remaining paths are still processed.
                try{
                    processPath(path, "", scanId);
                }catch (Throwable e){
                    LoggerWrapper.error("Error in processPaths", e);
                }
            }
            if (foundFilesToSend) {
                // Gets the hash value as an array of bytes.
                byte bytes[] = messageDigest.digest();

                // Converts it into hexadecimal format.
                for (byte aByte : bytes) {
                    // AND 0xff keeps only the low 8 bits (unsigned value),
                    // adding 256 gives every byte two hex digits after the leading one is dropped.
                    result.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
                }
            }
        }catch(NoSuchAlgorithmException e){
            LoggerWrapper.error(e);
        }

        return new ListAndCheckSum(result.toString(), pathsToZip);
    }

    /**
     * Archives go straight into the checksum; filePath is not used.
     */
    @Override
    public void processArchives(File file, String filePath) {
        updateChecksum(file);
    }

    @Override
    public void processFiles(File dir, String rootPath, long scanId) {
        processFiles(sortFilesInDir(dir), dir.getAbsolutePath() + File.separator, scanId);
    }

    /**
     * Adds data of .class and .jar files, recursing into directories, to the checksum
     *
     * @param files files and directories to add data from.
     * @param rootPath the class folder, which class names are relative to.
     */
    private void processFiles(List<File> files, String rootPath, long scanId){
        for (File file : files) {
            if(file.isDirectory()){
                processFiles(sortFilesInDir(file), rootPath, scanId);
            }
            else if (file.getName().endsWith(".class")) {
                updateChecksum(file);
                CodeCoverage.addToExistingClasses(file.getAbsolutePath().substring(rootPath.length()).replace(".class", ""), scanId);
            } else if (file.getName().endsWith(".jar")) {
                // file is jar
                updateChecksum(file);
            }
        }
    }

    /**
     * Updates the messageDigest, used by the checksum method, to build a checksum from the data of a certain file
     *
     * @param file file to add data from.
     */
    private void updateChecksum(File file){
        foundFilesToSend = true;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            byte[] buffer = new byte[BUFFER_SIZE];
            int numRead;
            while ((numRead = inputStream.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, numRead);
            }
            pathsToZip.add(file.getAbsolutePath());
        } catch (IOException e) {
            LoggerWrapper.error("problem in updating checksum of a file", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * listFiles order is unspecified, and sorting keeps the digest stable across runs. A null
     * result (not a directory or an I/O error) becomes an empty list.
     */
    private List<File> sortFilesInDir(File dir){
        File[] listFiles = dir.listFiles();
        if(listFiles == null){
            return new ArrayList<>();
        }
        List<File> filesList = Arrays.asList(listFiles);
        Collections.sort(filesList);
        return filesList;
    }

    /**
     * object to help return two variables
     */
    public static class ListAndCheckSum {
        private String checkSum;
        private List<String> filePaths;

        ListAndCheckSum(String checkSum, List<String> files){
            this.checkSum = checkSum;
            this.filePaths = files;
        }

        public String getCheckSum() {
            return checkSum;
        }

        public List<String> getFilePaths() {
            return filePaths;
        }
    }

    /**
     * Hashes the decimal text of the application id, e.g. id 42 hashes the bytes of "42". The
     * result is 64 hex characters.
     */
    public static String getEmptyChecksumForScan(long scanId) throws NoSuchAlgorithmException {
        StringBuilder result = new StringBuilder();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(Long.toString(TraceContextFactory.getFactory().getApplicationIdByScanId(scanId)).getBytes());
        byte[] bytes = md.digest();
        for (byte aByte : bytes) {
            // Same hex encoding as processPaths: byte -1 gives 255+256=511, "1ff", then "ff"; byte
            // 5 gives 261, "105", then "05".
            result.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }
}
