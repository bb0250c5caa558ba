/*
 * Watches process creation through the ProcessBuilder list and varargs command forms and four
 * Runtime.exec overloads, and records a sink when the command or environment is based on input.
 * Each advice runs after the intercepted call, which in AspectJ includes the case where that call
 * throws. Each advice turns off the trace context's shouldTrace flag so the agent's own calls are
 * not advised. It then turns its arguments into one List<String> and passes the list to
 * onOSCommandAspect. onOSCommandAspect builds a MethodInvocationData and hands it to
 * TaintSinkPropagation. In the finally block each advice sets the flag back to true and records
 * its elapsed time under its own statistic key.
 */
package com.renmetec.iast.agent.aspects.original.command;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Aspect
public class OSCommandTrackAspect {
    /**
     * Holds whatever the static initializer threw, so aspectOf can report it as the cause.
     */
    private static Throwable cxAjc$initFailureCause;
    public static OSCommandTrackAspect cxAjc$perSingletonInstance;

    static {
        // Catching Throwable lets class loading finish; on failure the instance stays null and
        // aspectOf throws with the saved cause.
        try {
            cxAjc$postClinit();
        } catch (Throwable ex) {
            cxAjc$initFailureCause = ex;
        }
    }

    /**
     * Covers both the ProcessBuilder(List) constructor and command(List). The list is checked
     * after the call, so the command has been set but no process has been started by that call.
     */
    @After(value = "(args(value) && ((call(java.lang.ProcessBuilder.new(java.util.List<(java.lang.String)>)) || call(public * java.lang.ProcessBuilder.command(java.util.List<(java.lang.String)>))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "value")
    public void afterProcessBuilderCommandList(List<String> value, JoinPoint joinPoint, JoinPoint.StaticPart actualJoinPoint) {
        long opStartTime = System.nanoTime();
        try {
            // The finally block still runs after this return, so the flag becomes true again and a
            // timing is recorded.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            // With the flag off, the shouldTrace() pointcut rejects advised calls made during this
            // advice.
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(value)) {
                onOSCommandAspect(value, joinPoint, actualJoinPoint);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OSCommandTrack_CTR_01_command_01",System.nanoTime()-opStartTime);
        }
    }

    /**
     * Matches the varargs constructor and command(String...). The arguments come in as an array
     * and are wrapped as a list view before the shared helper is called.
     */
    @After(value = "(args(value) && ((call(java.lang.ProcessBuilder.new(java.lang.String...)) || call(public * java.lang.ProcessBuilder.command(java.lang.String...))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "value")
    public void afterProcessBuilderCommandArray(String[] value, JoinPoint joinPoint, JoinPoint.StaticPart actualJoinPoint) {
        long opStartTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(value)) {
                onOSCommandAspect(Arrays.asList(value), joinPoint, actualJoinPoint);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OSCommandTrack_CTR_02_command_02",System.nanoTime()-opStartTime);
        }
    }

    /**
     * Matches only Runtime.exec(String[]); the overloads that take an environment are handled by
     * afterExecArrayWithEnv.
     */
    @After(value = "(args(commandArray) && (call(public * java.lang.Runtime.exec(java.lang.String[])) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "commandArray")
    public void afterExecArray(String[] commandArray, JoinPoint joinPoint, JoinPoint.StaticPart actualJoinPoint) {
        long opStartTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // For example, {"sh", "-c", cmd} becomes a three-entry list in the same order.
            if (StringUtils.isBasedOnInput(commandArray)) {
                onOSCommandAspect(Arrays.asList(commandArray), joinPoint, actualJoinPoint);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OSCommandTrack_exec_01",System.nanoTime()-opStartTime);
        }
    }

    /**
     * A single command string goes to the helper as a one-element list. The check does not split
     * the string into tokens.
     */
    @After(value = "(args(command) && (call(public * java.lang.Runtime.exec(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "command")
    public void afterExecString(String command, JoinPoint joinPoint, JoinPoint.StaticPart actualJoinPoint) {
        long opStartTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(command)) {
                // For example, "ls -l" becomes the list ["ls -l"], one entry.
                onOSCommandAspect(Collections.singletonList(command), joinPoint, actualJoinPoint);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OSCommandTrack_exec_02",System.nanoTime()-opStartTime);
        }
    }

    /**
     * The trailing .. matches both the two-array overload and the one that also takes a working
     * directory. That extra argument is matched but not bound or checked.
     */
    @After(value = "(args(commandArray, envProperties, ..) && (call(public * java.lang.Runtime.exec(java.lang.String[], java.lang.String[], ..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "commandArray,envProperties")
    public void afterExecArrayWithEnv(String[] commandArray, String[] envProperties, JoinPoint joinPoint, JoinPoint.StaticPart actualJoinPoint) {
        long opStartTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // A sink is recorded when either the command or the environment is input-based. Both
            // then go into the one list.
            if (StringUtils.isBasedOnInput(commandArray) || StringUtils.isBasedOnInput(envProperties)) {
                List<String> valueLst = new ArrayList<>();
                // Command entries come first and environment entries follow. For example,
                // {"a","b"} with {"X=1"} gives ["a","b","X=1"].
                valueLst.addAll(Arrays.asList(commandArray));
                // a null environment means the parent process environment is inherited
                if (envProperties != null) {
                    valueLst.addAll(Arrays.asList(envProperties));
                }
                onOSCommandAspect(valueLst, joinPoint, actualJoinPoint);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OSCommandTrack_exec_03",System.nanoTime()-opStartTime);
        }
    }

    /**
     * Matches exec(String, String[]) and the overload that also takes a working directory. Only
     * the command and environment are bound.
     */
    @After(value = "(args(command, envProperties, ..) && (call(public * java.lang.Runtime.exec(java.lang.String, java.lang.String[], ..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "command,envProperties")
    public void afterExecStringWithEnv(String command, String[] envProperties, JoinPoint joinPoint, JoinPoint.StaticPart actualJoinPoint) {
        long opStartTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(joinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(command) || StringUtils.isBasedOnInput(envProperties)) {
                List<String> valueLst = new ArrayList<>();
                // For example, "run" with {"A=1","B=2"} gives ["run","A=1","B=2"], three entries;
                // with a null environment it gives ["run"].
                valueLst.addAll(Collections.singletonList(command));
                // a null environment means the parent process environment is inherited
                if (envProperties != null) {
                    valueLst.addAll(Arrays.asList(envProperties));
                }
                onOSCommandAspect(valueLst, joinPoint, actualJoinPoint);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            // The flag is set to true rather than restored. The statistic key tells this overload
            // apart from the other exec advice.
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("OSCommandTrack_exec_04",System.nanoTime()-opStartTime);
        }
    }


    // region helpers
    private void onOSCommandAspect(List<String> valueLst, JoinPoint joinPoint, JoinPoint.StaticPart actualJoinPoint) {
        // Unlike the single-value helpers in the other command aspects, this one does not test the
        // input again. Every caller has already checked its arguments.
        try {
            MethodInvocationData changeOrigin =
                    TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
                            joinPoint,
                            actualJoinPoint,
                            null,
                            null,
                            StackUtil.getStackTrace(actualJoinPoint),
                            true);
            // The whole list is passed as one sink, so command and environment entries are
            // reported together for one call site.
            new TaintSinkPropagation().propagateSink(valueLst, changeOrigin);
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        }
    }
    // endregion

    // region isTracing

    public static final boolean cxAjc$if$1$bf63219c(List<String> value) {
        // This method and the five below return only the trace context's flag. Their arguments do
        // not change the result.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$2$bf63219c(String[] value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$3$bf63219c(String[] commandArray) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$4$bf63219c(String command) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$5$bf63219c(String[] commandArray, String[] envProperties) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$6$bf63219c(String command, String[] envProperties) {
        return TraceContextFactory.container.get().shouldTrace;
    }
    // endregion

    public static OSCommandTrackAspect aspectOf() {
        // A null instance means the static initializer failed, so its saved cause is attached to
        // the exception.
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_command_OSCommandTrackAspect",
                    cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        // True only when the static initializer created the instance.
        return cxAjc$perSingletonInstance != null;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new OSCommandTrackAspect();
    }
}
