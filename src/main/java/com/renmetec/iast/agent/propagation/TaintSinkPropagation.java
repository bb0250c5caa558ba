/*
 * Reports values that reach a sink to RequestHandler, together with the taint information found
 * for them and request metadata from the current trace context. Each overload looks up the value
 * in the tracker that fits its type: string, string builder, or char array. Every value examined
 * adds one to the context's sink count. A value with propagation info is always reported. An
 * untainted value is reported only when taintRequired is false, and then only if the
 * removeUnknownFiles filter does not drop it. Every public entry point catches and logs
 * exceptions, so sink handling never breaks the call being instrumented.
 */
package com.renmetec.iast.agent.propagation;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.handler.RequestHandler;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.StackTraceUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;

import java.util.Arrays;
import java.util.List;

public class TaintSinkPropagation extends AbstractDataPropagation {
    /**
     * Read once, when the class loads. When it is true, untainted sinks are skipped if their
     * origin file name ends with "<Unknown>" and their line number is 0 or -1.
     */
    private static boolean removeUnknownFiles = ConfigurationSetup.getConfig().getAgentConfig().isRemoveUnknownFiles();

    public TaintSinkPropagation() {
        super(null);
    }

    /**
     * By default only tainted values are reported.
     */
    public void propagateSink(MethodInvocationData changeOrigin, String... values) {
        propagateSink(changeOrigin, true, values);
    }


    public void propagateSink(MethodInvocationData changeOrigin, boolean taintRequired, String... values) {
        propagateSink(Arrays.asList(values), changeOrigin, taintRequired);
    }

    /**
     * taintRequired defaults to true, so an untracked object is counted but not reported.
     */
    public void propagateSink(Object object, MethodInvocationData changeOrigin) {
        propagateSink(true, object, changeOrigin);
    }

