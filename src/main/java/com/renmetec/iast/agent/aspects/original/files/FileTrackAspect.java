/*
 * Taint-tracking advice for file system access, covering java.io, java.nio.file, java.net.URI,
 * ZipFile and upload-library calls. When a path-like argument is derived from tracked input, the
 * advice records a MethodInvocationData and reports the values to a TaintSinkPropagation. File
 * upload names and lines read from files are registered as new taint sources instead. Every advice
 * follows the same frame: it returns early when the agent config asks for it, clears the current
 * thread's shouldTrace flag, and works inside a try that logs and swallows any Exception; its
 * finally block restores the flag and adds its elapsed nanoseconds to a statistic key. Most sink
 * reports go through the two onFileAspect helpers, which build the record from the enclosing
 * static part's stack. The class is a singleton, built in its static initializer and returned by
 * aspectOf.
 */
package com.renmetec.iast.agent.aspects.original.files;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.propagation.TaintStringPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackTraceUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.TrackerUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.runtime.internal.CFlowCounter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

/**
 * Each advice gets the values bound by its pointcut, named in argNames and in that order, followed
 * by the join point and its static part.
 */
@Aspect
public class FileTrackAspect {

    private static final String FILE = "file";
    /**
     * Holds whatever cxAjc$postClinit threw while building the singleton; aspectOf passes it to
     * NoAspectBoundException so the reason for a missing instance is reported.
     */
    private static Throwable cxAjc$initFailureCause;
    /**
     * The single instance, which stays null only if its creation in the static initializer failed.
     */
    public static FileTrackAspect cxAjc$perSingletonInstance;
    /**
     * AspectJ cflow counter; the only cflow condition in this class is the one on the parseRequest
     * advice.
     */
    public static CFlowCounter cxAjc$cflowCounter$0;

    static {
        // The counter is made first and the instance second. A failure in the second step is
        // stored instead of thrown, so class loading still succeeds and aspectOf later fails with
        // that stored cause.
        cxAjc$preClinit();
        try {
            cxAjc$postClinit();
        } catch (Throwable e) {
            cxAjc$initFailureCause = e;
        }
    }

