/*
 * Deletes agent log files older than a configured number of days from the logs folder under the
 * IAST home directory. The constructor fixes the folder path once, and each run computes a fresh
 * age threshold and removes the files that match it. Any Throwable is logged, so errors do not
 * leave run.
 */
package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.repackaged.apache.commons.io.FileUtils;
import com.renmetec.repackaged.apache.commons.io.filefilter.AgeFileFilter;
import com.renmetec.repackaged.apache.commons.io.filefilter.TrueFileFilter;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;

public class LogRunner implements Runnable {

    private static final String AGENT_LOGS_FOLDER = "logs";
    private String iastLogsDir;

    public LogRunner(String iastHome) {
        // quoteReplacement is needed because a backslash is special in replacement strings; on
        // Windows C:/iast becomes C:\iast\logs, and on Unix /opt/iast becomes /opt/iast/logs.
        this.iastLogsDir = iastHome.replaceAll("/", Matcher.quoteReplacement(File.separator));
        if (!iastLogsDir.endsWith(File.separator)) {
            iastLogsDir = iastLogsDir + File.separator;
        }
        iastLogsDir = iastLogsDir + AGENT_LOGS_FOLDER;
    }

    @Override
    public void run() {
        try {

            Calendar calendar = Calendar.getInstance();
            // With a setting of 7, the threshold is seven days before this run, and files last
            // modified at or before it are deleted.
            calendar.add(Calendar.DAY_OF_MONTH, ConfigurationSetup.getConfig().getAgentConfig().getLogCleanupIntervalDays() * -1);
            Date thresholdDate = calendar.getTime();

            File agentLogFolder = new File(iastLogsDir);
            deleteFiles(agentLogFolder, thresholdDate);

        } catch (Throwable t) {
            LoggerWrapper.error("An error occurred while deleting old log files", t);
        }

    }

    private void deleteFiles(File file, Date thresholdDate) {
        LoggerWrapper.info("Trying to delete old log files");
        int i = 0;
        File nextFile;
        // Using TrueFileFilter as the directory filter makes the walk recurse into every
        // subdirectory; the count also includes files whose delete call returned false.
        Iterator filesToDeleteItr =
                FileUtils.iterateFiles(file, new AgeFileFilter(thresholdDate), TrueFileFilter.TRUE);

        while (filesToDeleteItr.hasNext()) {
            nextFile = (File) filesToDeleteItr.next();
            nextFile.delete();
            i++;
        }
        LoggerWrapper.info(i + "File(s) were deleted");
    }


}
