/*
 * Rolling policy that, before starting, moves the file extension from in front of the date token
 * to the end of the name pattern, e.g. "scan.log.%d{yyyy-MM-dd}.%i" becomes
 * "scan.%d{yyyy-MM-dd}.%i.log".
 */
package com.renmetec.iast.agent.utils.logger;

import com.renmetec.repackaged.logback.core.rolling.SizeAndTimeBasedRollingPolicy;

public class ScanLogSizeAndTimeBasedRollingPolicy extends SizeAndTimeBasedRollingPolicy {

        public void start(){
            String datePrefix = ".%d{";
            int datePrefixIndex = fileNamePatternStr.indexOf(datePrefix);
            // Requires ".%d{" in the pattern and a dot somewhere before it, so that an extension
            // can be cut out.
            int extensionIndex = fileNamePatternStr.substring(0, datePrefixIndex).lastIndexOf(".");
            String extension = fileNamePatternStr.substring(extensionIndex, datePrefixIndex);
            fileNamePatternStr = fileNamePatternStr.replace(extension + datePrefix, datePrefix) + extension;
            super.start();
        }
}
