/*
 * Regex and exclusion helpers used on event data: a pattern check across several values, and an
 * application-exclusion lookup.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventUtils {
    /**
     * Compiles regex on every call. An invalid pattern is logged and the method returns false.
     * Values that are null or shorter than minLength are skipped: with minLength 3, "ab" is never
     * tested.
     */
    public static boolean checkPattern(String regex, int minLength, String... values) {
        try {
            Pattern pattern = Pattern.compile(regex);
            for (String value : values) {
                if (value != null && value.length() >= minLength) {
                    Matcher matcher = pattern.matcher(value);
                    if (matcher.find()) return true;
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return false;
    }
    /**
     * The first call builds the manager instance, which queries the manager client.
     */
    public static boolean isExcludedApp(String applicationName) {
        return ExcludedApplicationsManager.getInstance().isApplicationExcluded(applicationName);
    }
}
