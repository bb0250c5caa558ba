/*
 * Packs application files into a temporary zip for upload, optionally first extracting .jar and
 * .class entries from an embedded archive into a temporary directory. processPaths opens the zip
 * stream held in zipFileStream. The processArchives and processFiles overrides write each file
 * into that stream through insertToZip, so they must only run while processPaths has it open. For
 * embedded input the last element of the path list names the archive; it is removed, and the
 * extracted files plus an empty directory are appended. Upload methods hand the zip to
 * ManagerClient and then delete the local file.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.agent.utils.zip.RootPathFinder;
import com.renmetec.repackaged.google.common.io.Closer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipFileUtils extends FileUtils<File> {

    private static final String FILE_PREFIX = "tmpZipFile";
    private static final String FILE_SUFFIX = "IAST";
    /**
     * Replaced on every processPaths call, so one instance builds one archive at a time.
     */
    private ZipOutputStream zipFileStream;

    @Override
    public File processPaths(List<String> paths, long scanId) {
        // Closer closes in reverse registration order, so the ZipOutputStream finishes the archive
        // before the underlying file stream closes.
        Closer closer = Closer.create();
        File ret = null;
        try {
            // On IOException the error is logged and ret is still returned; it may be a partly
            // written file, or null if the temp file itself could not be created.
            ret = File.createTempFile(FILE_PREFIX, FILE_SUFFIX);
            FileOutputStream fos = closer.register(new FileOutputStream(ret.getAbsolutePath()));
            zipFileStream = closer.register(new ZipOutputStream(fos));
            // rootPath is cut from the front of each absolute file path to form entry names in
            // insertToZip.
            String rootPath = new RootPathFinder().getRootPath(paths);
            for (String path : paths) {
                processPath(path, rootPath, scanId);
            }
        } catch (IOException e) {
            LoggerWrapper.error("could not make zipFile", e);
        } finally {
            try {
                closer.close();
            } catch (IOException ignore) {
            }
        }
        return ret;
    }

    /**
     * Leaves the extracted directory in place and returns it, or null on failure; the caller owns
     * it and should remove it with deleteTempFolder.
     */
    public File addEmbeddedPaths(List<String> paths) {
        File tmpDir = unzipEmbedded(paths);
        return tmpDir;
    }

    public void deleteTempFolder(File tmpDir) {
        deleteTmpDir(tmpDir);
    }

    /**
     * Extraction must come before zipping so the extracted paths are in the list; the directory is
     * removed afterwards.
     */
    public File processEmbeddedPaths(List<String> paths, long scanId) {
        File tmpDir = unzipEmbedded(paths);
        File ret = processPaths(paths, scanId);
        if (tmpDir != null) {
            deleteTmpDir(tmpDir);
        }
        return ret;
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory.
     */
    private void deleteTmpDir(File tmpDir) {
        deleteTmpDirRec(tmpDir.listFiles());
        tmpDir.delete();
    }

    private void deleteTmpDirRec(File[] filesToDelete) {
        for (File file : filesToDelete) {
            if (file.isDirectory()) {
                deleteTmpDirRec(file.listFiles());
            }
            file.delete();
        }
    }

    @Override
    public void processArchives(File file, String rootPath) {
        try {
            insertToZip(file, rootPath);
        } catch (IOException e) {
            LoggerWrapper.error("could not process archive in making zipFile", e);
        }
    }

    @Override
    public void processFiles(File file, String rootPath, long scanId) {
        try {
            insertToZip(file, rootPath);
        } catch (IOException e) {
            LoggerWrapper.error("could not process a file in making zipFile", e);
        }
    }

    private void insertToZip(File file, String rootPath) throws IOException {
        // The file must lie under rootPath; e.g. with rootPath /opt/app/ the file
        // /opt/app/lib/a.jar becomes entry lib/a.jar.
        ZipEntry zipEntry = new ZipEntry(file.getAbsolutePath().substring(rootPath.length()));
        byte[] buffer = new byte[1024];
        FileInputStream fileInputStream = null;
        try {
            zipFileStream.putNextEntry(zipEntry);
            fileInputStream = new FileInputStream(file.getAbsolutePath());
            int len;
            while ((len = fileInputStream.read(buffer)) > 0) {
                zipFileStream.write(buffer, 0, len);
            }
        } finally {
            if (fileInputStream != null)
                fileInputStream.close();
        }
    }

    public void uploadZipFile(ManagerClient client, File zipFile, long scanId, String zipChecksum) {
        if (zipFile == null) {
            LoggerWrapper.error("uploadApplicationZip error: zipFile is null");
            return;
        }
        logZipFileSize(zipFile, scanId);
        client.uploadApplicationZip(zipFile, scanId, zipChecksum);
        // The local file is deleted after the upload call returns, whatever the upload's outcome;
        // if the call throws, the delete is skipped.
        if (!zipFile.delete()) {
            LoggerWrapper.error("uploadApplicationZip error: could not delete tmp zipFile");
        }
    }

    public void uploadApplicationLogFiles(ManagerClient client, File zipFile, long applicationId, long eventId)
    {
        if (zipFile == null)
        {
            LoggerWrapper.error("uploadApplicationLogFiles error: zipFile is null");
            return;
        }
        client.uploadApplicationLogFiles(zipFile, applicationId, eventId);
        if (!zipFile.delete())
        {
            LoggerWrapper.error("uploadApplicationLogFiles error: could not delete tmp zipFile");
        }
    }

    /**
     * Float division gives fractional megabytes, e.g. 3,145,728 bytes is 3072 KB and 3.0 MB.
     */
    private void logZipFileSize(File zipFile, long scanId) {
        try {
            if (zipFile != null) {
                long sizeInBytes = zipFile.length();
                float sizeInKb = sizeInBytes / 1024f;
                float sizeInMb = sizeInKb / 1024f;
                LoggerWrapper.info("ZIP file size for scan Id " + scanId + " is " + sizeInMb + " MB");
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    private File unzipEmbedded(List<String> paths) {
        // paths must be non-empty; its last element is taken as the archive and removed from the
        // caller's list.
        String zip = paths.get(paths.size() - 1);
        paths.remove(paths.size() - 1);
        File tmpDir = null;
        try {
            // The temp file is created only to reserve a unique name, then replaced by a directory
            // of that name.
            tmpDir = File.createTempFile("temp", Long.toString(System.nanoTime()));
            if (!tmpDir.delete()) {
                throw new IOException("Could not delete temp file: " + tmpDir.getAbsolutePath());
            }
            if (!tmpDir.mkdir()) {
                throw new IOException("Could not create temp directory: " + tmpDir.getAbsolutePath());
            }
        } catch (IOException e) {
            LoggerWrapper.error("problem in creating zip for embedded project checksum of a file", e);
            // On failure paths has already lost the archive entry and no files are added.
            return null;
        }
        unZipIt(zip, paths, tmpDir);
        addStabDir(paths, tmpDir);
        return tmpDir;
    }

    private void addStabDir(List<String> paths, File tmpDir) {
        // An empty directory under tmpDir is created and its path appended after the extracted
        // files.
        File stabDir = new File(tmpDir + File.separator + "IAST_STAB_DIR");
        stabDir.mkdir();
        paths.add(stabDir.getAbsolutePath());
    }


    private void unZipIt(String zipFilePath, List<String> paths, File tmpDir) {

        byte[] buffer = new byte[1024];
        Closer closer = Closer.create();

        try {
            ZipFile zipFile = closer.register(new ZipFile(new File(zipFilePath)));
            zipFile.entries();
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            ZipEntry zipEntry;
            while (entries.hasMoreElements()) {
                zipEntry = entries.nextElement();
                String fileName = zipEntry.getName();

                // Only .jar and .class entries are extracted; all others are skipped.
                if (fileName.endsWith(".jar") || fileName.endsWith(".class")) {
                    // The canonical-path check appends a separator; without it a tmpDir of
                    // /tmp/temp1 would accept a file resolving to /tmp/temp12/a.class.
                    File newFile = new File(tmpDir + File.separator + fileName);
                    // skip entries that would be extracted outside the temp directory
                    if (!newFile.getCanonicalPath().startsWith(tmpDir.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    //create all non exists folders
                    //else you will hit FileNotFoundException for compressed folder
                    (new File(newFile.getParent())).mkdirs();
                    // The path is recorded before the bytes are written, so it stays listed even
                    // if the copy fails.
                    paths.add(newFile.getAbsolutePath());
                    FileOutputStream fos = closer.register(new FileOutputStream(newFile));

                    InputStream inputStream = zipFile.getInputStream(zipEntry);
                    int len;
                    while ((len = inputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                }
            }
        } catch (IOException ex) {
            // An IOException ends extraction; entries already extracted stay on disk and in paths.
            LoggerWrapper.error(ex);
        } finally {
            try {
                closer.close();
            } catch (IOException e) {
                LoggerWrapper.error(e);
            }
        }
    }

}