    /**
     * Runs only when new File(String) returns normally. A tainted pathname is recorded with a null
     * source and itself as target, copied onto itself, given a stack hash, and then reported as a
     * sink on its own.
     */
    @AfterReturning(value = "(args(pathname) && (call(java.io.File+.new(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "pathname,returnObject")
    public void afterReturningFileNewString(String pathname, File returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // Taken before any check, so the statistic written in finally also covers early returns
        // and failures.
        long startTime = System.nanoTime();

        try {
            // This early return still passes through finally, which sets shouldTrace to true and
            // records the timing.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // Cleared while the advice runs so that pointcut conditions reading this flag do not
            // fire for calls the tracker makes itself; finally restores it on every exit path.
            TraceContextFactory.container.get().shouldTrace = false;

            // Untainted paths leave here without any record being created.
            if (!StringUtils.isBasedOnInput(pathname)) {
                return;
            }

            MethodInvocationData methodInvocationData = TraceContextFactory.container.get()
                    .getThreadMethodInvocationDataTracker()
                    .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, pathname);

            // Uses the shared string propagator from TrackerUtils rather than a new instance,
            // unlike the file-dir advice further down.
            TaintStringPropagation propagator = TrackerUtils.getStringPropagator();
            propagator.propagateCopy(pathname, pathname, methodInvocationData);

            // The hash is computed from the stack elements that createMethodInvocationData stored
            // on the record, and is then kept on that same record.
            int stackTraceHash = StackTraceUtils.calculateHashOfStackTraceElementWithoutLineNumber(methodInvocationData.stackTraceElements);
            methodInvocationData.setStackTraceElementHash(stackTraceHash);

            // Only the path list is passed here; the record built above is not handed to this sink
            // call.
            new TaintSinkPropagation().propagateSink(Arrays.asList(pathname), null);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            // Elapsed nanoseconds are accumulated under this key on the current thread's context.
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_File_CTR_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after new File(File, String) returns. Example: with parent "/data" and a tainted child
     * "a.txt", returnObject.getPath() is "/data/a.txt" and takes the taint of "a.txt"; if "/data"
     * were tainted as well, a second propagation adds it.
     */
    @AfterReturning(value = "(args(parent, child) && (call(java.io.File+.new(java.io.File, java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "parent,child,returnObject")
    public void afterReturningFileNewFileString(File parent, String child, File returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;

            // The whole path of parent is tested for taint, through getPath(). A null parent is
            // allowed, matching new File(null, child).
            boolean parentTainted = parent != null && StringUtils.isBasedOnInput(parent.getPath());
            // Leaves only when both the child and the parent path are untainted, so either one
            // alone is enough to continue.
            if (!StringUtils.isBasedOnInput(child) && !parentTainted) {
                return;
            }

            // Only child goes to the sink report. onFileAspect returns null if it fails, and that
            // null is then passed on to the propagations below.
            MethodInvocationData methodInvocationData = onFileAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, child);
            // The taint flows from child, and from a tainted parent path, into the new File's full
            // path.
            TrackerUtils.getCommonPropagator().propagateGenericPropagator(child, returnObject.getPath(), null, null, null, methodInvocationData);
            if (parentTainted) {
                TrackerUtils.getCommonPropagator().propagateGenericPropagator(parent.getPath(), returnObject.getPath(), null, null, null, methodInvocationData);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_File_CTR_02", System.nanoTime() - startTime);
        }
    }

    @After(value = "(args(parent, child) && (call(java.io.File+.new(java.lang.String, java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "parent,child")
    public void afterFileNewStringString(String parent, String child, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // Either string being tainted is enough to continue, and both strings are then
            // reported to the sink together.
            if (!StringUtils.isBasedOnInput(child) && !StringUtils.isBasedOnInput(parent)) {
                return;
            }

            MethodInvocationData methodInvocationData = onFileAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, parent, child);
            TrackerUtils.getCommonPropagator().propagateGenericPropagator(child, parent, null, null, null, methodInvocationData);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_File_CTR_03", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs after new File(URI) returns; for example "file:/tmp/a.txt" gives the path "/tmp/a.txt".
     * The URI text is the record's source and the File path its target. Only the URI text goes to
     * the sink, through the overload that takes the record first and then an array.
     */
    @AfterReturning(value = "(args(uri) && (call(java.io.File+.new(java.net.URI)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "uri,returnObject")
    public void afterReturningFileNewUri(URI uri, File returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;

            // A null uri cannot reach this point, because File(URI) throws on null and
            // @AfterReturning advice does not run after a throw.
            if (!StringUtils.isBasedOnInput(uri.toString())) {
                return;
            }
            MethodInvocationData methodInvocationData = TraceContextFactory.container.get()
                    .getThreadMethodInvocationDataTracker()
                    .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart,
                            uri.toString(), returnObject.getPath());

            // A fresh TaintSinkPropagation is created for each call, so no state is kept between
            // advice runs here.
            TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
            taintSinkPropagation.propagateSink(methodInvocationData, new String[]{uri.toString()});

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_File_CTR_04", System.nanoTime() - startTime);
        }
    }

    /**
     * Runs before FileDirContext.file executes, matching the execution inside that class rather
     * than a call site, and receives a plain StaticPart. A tainted name gets a history entry
     * through a new TaintStringPropagation over the thread's string tracker, not a sink report.
     */
    @Before(value = "(args(name) && (execution(protected java.io.File org.apache.naming.resources.FileDirContext.file(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "name")
    public void beforeFileDirContextFile(String name, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (!StringUtils.isBasedOnInput(name)) {
                return;
            }

            // The context is fetched once and used both for the record and for the string tracker.
            TraceContext ctx = TraceContextFactory.container.get();

            // Unlike onFileAspect, this passes the name as source, null as target and false as the
            // final flag; the stack is taken from the static part.
            MethodInvocationData methodInvocationData = ctx.getThreadMethodInvocationDataTracker()
                    .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart,
                            name, null, StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart), false);

            TaintStringPropagation taintStringPropagation = new TaintStringPropagation(ctx.getThreadStringTracker());
            taintStringPropagation.propagateHistory(name, methodInvocationData);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_file_01", System.nanoTime() - startTime);
        }
    }

