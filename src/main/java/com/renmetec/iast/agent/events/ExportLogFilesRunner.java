/*
 * Gathers agent, application and server log files for one application, zips them and uploads the
 * archive to the manager against an event id. run first resolves the application name and does
 * nothing when the id has no name. It then appends paths in a fixed order: the agent properties
 * file, the newest general agent logs, the application's own logs, the container logs under
 * catalina.base, and .out files in iast.home. Each helper appends canonical paths to the shared
 * list and logs, rather than throws, when a path can't be resolved.
 */
package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.client.ManagerClient;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.ZipFileUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ExportLogFilesRunner implements Runnable {

    private static final String IAST_HOME = "iast.home";
    private static final String IAST_FILES_HOME = "iast.agent.files";
    private static final String LOGS = "logs";
    private static final String CX_LOGS = "cx-logs";
    private static final String CATALINA_BASE = "catalina.base";

    /**
     * Shared by all instances and obtained once, when the class is initialised.
     */
    private static final ManagerClient client = ManagerClient.getInstance();

    private long applicationId;
    private long eventId;

    public ExportLogFilesRunner(long applicationId, long eventId) {
        this.applicationId = applicationId;
        this.eventId = eventId;
    }

    @Override
    public void run() {
        try {
            String appName = TraceContextFactory.getFactory().getApplicationNameById(applicationId);
            if (appName != null) {
                List<String> logFiles = new ArrayList<>();
                addAgentPropertiesFile(logFiles);
                String javaAgentGeneralLogsFolder = System.getProperty(IAST_FILES_HOME) + File.separator + LOGS;
                addLatest2UniqueFiles(logFiles, javaAgentGeneralLogsFolder);
                String javaAgentApplicationLogsFolder = javaAgentGeneralLogsFolder + File.separator + CX_LOGS + File.separator + appName;
                // The application folder is capped at twice the configured export count; with a
                // count of 5, up to the 10 newest files are taken.
                addLatestFiles(logFiles, javaAgentApplicationLogsFolder, ConfigurationSetup.getConfig().getAgentConfig().getNumOflogsToExport() * 2);
                String tomcatFolder = (System.getProperty(CATALINA_BASE) + File.separator + LOGS);
                addLatestUniqueFiles(logFiles, tomcatFolder);
                addAnalysisReportFiles(logFiles);
                ZipFileUtils zipFileUtils = new ZipFileUtils();
                File zip = new ZipFileUtils().processPaths(logFiles, -1);
                zipFileUtils.uploadApplicationLogFiles(client, zip, applicationId, eventId);
            }
        } catch (Exception ex) {
            LoggerWrapper.error("ExportLogFilesRunner ", ex);
        }
    }

    /**
     * Added only when the file exists, so a missing properties file leaves the list unchanged.
     */
    private void addAgentPropertiesFile(List<String> logFiles) {
        File agentProperties = new File(System.getProperty(IAST_HOME) + File.separator + "cx_agent.properties");
        if (agentProperties.exists()) {
            try {
                logFiles.add(agentProperties.getCanonicalPath());
            } catch (IOException e) {
                LoggerWrapper.error("Couldn't find path for " + agentProperties.getAbsolutePath());
            }
        }
    }

    /**
     * Looks only at the top level of iast.home and takes regular files ending in .out; an
     * exception stops the scan but keeps the paths already added.
     */
    private void addAnalysisReportFiles(List<String> logFiles) {
        try {
            String analysisReportFolder = System.getProperty(IAST_HOME);
            File[] files = new File(analysisReportFolder).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile() && file.getName().endsWith(".out")) {
                        logFiles.add(file.getCanonicalPath());
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error("Couldn't add analysis report files");
        }
    }

    /**
     * Adds files newest first and stops once numOfLogsToExport entries have been counted,
     * including files whose path lookup failed. Because the counter is pre-incremented and
     * compared with ==, a limit of zero or less never matches, and every file is added.
     */
    private void addLatestFiles(List<String> logFiles, String logsFolder, int numOfLogsToExport) {
        List<File> sortedFiles = getSortedFiles(logsFolder);
        if (sortedFiles == null)
            return;

        //get only <numOfLogsToExport> files
        int i = 0;
        for (File file : sortedFiles) {
            try {
                logFiles.add(file.getCanonicalPath());
            } catch (IOException e) {
                LoggerWrapper.error("Couldn't find path for " + file.getAbsolutePath());
            }
            if (++i == numOfLogsToExport)
                break;
        }
    }

    /**
     * Keeps only the newest file for each base name, meaning the part before the first dot.
     * Because getSortedFiles returns files newest first, of catalina.1.log and catalina.2.log only
     * the more recently modified one is added. A name with no dot is its own key.
     */
    private void addLatestUniqueFiles(List<String> logFiles, String logsFolder) {
        Map<String, File> logFilesMap = new HashMap<>();

        List<File> sortedFiles = getSortedFiles(logsFolder);
        if (sortedFiles == null)
            return;

        for (File file : sortedFiles) {
            String fileName = file.getName();
            if (fileName.indexOf('.') != -1)
                fileName = fileName.substring(0, fileName.indexOf('.'));
            if (logFilesMap.containsKey(fileName))
                continue;
            logFilesMap.put(fileName, file);
            try {
                logFiles.add(file.getCanonicalPath());
            } catch (IOException e) {
                LoggerWrapper.error("Couldn't find path for " + file.getAbsolutePath());
            }
        }
    }

    /**
     * For agent.log, agent.log.1 and agent.log.2, which all share the prefix agen, only the two
     * most recently modified are added; the map counts the files already taken per prefix,
     * starting at 1.
     */
    private void addLatest2UniqueFiles(List<String> logFiles, String logsFolder) {
        int MAX_WANTED_FILES = 2;
        Map<String, Integer> logFilesMap = new HashMap<>();

        List<File> sortedFiles = getSortedFiles(logsFolder);
        if (sortedFiles == null)
            return;

        for (File file : sortedFiles) {
            // keep at most MAX_WANTED_FILES of the newest files per 4-character name prefix
            String fileName = file.getName();
            fileName = fileName.substring(0, 4);
            Integer numOfExistedFiles = logFilesMap.get(fileName);
            if (numOfExistedFiles != null && numOfExistedFiles >= MAX_WANTED_FILES)
                continue;
            logFilesMap.put(fileName, numOfExistedFiles == null ? 1 : numOfExistedFiles + 1);
            try {
                logFiles.add(file.getCanonicalPath());
            } catch (IOException e) {
                LoggerWrapper.error("Couldn't find path for " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Returns null when the folder does not exist, an empty list when the path is a plain file,
     * and otherwise the non-directory entries newest first. The TreeMap sorts them by modification
     * time ascending, and the copy is then reversed. Callers treat null as nothing to add.
     */
    private List<File> getSortedFiles(String logsFolder) {
        File logFolder = new File(logsFolder);
        //make sure the directory exists
        if (!logFolder.exists()) {
            return null;
        }
        SortedMap<Long, File> logFileSortedMap = new TreeMap<>();
        if (logFolder.isDirectory()) {
            for (final File logFile : logFolder.listFiles()) {
                //exclude directories
                if (!logFile.isDirectory()) {
                    long fileLastModifiedTime = logFile.lastModified();
                    logFileSortedMap.put(fileLastModifiedTime, logFile);
                }
            }
        }
        List<File> sortedFiles = new LinkedList<>(logFileSortedMap.values());
        Collections.reverse(sortedFiles);
        return sortedFiles;
    }

}
