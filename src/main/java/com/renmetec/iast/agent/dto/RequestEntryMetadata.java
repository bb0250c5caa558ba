/*
 * Tracks the lowest request entry point seen for a request as package, class, method, file and
 * line. updateLowestRequestEntry may be called many times: the first call fills the fields, and
 * later calls replace them unless the new class belongs to the listed Tomcat, repackaged servlet
 * or Spring web internals. A separate flag, changed only through its setter, records whether a
 * definite application entry was found.
 */
package com.renmetec.iast.agent.dto;

import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

public class RequestEntryMetadata {

    /**
     * Used both to split names on update and to join them in getFullClassName.
     */
    public static final char PACKAGE_SEPARATOR = '.';

    public String lowestRequestEntryClassName;
    public String lowestRequestEntryMethodName;
    public String lowestRequestEntryPackage;
    public String lowestRequestEntryFileName;
    public int lowestRequestEntryFileLineNum;
    /**
     * updateLowestRequestEntry never touches this; only the setter changes it.
     */
    private boolean foundDefiniteApplicationLowestRequestEntry = false;

    /**
     * A fresh object has a null package, so any non-null entry passed here is stored.
     */
    public RequestEntryMetadata(String lowestRequestClassEntry, String lowestRequestEntryFileName, int lowestRequestEntryFileLineNum, String lowestRequestEntryMethodName) {
        updateLowestRequestEntry(lowestRequestClassEntry, lowestRequestEntryFileName, lowestRequestEntryFileLineNum, lowestRequestEntryMethodName);
    }

    public RequestEntryMetadata() {
    }

    public void updateLowestRequestEntry(String lowestRequestEntry, String lowestRequestEntryFileName, int lowestRequestEntryFileLineNum, String lowestRequestEntryMethodName) {
        // While the package is null every entry is taken; afterwards entries whose names contain
        // or start with the listed internal prefixes are ignored and the earlier values stay. A
        // null entry throws inside this try and is logged with the fields unchanged.
        try {
            //Once an entry is set, don't replace it with Tomcat/Spring internal classes
            if (lowestRequestEntryPackage == null || (!lowestRequestEntry.contains("apache.catalina.core") &&
                    !lowestRequestEntry.contains("apache.tomcat.websocket") &&
                    !lowestRequestEntry.startsWith("com.renmetec.repackaged.javax.servlet.http") &&
                    !lowestRequestEntry.startsWith("org.springframework.web"))) {

                // Splits at the last dot: "com.app.Foo" gives package "com.app" and class "Foo".
                int lastIdx = lowestRequestEntry.lastIndexOf(PACKAGE_SEPARATOR);
                if (lastIdx > -1) {
                    lowestRequestEntryPackage = lowestRequestEntry.substring(0, lastIdx);
                    lowestRequestEntryClassName = lowestRequestEntry.substring(lastIdx + 1, lowestRequestEntry.length());
                } else {
                    // With no dot both fields get the whole name, so getFullClassName returns
                    // "Foo.Foo" for "Foo".
                    lowestRequestEntryPackage = lowestRequestEntry;
                    lowestRequestEntryClassName = lowestRequestEntry;
                }
                // File, line and method are replaced together with the class so all parts describe
                // one entry.
                this.lowestRequestEntryFileName = lowestRequestEntryFileName;
                this.lowestRequestEntryFileLineNum = lowestRequestEntryFileLineNum;
                this.lowestRequestEntryMethodName = lowestRequestEntryMethodName;
            }
        }catch (Exception ex){
            LoggerWrapper.error(ex);
        }
    }

    public String getLowestRequestEntryClassName() {
        return lowestRequestEntryClassName;
    }

    public void setLowestRequestEntryClassName(String lowestRequestEntryName) {
        this.lowestRequestEntryClassName = lowestRequestEntryName;
    }

    public String getLowestRequestEntryPackage() {
        return lowestRequestEntryPackage;
    }

    public void setLowestRequestEntryPackage(String lowestRequestEntryPackage) {
        this.lowestRequestEntryPackage = lowestRequestEntryPackage;
    }

    public int getLowestRequestEntryFileLineNum() {
        return lowestRequestEntryFileLineNum;
    }

    public void setLowestRequestEntryFileLineNum(int lowestRequestEntryFileLineNum) {
        this.lowestRequestEntryFileLineNum = lowestRequestEntryFileLineNum;
    }

    public String getLowestRequestEntryFileName() {
        return lowestRequestEntryFileName;
    }

    public void setLowestRequestEntryFileName(String lowestRequestEntryFileName) {
        this.lowestRequestEntryFileName = lowestRequestEntryFileName;
    }


    public boolean foundDefiniteApplicationLowestRequestEntry() {
        return foundDefiniteApplicationLowestRequestEntry;
    }

    public void setFoundDefiniteApplicationLowestRequestEntry(boolean flag) {
        foundDefiniteApplicationLowestRequestEntry = flag;
    }

    public String getLowestRequestEntryMethodName() {
        return lowestRequestEntryMethodName;
    }

    /**
     * Before any update both parts are null and this returns "null.null".
     */
    public String getFullClassName() {
        return lowestRequestEntryPackage + PACKAGE_SEPARATOR + lowestRequestEntryClassName;
    }

    /**
     * Leaves out the line number, so entries differing only by line give equal strings.
     */
    public String toHashString() {
        return "ApplicationMetadata{" +
                "lowestRequestEntryClassName='" + lowestRequestEntryClassName + '\'' +
                ", lowestRequestEntryMethodName='" + lowestRequestEntryMethodName + '\'' +
                ", lowestRequestEntryPackage='" + lowestRequestEntryPackage + '\'' +
                ", lowestRequestEntryFileName='" + lowestRequestEntryFileName + '\'' +
                '}';
    }
}
