/*
 * After calls to Paths.get, Path.resolve or resolveSibling, and FileSystem.getPath return, these
 * advices carry taint from an input-based string argument to the string form of the returned path.
 * They share the common guard pattern: they clear the thread's shouldTrace flag, restore it and
 * record a timing in finally, and log any caught exception. Each advice picks at most one source
 * string and hands it to propagatePathsGet, which records the change origin and calls the generic
 * propagator.
 */
package com.renmetec.iast.agent.aspects.original.propagators;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

@Aspect
public class FilePathPropagatorsAspect {

    /**
     * Binds the first segment and the varargs array of Paths.get(String, String...); the returned
     * path is taken as Object and used only through toString.
     */
    @AfterReturning(
            pointcut = "(args(first, more) && (call(* java.nio.file.Paths.get(java.lang.String, java.lang.String...)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            argNames = "first,more,path",
            returning = "path"
    )
    public void pathsGetAdvice(String first, String[] more, Object path, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, path);
            TraceContextFactory.container.get().shouldTrace = false;
            // The first segment wins: when it is input-based, the further segments are not looked
            // at, and returning here still runs finally.
            if (StringUtils.isBasedOnInput(first)) {
                propagatePathsGet(first, path, thisJoinPoint, thisEnclosingJoinPointStaticPart);
                return;
            }
            // The array as a whole is checked before its elements. For Paths.get("/data", "a",
            // input) with only input tainted, the loop passes over "a", propagates from input and
            // stops, so at most one segment is ever used.
            if (StringUtils.isBasedOnInput(more)) {
                for (String element : more) {
                    if (StringUtils.isBasedOnInput(element)) {
                        propagatePathsGet(element, path, thisJoinPoint, thisEnclosingJoinPointStaticPart);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Timing is recorded on every exit, including both early returns above.
            TraceContextFactory.container.get().addAspectStatistic("FilePathPropogatorsAspect_Paths_Get_01", System.nanoTime() - startTime);
        }
    }

    // Conditioning is applied within body
    private static final boolean pathsGetConditioning(String first, String []more) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Path+ also matches calls on types implementing Path; only the String overloads of resolve
     * and resolveSibling are matched.
     */
    @AfterReturning(
            pointcut = "(args(other) && ((call(* java.nio.file.Path+.resolve(java.lang.String)) || " +
                    "call(* java.nio.file.Path+.resolveSibling(java.lang.String))) " +
                    "&& com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() ))",
            argNames = "other,path",
            returning = "path"
    )
    public void pathResolveAdvice(String other, Object path, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, path);
            TraceContextFactory.container.get().shouldTrace = false;
            // Only the String argument is checked; the receiver path is not treated as a source
            // here.
            if (StringUtils.isBasedOnInput(other)) {
                propagatePathsGet(other, path, thisJoinPoint, thisEnclosingJoinPointStaticPart);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FilePathPropogatorsAspect_Path_Resolve_01", System.nanoTime() - startTime);
        }
    }

    // Conditioning is applied within body
    private static final boolean pathResolveConditioning(String other) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * FileSystem.getPath has the same shape as Paths.get, and the body below applies the same
     * order of first segment, then varargs.
     */
    @AfterReturning(
            pointcut = "(args(first, more) && " +
                    "(call(* java.nio.file.FileSystem+.getPath(java.lang.String, java.lang.String...)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
            argNames = "first,more,path",
            returning = "path"
    )
    public void fileSystemGetPathAdvice(String first, String [] more, Object path, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, path);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(first)) {
                propagatePathsGet(first, path, thisJoinPoint, thisEnclosingJoinPointStaticPart);
                return;
            }
            if (StringUtils.isBasedOnInput(more)) {
                for (String element : more) {
                    if (StringUtils.isBasedOnInput(element)) {
                        propagatePathsGet(element, path, thisJoinPoint, thisEnclosingJoinPointStaticPart);
                    return;
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FilePathPropogatorsAspect_FileSystem_GetPath_01", System.nanoTime() - startTime);
        }
    }

    // Conditioning is applied within body
    private static final boolean fileSystemGetPathConditioning(String first, String []more) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Unlike the advices in the common aspect, this passes the tainted input itself as the third
     * argument of createMethodInvocationData. Both calls use path.toString(), so the result
     * recorded and propagated is the path's string form. A null path would throw here and be
     * caught by the calling advice.
     */
    private void propagatePathsGet(String pathInput, Object path, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        MethodInvocationData changeOrigin = TraceContextFactory.container.get().getThreadMethodInvocationDataTracker().createMethodInvocationData(joinPoint, enclosingStaticPart, pathInput, path.toString());
        TrackerUtils.getCommonPropagator().propagateGenericPropagator(pathInput, path.toString(), joinPoint.getSignature(), joinPoint.getTarget(), joinPoint.getArgs(), changeOrigin);
    }
}
