/*
 * Abstract base for handling a scan's list of paths. processPath logs and skips missing paths. It
 * sends regular files to processArchives and directories to processFiles, which subclasses
 * implement.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.io.File;
import java.util.List;

public abstract class FileUtils<T> {

    public abstract T processPaths(List<String> paths, long scanId);

    protected void processPath(String path, String rootPath, long scanId) {
        File file = new File(path);

        if (!file.exists()) {
            LoggerWrapper.warn("processPath: '" + file + "' doesn't exist");
            return;
        }

        if (file.isFile()) {
            // Only a ChecksumFileUtils instance also collects the file's class names for coverage,
            // and it does so before the archive is processed.
            if (this instanceof ChecksumFileUtils) {
                CodeCoverage.findClassesInJar(file, scanId);
            }
            processArchives(file, rootPath);
        }
        else {
            processFiles(file, rootPath, scanId);
        }
    }

    public abstract void processArchives(File file, String rootPath);

    public abstract void processFiles(File file, String rootPath, long scanId);
}