    /**
     * args(name, ..) with new FileOutputStream(String, ..) matches every FileOutputStream
     * constructor whose first parameter is a String, for example new FileOutputStream(path, true)
     * for appending. Only the name is tested and reported.
     */
    @After(value = "(args(name, ..) && (call(java.io.FileOutputStream+.new(java.lang.String, ..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "name")
    public void afterFileOutputStreamNew(String name, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (!StringUtils.isBasedOnInput(name)) {
                return;
            }

            // The returned record is not needed here, because onFileAspect has already made the
            // sink report.
            onFileAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, name);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_FileOutputStream_CTR_01", System.nanoTime() - startTime);

        }
    }

    /**
     * Matches only FileInputStream's single String constructor; constructors that take a File or a
     * descriptor are not advised here.
     */
    @After(value = "(args(name) && (call(java.io.FileInputStream+.new(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "name")
    public void afterFileInputStreamNew(String name, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (!StringUtils.isBasedOnInput(name)) {
                return;
            }

            onFileAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, name);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_FileInputStream_CTR_01", System.nanoTime() - startTime);

        }
    }

    /**
     * Covers new URI(String) and its subclasses, and reports the whole string when it names a
     * file.
     */
    @After(value = "(args(str) && (call(java.net.URI+.new(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "str")
    public void afterUriNewString(String str, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // The taint test runs first. A tainted string is still skipped unless it begins with
            // "file:", so URIs with other schemes are not reported as file access.
            if (!StringUtils.isBasedOnInput(str) || !str.startsWith(FILE + ":")) {
                return;
            }

            onFileAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, str);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_URI_CTR_01", System.nanoTime() - startTime);
        }
    }

    /**
     * For the three-part URI constructor the scheme must equal "file" exactly. A tainted ssp or
     * fragment is then enough, and all three strings, scheme included, go to the sink; for example
     * URI("file", "/tmp/" + input, null).
     */
    @After(value = "(args(scheme, ssp, fragment) && (call(java.net.URI+.new(java.lang.String, java.lang.String, java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "scheme,ssp,fragment")
    public void afterUriNewSchemeSspFragment(String scheme, String ssp, String fragment, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // FILE.equals(scheme) is false for a null scheme, so such calls leave here.
            if (!FILE.equals(scheme) || !(StringUtils.isBasedOnInput(ssp) || StringUtils.isBasedOnInput(fragment))) {
                return;
            }

            onFileAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, scheme, ssp, fragment);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_URI_CTR_02", System.nanoTime() - startTime);

        }
    }

    /**
     * The int port cannot carry string taint, so it is neither tested nor passed to the sink. The
     * other six strings are all reported, and the scheme itself is not taint-tested because it
     * must equal "file".
     */
    @After(value = "(args(scheme, userInfo, host, port, path, query, fragment) && (call(java.net.URI+.new(java.lang.String, java.lang.String, java.lang.String, int, java.lang.String, java.lang.String, java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "scheme,userInfo,host,port,path,query,fragment")
    public void afterUriNewSchemeUserInfoHostPort(String scheme, String userInfo, String host, int port, String path, String query, String fragment, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (!FILE.equals(scheme) || !(StringUtils.isBasedOnInput(userInfo) || StringUtils.isBasedOnInput(host) || StringUtils.isBasedOnInput(path) || StringUtils.isBasedOnInput(query) || StringUtils.isBasedOnInput(fragment))) {
                return;
            }

            onFileAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, scheme, userInfo, host, path, query, fragment);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_URI_CTR_03", System.nanoTime() - startTime);

        }
    }

    /**
     * Same rule for the four-string form: the scheme must be "file", and then a tainted host, path
     * or fragment is enough.
     */
    @After(value = "(args(scheme, host, path, fragment) && (call(java.net.URI+.new(java.lang.String, java.lang.String, java.lang.String, java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "scheme,host,path,fragment")
    public void afterUriNewSchemeHostPathFragment(String scheme, String host, String path, String fragment, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (!FILE.equals(scheme) || !(StringUtils.isBasedOnInput(path) || StringUtils.isBasedOnInput(host) || StringUtils.isBasedOnInput(fragment))) {
                return;
            }

            onFileAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, scheme, host, path, fragment);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_URI_CTR_04", System.nanoTime() - startTime);

        }
    }

    /**
     * Same rule for the authority form, where the authority, path, query or fragment may carry the
     * taint.
     */
    @After(value = "(args(scheme, authority, path, query, fragment) && (call(java.net.URI+.new(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "scheme,authority,path,query,fragment")
    public void afterUriNewSchemeAuthority(String scheme, String authority, String path, String query, String fragment, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (!FILE.equals(scheme) || !(StringUtils.isBasedOnInput(path) || StringUtils.isBasedOnInput(authority) || StringUtils.isBasedOnInput(query) || StringUtils.isBasedOnInput(fragment))) {
                return;
            }

            onFileAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, scheme, authority, path, query, fragment);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_URI_CTR_05", System.nanoTime() - startTime);

        }
    }

    @After(value = "(args(path, ..) && ((call(* java.nio.file.Files.newInputStream(java.nio.file.Path, ..)) || (call(* java.nio.file.Files.newOutputStream(java.nio.file.Path, ..)) || (call(* java.nio.file.Files.newByteChannel(java.nio.file.Path, ..)) || (call(* java.nio.file.Files.newBufferedWriter(java.nio.file.Path, ..)) || (call(* java.nio.file.Files.newBufferedReader(java.nio.file.Path, ..)) || call(* java.nio.file.Files.newDirectoryStream(java.nio.file.Path, ..))))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path")
    public void afterFilesOpen(Object path, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // path is dereferenced without a null check; a NullPointerException here is caught and
            // logged by the catch below.
            if (!StringUtils.isBasedOnInput(path.toString())) {
                return;
            }

            // The path string is the record's source and there is no target; the sink then gets
            // that string as a one-element array.
            MethodInvocationData methodInvocationData = TraceContextFactory.container.get()
                    .getThreadMethodInvocationDataTracker()
                    .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, path.toString(), null);

            TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
            taintSinkPropagation.propagateSink(methodInvocationData, new String[]{path.toString()});
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_Files_newInputStream_01",  System.nanoTime() - startTime);
        }

    }

    /**
     * Same handling as afterFilesOpen, applied to Files.delete and Files.deleteIfExists, which
     * take only the path.
     */
    @After(value = "(args(path) && ((call(* java.nio.file.Files.delete(java.nio.file.Path)) || call(* java.nio.file.Files.deleteIfExists(java.nio.file.Path))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path")
    public void afterFilesDelete(Object path, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (!StringUtils.isBasedOnInput(path.toString())) {
                return;
            }

            MethodInvocationData methodInvocationData = TraceContextFactory.container.get()
                    .getThreadMethodInvocationDataTracker()
                    .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, path.toString(), null);

            TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
            taintSinkPropagation.propagateSink(methodInvocationData, new String[]{path.toString()});
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_Files_newInputStream_01",  System.nanoTime() - startTime);
        }

    }

    /**
     * Same handling for directory and file creation. For createTempDirectory only the (Path, ..)
     * overloads are matched, where the path is the parent directory.
     */
    @After(value = "(args(path, ..) && ((call(* java.nio.file.Files.createDirectories(java.nio.file.Path, ..)) || (call(* java.nio.file.Files.createDirectory(java.nio.file.Path, ..)) || (call(* java.nio.file.Files.createFile(java.nio.file.Path, ..)) || call(* java.nio.file.Files.createTempDirectory(java.nio.file.Path, ..))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path")
    public void afterFilesCreate(Object path, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            if (!StringUtils.isBasedOnInput(path.toString())) {
                return;
            }

            MethodInvocationData methodInvocationData = TraceContextFactory.container.get()
                    .getThreadMethodInvocationDataTracker()
                    .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, path.toString(), null);

            TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
            taintSinkPropagation.propagateSink(methodInvocationData, new String[]{path.toString()});
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_Files_newInputStream_01",  System.nanoTime() - startTime);
        }

    }

    /**
     * Matches FileItem.write(File) on the upload library's item types, and checks the path of the
     * target file.
     */
    @After(value = "(args(file) && (call(public * org.apache.commons.fileupload.FileItem+.write(java.io.File)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "file")
    public void afterFileItemWrite(File file, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;

            // A null file is skipped, and onFileAspect is reached only when the file's path is
            // tainted.
            if (file != null && StringUtils.isBasedOnInput(file.getPath())) {
                onFileAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, file.getPath());
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_write_01", System.nanoTime() - startTime);
        }
    }


    /**
     * Registers upload file names as taint sources. The !cflow part excludes calls made while
     * another parseRequest is already executing, so only the outermost call is advised.
     * org.apache.*.fileupload accepts any single package name in place of the asterisk.
     */
    @AfterReturning(pointcut = "(call(* org.apache.*.fileupload.FileUploadBase+.parseRequest(..)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && !cflow(execution(* org.apache.*.fileupload.FileUploadBase+.parseRequest(..)))))", returning = "fileItems", argNames = "fileItems")
    public void afterReturningParseRequest(List fileItems, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, fileItems);
            TraceContextFactory.container.get().shouldTrace = false;

            // A null or empty list has no names to register.
            if (fileItems == null || fileItems.size() <= 0) {
                return;
            }

            try {
                TraceContext context = TraceContextFactory.container.get();

                for (Object obj : fileItems) {
                    // Because the pointcut spans several upload packages, getName is looked up on
                    // each item's runtime class by reflection; getMethod finds public methods
                    // only.
                    Method method = obj.getClass().getMethod("getName");
                    // The accessible flag is turned on for the call and turned back off afterwards
                    // only if it was off before.
                    boolean isAccessible = method.isAccessible();
                    method.setAccessible(true);
                    String fileName = (String) method.invoke(obj);
                    if (!isAccessible) {
                        method.setAccessible(false);
                    }

                    // Null and empty names are skipped, as are names already in propagatedObjects,
                    // so the same name is not added as a source twice.
                    if (fileName == null || fileName.length() <= 0 || TraceContextFactory.container.get().propagatedObjects.containsKey(fileName)) {
                        continue;
                    }
                    StackTraceElement[] stack = null;

                    MethodInvocationData methodInvocationData = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, fileName, stack);
                    // The file name itself becomes a source string, linked to the record created
                    // just before and given a null stack.
                    context.getThreadStringTracker().addSource(methodInvocationData, fileName, null, stack, thisEnclosingJoinPointStaticPart);
                }
                // Returning here still runs the outer finally, which restores the flag and records
                // the timing.
                return;
            } catch (Exception ex) {
                // Any failure, for example an item with no public getName, ends the loop, so later
                // items are not registered; only the message is logged.
                LoggerWrapper.error(ex.getMessage());
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_parseRequest_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles new ZipFile(String, ..) the same way as new File(String): a tainted name gets a copy
     * record, a stack hash and a sink report of the name alone.
     */
    @AfterReturning(value = "(args(pathname, ..) && (call(java.util.zip.ZipFile.new(java.lang.String, ..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "pathname,returnObject")
    public void afterReturningZipFileNew(String pathname, Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;

            if (!StringUtils.isBasedOnInput(pathname)) {
                return;
            }
            MethodInvocationData methodInvocationData = TraceContextFactory.container.get()
                    .getThreadMethodInvocationDataTracker()
                    .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, pathname);

            TaintStringPropagation propagator = TrackerUtils.getStringPropagator();
            propagator.propagateCopy(pathname, pathname, methodInvocationData);

            int stackTraceHash = StackTraceUtils.calculateHashOfStackTraceElementWithoutLineNumber(methodInvocationData.stackTraceElements);
            methodInvocationData.setStackTraceElementHash(stackTraceHash);

            new TaintSinkPropagation().propagateSink(Arrays.asList(pathname), null);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrack_ZipFile", System.nanoTime() - startTime);
        }
    }

    /**
     * Only the first string of Paths.get or FileSystem.getPath is tested and reported; any further
     * names matched by the two dots are not read here. For example, Paths.get(input, "x") is
     * checked on input.
     */
    @AfterReturning(value = "(args(path, ..) && ((call(* java.nio.file.Paths.get(java.lang.String, ..)) || call(* java.nio.file.FileSystem+.getPath(java.lang.String, ..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "path,returnObject")
    public void afterReturningPathsGetOrGetPath(String path, Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();

        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;

            // The returned Path is not used; the sink report is built from the string argument
            // alone.
            if (StringUtils.isBasedOnInput(path)) {
                onFileAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, path);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Paths_get / FileSystem+_getPath", System.nanoTime() - startTime);
        }
    }


    /**
     * Turns lines read from a file into taint sources. target(reader) binds the BufferedReader,
     * and isReadFromFile decides whether it reads from a file.
     */
    @AfterReturning(value = "(target(reader) && (call(* java.io.BufferedReader+.readLine()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "reader,returnObject")
    public void afterReturningReadLine(BufferedReader reader, String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart){
        long startTime = System.nanoTime();

        try{
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;

            // A null return marks the end of the stream, and empty lines are skipped too; both
            // leave without a record.
            if (returnObject == null || returnObject.length() <= 0 || !isReadFromFile(reader)) {
                return;
            }
            StackTraceElement[] stack = null;
            TraceContext context = TraceContextFactory.container.get();

            // The line is the record's target and the stack is left null, the same way upload
            // names are handled.
            MethodInvocationData methodInvocationData = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject, stack);

            context.getThreadStringTracker().addSource(methodInvocationData, returnObject, null, stack, thisEnclosingJoinPointStaticPart);

        }  catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrackAspect_(after)_readLine", System.nanoTime() - startTime);
        }
    }


    /**
     * Every line of a non-empty readAllLines result becomes a source. Unlike the readLine advice,
     * empty lines are not skipped.
     */
    @AfterReturning(value = "(args(path) && ((call(* java.nio.file.Files.readAllLines(java.nio.file.Path)) || call(* java.nio.file.Files.readAllLines(java.nio.file.Path, ..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", returning = "returnObject", argNames = "path,returnObject")
    public void afterReturningReadAllLines(Object path, List returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart){
        long startTime = System.nanoTime();

        try{
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;

            // A null or empty list leaves without creating any record.
            if(returnObject == null || returnObject.size() <= 0){
                return;
            }
            StackTraceElement[] stack = null;

            TraceContext context = TraceContextFactory.container.get();
            MethodInvocationData methodInvocationData = null;

            // A new record is created for each line, and after the loop the variable holds only
            // the last one.
            for (Object line : returnObject) {
                methodInvocationData = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,
                        thisEnclosingJoinPointStaticPart, null, (String) line, stack);

                // Every element of the returned list is registered as a source. The cast
                // relies on readAllLines returning a list of String.
                context.getThreadStringTracker().addSource(methodInvocationData, (String) line, null, stack, thisEnclosingJoinPointStaticPart);
            }


        }  catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("FileTrackAspect_(after)_readAllLines", System.nanoTime() - startTime);
        }
    }

    /**
     * Varargs entry point that wraps the values with Arrays.asList and passes them to the list
     * overload; it returns null if anything throws.
     */
    private MethodInvocationData onFileAspect(JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, String... values) {
        try {
            return onFileAspect(joinPoint, enclosingStaticPart, Arrays.asList(values));
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return null;
    }

    /**
     * Builds a record with no source or target, a stack from the enclosing static part and the
     * final flag set to true. It then reports every value in the list to the sink with that record
     * and returns the record so callers can reuse it. On failure it logs and returns null.
     */
    private MethodInvocationData onFileAspect(JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, List<String> values) {
        try {
            MethodInvocationData methodInvocationData = TraceContextFactory.container.get()
                    .threadMethodInvocationDataTracker
                    .createMethodInvocationData(joinPoint, enclosingStaticPart, null, null, StackUtil.getStackTrace(enclosingStaticPart), true);

            TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
            taintSinkPropagation.propagateSink(values, methodInvocationData);
            return methodInvocationData;
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return null;
    }

    /**
     * Reads BufferedReader's private field "in", the wrapped reader, and returns true only when
     * that reader is itself a FileReader. For example, new BufferedReader(new FileReader(f))
     * counts, while new BufferedReader(new InputStreamReader(new FileInputStream(f))) does not. A
     * null lookup result also gives false.
     */
    private boolean isReadFromFile(BufferedReader reader) {
        return ReflectUtils.getPrivateFieldValueOrNull(reader, "in") instanceof FileReader;
    }

    // if() pointcut conditions: advice runs only while tracing is enabled on the current thread
    public static final boolean cxAjc$if$1$bf63219c(String pathname) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * The parameters mirror each advice's bound arguments but are not read; the thread flag alone
     * decides the result.
     */
    public static final boolean cxAjc$if$2$bf63219c(File parent, String child) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$3$bf63219c(String parent, String child) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$4$bf63219c(URI uri) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$5$bf63219c(String name) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$6$bf63219c(String name) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$7$bf63219c(String name) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$8$bf63219c(String str) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$9$bf63219c(String scheme, String ssp, String fragment) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$10$bf63219c(String scheme, String userInfo, String host, int port, String path, String query, String fragment) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$11$bf63219c(String scheme, String host, String path, String fragment) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$12$bf63219c(String scheme, String authority, String path, String query, String fragment) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$13$bf63219c(Object path) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$14$bf63219c(Object path) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$15$bf63219c(Object path) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$16$bf63219c(File file) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Takes no parameters at all, yet reads the same flag as the others.
     */
    public static final boolean cxAjc$if$17$bf63219c() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$18$bf63219c(String pathname) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$19$bf63219c(String path) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$20$bf63219c(BufferedReader reader){
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$21$bf63219c(Object path){
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Returns the singleton. If the static initializer failed to create it, this throws
     * NoAspectBoundException carrying the stored cause.
     */
    public static FileTrackAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_files_FileTrackAspect", cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    /**
     * True exactly when the singleton exists; unlike aspectOf, it never throws.
     */
    public static boolean hasAspect() {
        if (cxAjc$perSingletonInstance != null) {
            return true;
        }
        return false;
    }

    /**
     * Runs inside the static initializer's try, so an exception from the constructor is stored in
     * cxAjc$initFailureCause.
     */
    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new FileTrackAspect();
    }

    /**
     * Runs outside that try, so a failure here fails class initialization itself.
     */
    private static void cxAjc$preClinit() {
        cxAjc$cflowCounter$0 = new CFlowCounter();
    }
}