    public void propagateSink(boolean taintRequired, Object object, MethodInvocationData changeOrigin) {
        try {
            TraceContext currTraceContext = getContext();
            currTraceContext.updateSinksCount();
            // Any object is looked up in the char array tracker, whatever its type.
            final PropagationInfo propagationInfo = currTraceContext.getThreadCharArrayTracker().getPropagationInfo(object);
            // If the object is untracked, its simple class name is the value reported, for example
            // "File".
            String value = object.getClass().getSimpleName();
            if (propagationInfo != null) {
                // For a tracked object, the reported value is the current copy held in its
                // propagation info, not the object itself.
                value = propagationInfo.getCurrentCopy().toString();
                RequestHandler.processSink(propagationInfo.getTaintInfo(), value, changeOrigin,
                        currTraceContext.generateRequestMetadata(true));
            } else if (!taintRequired) {
                if (!removeUnknownFiles || changeOrigin.getFileName() == null || !changeOrigin.getFileName().endsWith("<Unknown>") ||
                        (changeOrigin.getFileLineNumber() != 0 && changeOrigin.getFileLineNumber() != -1)) {
                    RequestHandler.processSink(null, value, changeOrigin,
                            currTraceContext.generateRequestMetadata(true));
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * Calls the list overload with taintRequired set to true.
     */
    public void propagateSink(List<String> valueLst, MethodInvocationData changeOrigin) {
        try {
            propagateSink(valueLst, changeOrigin, true);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * The caller supplies the propagation info. When it is null nothing is reported, and this path
     * does not add to the sink count.
     */
    public void propagateSink(MethodInvocationData changeOrigin, PropagationInfo propagationInfo, String value) {
        try {
            TraceContext currTraceContext = getContext();
            if (propagationInfo != null) {
                RequestHandler.processSink(propagationInfo.getTaintInfo(), value, changeOrigin,
                        currTraceContext.generateRequestMetadata(true));
            }
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * Each string in the list is counted and looked up on its own in the string tracker. Tainted
     * strings are reported with their own text.
     */
    public void propagateSink(List<String> valueLst, MethodInvocationData changeOrigin, boolean taintRequired) {
        try {
            TraceContext currTraceContext = getContext();
            for (String value : valueLst) {
                currTraceContext.updateSinksCount();
                final PropagationInfo propagationInfo = currTraceContext.getThreadStringTracker().getPropagationInfo(value);
                if (propagationInfo != null) {
                    RequestHandler.processSink(propagationInfo.getTaintInfo(), value, changeOrigin,
                            currTraceContext.generateRequestMetadata(true));
                } else if (!taintRequired) {
                    if (!removeUnknownFiles || !changeOrigin.getFileName().endsWith("<Unknown>") ||
                            (changeOrigin.getFileLineNumber() != 0 && changeOrigin.getFileLineNumber() != -1)) {
                        RequestHandler.processSink(null, value, changeOrigin,
                                currTraceContext.generateRequestMetadata(true));
                    } else {
                        // The first untainted value dropped by the unknown-file filter ends the
                        // loop. Any later values in the list, tainted or not, are then neither
                        // counted nor checked.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    public void propagateSink(MethodInvocationData changeOrigin, boolean taintRequired, String sinkValue, Object... values) {
        propagateSink(Arrays.asList(values), changeOrigin, taintRequired, sinkValue);
    }

    /**
     * Elements are only used to find taint. What is reported is always sinkValue, so several
     * tainted elements give several reports with the same text.
     */
    public void propagateSink(List<Object> valueLst, MethodInvocationData changeOrigin, boolean taintRequired, String sinkValue) {
        try {
            TraceContext currTraceContext = getContext();
            for (Object value : valueLst) {
                currTraceContext.updateSinksCount();
                final PropagationInfo propagationInfo = currTraceContext.getThreadStringTracker().getPropagationInfo(value);
                if (propagationInfo != null) {
                    RequestHandler.processSink(propagationInfo.getTaintInfo(), sinkValue, changeOrigin,
                            currTraceContext.generateRequestMetadata(true));
                } else if (!taintRequired) {
                    if (!removeUnknownFiles || !changeOrigin.getFileName().endsWith("<Unknown>") ||
                            (changeOrigin.getFileLineNumber() != 0 && changeOrigin.getFileLineNumber() != -1)) {
                        RequestHandler.processSink(null, sinkValue, changeOrigin,
                                currTraceContext.generateRequestMetadata(true));
                    } else {
                        // As in the String list overload, a filtered value stops the loop for all
                        // remaining elements.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * With onlyFromApplication set, a sink reached only through code outside the application
     * package returns early, before the sink count is updated.
     */
    public void propagateSink(CharSequence value, MethodInvocationData changeOrigin,
            boolean taintRequired, boolean onlyFromApplication) {
        try {
            if (onlyFromApplication && !isSinkCalledFromApplication(changeOrigin.getStackTraceElements(), changeOrigin.getMethodName())) {
                //No need to trackMethod
                return;
            }
            TraceContext currTraceContext = getContext();

            currTraceContext.updateSinksCount();
            // The value is looked up in the string builder tracker, and its toString() is what
            // gets reported.
            final PropagationInfo propagationInfo = currTraceContext.getThreadStringBuilderTracker().getPropagationInfo(value);
            if (propagationInfo != null) {
                RequestHandler.processSink(propagationInfo.getTaintInfo(), value.toString(), changeOrigin,
                        currTraceContext.generateRequestMetadata(true));
            } else if (!taintRequired) {
                if (!removeUnknownFiles || !changeOrigin.getFileName().endsWith("<Unknown>") ||
                        (changeOrigin.getFileLineNumber() != 0 && changeOrigin.getFileLineNumber() != -1)) {
                    RequestHandler.processSink(null, value.toString(), changeOrigin,
                            currTraceContext.generateRequestMetadata(true));
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * Returns true in standalone mode, when the stack is null, or when an exception occurs.
     * Otherwise it returns true only if some frame's class name starts with the application
     * package derived from the request's lowestRequestEntryPackage.
     */
    private static boolean isSinkCalledFromApplication(StackTraceElement[] stack, String methodName) {
        try {
            TraceContext tc = TraceContextFactory.container.get();
            if (tc.standAlone) {
                return true;
            }
            if (stack != null) {
                boolean fromApplication = false;
                RequestEntryMetadata requestEntryMetadata = tc.requestEntryMetadata;
                String applicativeBasePackage = requestEntryMetadata.lowestRequestEntryPackage;
                // StackTraceUtils reduces the lowest entry package to the prefix matched against
                // each frame's class name.
                applicativeBasePackage = StackTraceUtils.getApplicativePackage(applicativeBasePackage).toString();
                for (StackTraceElement stackTraceElement : stack) {
                    if (stackTraceElement.getClassName().startsWith(applicativeBasePackage)) {
                        fromApplication = true;
                        break;
                    }
                }
                return fromApplication;
            }
        } catch (Exception e) {
            LoggerWrapper.error("Error in isSinkCalledFromApplication", e);
        }
        // Reached when the stack is null or the lookup failed, so in doubt the sink is treated as
        // coming from the application.
        return true;
    }


    public void propagateSink(MethodInvocationData changeOrigin, char[] value) {
        propagateSink(changeOrigin, true, value);
    }

    public void propagateSink(MethodInvocationData changeOrigin, boolean taintRequired, char[] value) {
        try {
            TraceContext currTraceContext = getContext();

            currTraceContext.updateSinksCount();
            // The char array itself is the lookup key, so a copy of a tainted array is found only
            // if the tracker recorded that copy.
            final PropagationInfo propagationInfo = currTraceContext.getThreadCharArrayTracker().getPropagationInfo(value);
            if (propagationInfo != null) {
                // The chars are turned into a String for the report.
                RequestHandler.processSink(propagationInfo.getTaintInfo(), new String(value), changeOrigin,
                        currTraceContext.generateRequestMetadata(true));
            } else if (!taintRequired) {
                if (!removeUnknownFiles || !changeOrigin.getFileName().endsWith("<Unknown>") ||
                        (changeOrigin.getFileLineNumber() != 0 && changeOrigin.getFileLineNumber() != -1)) {
                    RequestHandler.processSink(null, new String(value), changeOrigin,
                            currTraceContext.generateRequestMetadata(true));
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }

    /**
     * The string is looked up in the char array tracker, not the string tracker. Only tainted
     * values are reported, and nothing is reported otherwise.
     */
    public void propagateSink(String value, String indicator, MethodInvocationData changeOrigin) {
        try {
            TraceContext currTraceContext = getContext();

            currTraceContext.updateSinksCount();
            final PropagationInfo propagationInfo = currTraceContext.getThreadCharArrayTracker().getPropagationInfo(value);
            if (propagationInfo != null) {
                // Joins value and indicator with a bar. For example, "abc" and "path" give
                // "abc|path".
                RequestHandler.processSink(propagationInfo.getTaintInfo(), new String(value + "|" + indicator), changeOrigin,
                        currTraceContext.generateRequestMetadata(true));
            }
        } catch (Exception e) {
            LoggerWrapper.error("Error during taint propagation", e);
        }
    }
}
