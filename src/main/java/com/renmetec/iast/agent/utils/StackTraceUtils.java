package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

/**
 * Turns raw stack frames into application-only trace text and into line-number-independent hashes,
 * both scoped by the lowest request entry package.
 */
public class StackTraceUtils {

    public static final String NEW_LINE = System.getProperty("line.separator");

    private static final String FORWARD = "$forward";
    private static final int LINE_NUM = 1;
    private static final String AROUND_BODY = "_aroundBody";


    /**
     * Prepare stack trace list to be used in propagations when first vulnerability object is created.
     * Agent frames and frames outside the application package are removed, unless a frame is
     * called directly from application code.
     *
     * @param currentTrace   the current stack
     * @param lowestAppPrefix the lowest package prefix of the application under test
     * @return stack trace
     */
    public static String getCurrentStackTrace(final StackTraceElement[] currentTrace, final String lowestAppPrefix) {

        try {
            //we want to remove from the trace anything that is not part of the application under test
            String packagePrefix = lowestAppPrefix != null ? lowestAppPrefix : TraceContextFactory.container.get().getRequestEntryMetadata().getLowestRequestEntryPackage();

            // A null prefix yields null, while any exception below yields an empty string, so
            // callers can tell the two cases apart.
            if (packagePrefix == null) {
                return null;
            }
            // The prefix is cut to the configured number of segments, e.g.
            // "org.apache.struts2.dispatcher.ng" with length 3 becomes "org.apache.struts2".
            String searchForPrefix = getApplicativePackage(packagePrefix).toString();

            //We want only the stack trace of the testings env. i.e the application under test.
            StringBuilder res = new StringBuilder("");
            // Index of the caller of the frame being examined; stack arrays list the callee first,
            // so the caller sits one slot later.
            int nextIdx = 1;

            for (StackTraceElement stackTraceElement : currentTrace) {
                String className = stackTraceElement.getClassName();
                // remove all frames from the agent and anything implemented by cx that did not originate from the app.
                if (!className.startsWith("com.renmetec.iast.agent") &&
                        !className.startsWith("com.renmetec.iast.common") &&
                        !className.startsWith("com.renmetec.repackaged") &&
                        !className.startsWith("com.renmetec.iast.aspects.generated") &&
                        !className.startsWith("org.eclipse.jetty.util.thread") &&
                        !checkLongMethodCode(stackTraceElement)) {

                    // in case the stack contains classes both from application and from 3rd party we want to leave only classes from the application
                    if (className.startsWith(searchForPrefix) ||
                            // in case the line is accessed from application we do not filter it out
                            checkAccessedFromAppCode(currentTrace, nextIdx, searchForPrefix)) {
                        res.append(stackTraceElement).append(NEW_LINE);
                    }
                }
                // Advanced for every frame, kept or not, so it always equals the loop position
                // plus one.
                nextIdx++;
            }
            return res.toString();

        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        }
        return "";
    }

    public static StringBuilder getApplicativePackage(String packagePrefix) {
       // A prefix without dots is returned unchanged, whatever the configured length.
       if(packagePrefix.indexOf(".") == -1) { //packagePrefix and searchForPrefix are the same
           return new StringBuilder(packagePrefix);
       }
        // removes long package names like org.apache.struts2.dispatcher.ng and instead search for package - org.apache.struts2
        String[] packagePathElements = packagePrefix.split("\\.");
        int len = ConfigurationSetup.getConfig().getAgentConfig().getPackageDiscoveryLen();
        StringBuilder searchForPrefix = null;
        // A length of zero or less keeps the full prefix.
        if (len > 0) { //take only the configured number of folders in the package
            searchForPrefix = new StringBuilder();
            for (int i = 0; i < packagePathElements.length && i < len; i++) {
                searchForPrefix.append(packagePathElements[i]);
                if (i < len-1)
                    searchForPrefix.append(".");
            }
        } else
        {
            searchForPrefix = new StringBuilder(packagePrefix);
        }

        return searchForPrefix;
    }

    /**
     * All three must hold: line number 1 and a method name containing both "_aroundBody" and
     * "$forward". Such frames are dropped from traces.
     */
    private static boolean checkLongMethodCode(StackTraceElement stackTraceElement) {
        // the behavior of AJ is to create long methods that reference the original long lines.
        // so if we find a $forward method, with line number of 1 this is our guy.
        return stackTraceElement.getLineNumber() == LINE_NUM &&
                stackTraceElement.getMethodName().contains(AROUND_BODY)  &&
                stackTraceElement.getMethodName().contains(FORWARD);
    }

    /**
     * Returns false for the last frame, which has no caller.
     */
    private static boolean checkAccessedFromAppCode(StackTraceElement[] currentTrace, int nextIdx, String appPrefix) {
        boolean isAccessedFromAppCode = false;
        if (nextIdx < currentTrace.length)
            isAccessedFromAppCode = currentTrace[nextIdx].getClassName().startsWith(appPrefix);
        return isAccessedFromAppCode;
    }

    /**
     * Hash over application frames only, combining class, method and file name in stack order, so
     * the same call path gives the same value even when line numbers shift. Without request
     * metadata or a prefix it returns 1.
     */
    public static int calculateHashOfStackTraceElementWithoutLineNumber(StackTraceElement[] elements) {
        int hashCode = 1;  //we do not use 0 because in the trigger we compare with 0.
                            //we have the possibility that the hash will be 0, therefor we set it initially to 1

        if (TraceContextFactory.container.get().requestEntryMetadata == null) {
            return hashCode;
        }

        String packagePrefix = TraceContextFactory.container.get().requestEntryMetadata.lowestRequestEntryPackage;

        if (packagePrefix == null) {
            return hashCode;
        }
        StringBuilder searchForPrefix = getApplicativePackage(packagePrefix);

        //Order of the elements matters when calculating the hash
        for (StackTraceElement element : elements) {
            if (searchForPrefix == null || element.getClassName().startsWith(searchForPrefix.toString())) {
                int elementHashCode = element.getClassName().hashCode();
                elementHashCode = 31 * elementHashCode + element.getMethodName().hashCode();
                // the line number is not part of the hash
                elementHashCode = 31 * elementHashCode + (element.getFileName() != null ? element.getFileName().hashCode() : 0);
                // Same 31-multiplier scheme as List.hashCode; the int may overflow and wrap
                // around.
                hashCode = 31 * hashCode + elementHashCode;
            }
        }
        return hashCode;
    }
}
