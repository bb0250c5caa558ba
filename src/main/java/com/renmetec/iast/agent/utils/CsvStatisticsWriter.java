/*
 * Appends per-request statistics lines to a CSV file for each application and scan. On first use
 * it creates the file and writes a PID line and a header. One PrintWriter per file name is cached
 * and reused for all later writes.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.io.File;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CsvStatisticsWriter {

    /**
     * The key is "<name>.<scanId>.agentStatistics". Writers stay open for reuse.
     */
    private static ConcurrentMap<String, PrintWriter> printWriters = new ConcurrentHashMap<>();

    private static PrintWriter createPrintWriter(String fileName, String applicationName) {
        PrintWriter printWriter = null;
        try {
            // Takes the part of the runtime name before '@' as the PID. If that part is not
            // numeric, the exception is caught and no writer is opened.
            long pid = Long.parseLong(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);

            // The directory uses the full application name, while the file name uses the trimmed
            // one built in writeStatistics.
            String directoryPath = System.getProperty("iast.agent.files") + File.separator +
                    "logs" + File.separator + "cx-logs" + File.separator + applicationName + File.separator;

            fileName = directoryPath + fileName + ".csv";

            File directory = new File(directoryPath);
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // PrintWriter(String) truncates any existing file with this name.
            printWriter = new PrintWriter(fileName);
            printWriter.println("PID: " + pid);
            printWriter.flush();

            // The header has five slots for the top time-consuming aspects. Callers must build
            // their msg rows in this column order.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("URL, ");
            stringBuilder.append("Request Time (ms), ");
            stringBuilder.append("Total Aspects Time (ms), ");
            stringBuilder.append("Total Aspects count, ");
            stringBuilder.append("#1 Consuming Aspect, ");
            stringBuilder.append("#1 Time (ms), ");
            stringBuilder.append("#1 Aspect Counter, ");
            stringBuilder.append("#2 Consuming Aspect, ");
            stringBuilder.append("#2 Time (ms), ");
            stringBuilder.append("#2 Aspect Counter, ");
            stringBuilder.append("#3 Consuming Aspect, ");
            stringBuilder.append("#3 Time (ms), ");
            stringBuilder.append("#3 Aspect Counter, ");
            stringBuilder.append("#4 Consuming Aspect, ");
            stringBuilder.append("#4 Time (ms), ");
            stringBuilder.append("#4 Aspect Counter, ");
            stringBuilder.append("#5 Consuming Aspect, ");
            stringBuilder.append("#5 Time (ms), ");
            stringBuilder.append("#5 Aspect Counter, ");
            printWriter.println(stringBuilder.toString());
            printWriter.flush();
        } catch(Exception e) {
            LoggerWrapper.warn("Failed to create agentStatistics csv file: " + fileName, e);
        }
        // Returns null if opening failed. If a later step failed, it returns the writer that was
        // already opened.
        return printWriter;
    }

    public static void writeStatistics(TraceContext traceContext, String msg) {
        // Drops everything up to the first '/': "host/shop" becomes "shop", which becomes
        // "shop.7.agentStatistics" for scan 7.
        String name =
                (traceContext.getApplicationName().indexOf('/') != -1) ?
                        traceContext.getApplicationName().substring(traceContext.getApplicationName().indexOf('/') + 1) :
                        traceContext.getApplicationName();

        name += "." + traceContext.getScanId();
        name += ".agentStatistics";

        PrintWriter printWriter = printWriters.get(name);
        // Two threads may both create a writer here. putIfAbsent keeps the first, and re-reading
        // the map makes both threads use that one.
        if (printWriter == null) {
            PrintWriter created = createPrintWriter(name, traceContext.getApplicationName());
            if (created != null) {
                printWriters.putIfAbsent(name, created);
            }

            printWriter = printWriters.get(name);
        }
        // When creation failed, the message is dropped.
        if (printWriter != null) {
            printWriter.println(msg);
            printWriter.flush();
        }
    }
}
