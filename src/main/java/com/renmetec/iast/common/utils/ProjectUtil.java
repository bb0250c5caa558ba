/*
 * Maps project names to a root marker and to strings usable as file names.
 */
package com.renmetec.iast.common.utils;

public final class ProjectUtil {

    private static final String ROOT = "ROOT";
    private static final String INVALID_FS_CHARACTERS_REGEX = "[\\.<>\":%|*?\\\\/]";

    private ProjectUtil() {}

    public static String convertToAbbreviateRoot(String projectName) {
        if (projectName == null || "".equals(projectName)) {
            return "/";
        }

        return projectName;
    }

    /**
     * projectName must be non-null. Only the last colon becomes an underscore before the listed
     * characters are stripped, so app:8080 gives app_8080 while a:b:c gives ab_c.
     */
    public static String normalizeProjectNameToFileName(String projectName) {
        if(projectName.equals("/"))
            return ROOT;
        int lastIndexOfDots = projectName.lastIndexOf(':');
        String afterRemovingDots = (lastIndexOfDots == -1) ? projectName : projectName.substring(0, lastIndexOfDots) + '_' + projectName.substring(lastIndexOfDots + 1);
        return afterRemovingDots.replaceAll(INVALID_FS_CHARACTERS_REGEX, "");
    }
}
