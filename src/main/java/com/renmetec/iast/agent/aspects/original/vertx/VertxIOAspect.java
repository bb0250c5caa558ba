/*
 * Runs a taint check on the string arguments of Vert.x FileSystem calls (chmod, chown, copy,
 * create, delete, mkdir and writeFile, in both plain and Blocking forms) before the call body
 * runs. Every advice follows the same sequence: return early if the agent config sets
 * returnImmediately, log the join point, clear the context's shouldTrace flag, run the check, then
 * in finally set the flag back to true and add the elapsed nanoseconds under a per-operation
 * statistic key. The pointcuts also require CommonPointcuts.shouldTrace(), and the cxAjc$if
 * methods read that same flag, so the flag and the pointcut guard work as one switch. One instance
 * is built in the static initializer and handed out through aspectOf.
 */
package com.renmetec.iast.agent.aspects.original.vertx;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.AgentUtils;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;

@Aspect
public class VertxIOAspect 
{
	/**
	 * Holds whatever postClinit threw, so aspectOf can attach it as the cause of its
	 * NoAspectBoundException; stays null when construction succeeds.
	 */
	private static Throwable initFailureCause;
	/**
	 * The single advice instance; it stays null only when postClinit failed.
	 */
	public static VertxIOAspect cxAjc$perSingletonInstance;

	static {
		// Catching Throwable keeps class initialisation itself from failing; a failure instead
		// leaves the instance null and surfaces later through aspectOf.
		try {
			postClinit();
		}
		catch (Throwable e) {
			initFailureCause = e;
		}

	}

	/**
	 * Matches chmod and chmodBlocking whose first two parameters are Strings, binding them to path
	 * and perms; later parameters are ignored.
	 */
	@Before(value = "(args(path, perms, ..) && ((execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.chmod(java.lang.String, java.lang.String, ..)) || execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.chmodBlocking(java.lang.String, java.lang.String, ..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path,perms")
	public void beforeChmod(String path, String perms, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {
		// Timing starts before the config check, so calls that exit early are still measured.
		long startTime = System.nanoTime();
		try {
			// This return still passes through finally, so the flag is set to true and a statistic
			// is recorded even when no check is done.
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			// The flag stays false for the whole check, so the cxAjc$if guards read false while
			// the agent does its own work.
			TraceContextFactory.container.get().shouldTrace = false;
			// Both join points travel with the arguments, in the same order as the pointcut binds
			// them.
			AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, path, perms);
		} catch(Exception e) {
			// Only Exception is caught, so the intercepted chmod still goes ahead after a failed
			// check; an Error propagates, but only after finally has run.
			LoggerWrapper.error(e);
		}
		finally {
			// The flag is set to true whatever value it held on entry.
			TraceContextFactory.container.get().shouldTrace = true;
			// Elapsed time is in nanoseconds; for example, a start of 1,000 and an end of 26,000
			// adds 25,000 under "FileSystem.chmod".
			TraceContextFactory.container.get().addAspectStatistic("FileSystem.chmod", (System.nanoTime() - startTime));
		}
	}

	/**
	 * Matches chmodRecursive and chmodRecursiveBlocking with three leading String parameters:
	 * path, file permissions and directory permissions.
	 */
	@Before(value = "(args(path, perms, dirPerms, ..) && ((execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.chmodRecursive(java.lang.String, java.lang.String, java.lang.String, ..)) || execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.chmodRecursiveBlocking(java.lang.String, java.lang.String, java.lang.String, ..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path,perms,dirPerms")
	public void beforeChmodRecursive(String path, String perms, String dirPerms, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {
		long startTime = System.nanoTime();
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			// All three strings are passed, so a tainted directory-permission string is checked as
			// well as the path.
			AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, path, perms, dirPerms);
		} catch(Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("FileSystem.chmod_recursive", (System.nanoTime() - startTime));
		}
	}

	/**
	 * Matches chown and chownBlocking, binding path, user and group from their first three String
	 * parameters.
	 */
	@Before(value = "(args(path, user, group, ..) && ((execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.chown(java.lang.String, java.lang.String, java.lang.String, ..)) || execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.chownBlocking(java.lang.String, java.lang.String, java.lang.String, ..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path,user,group")
	public void beforeChown(String path, String user, String group, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {
		long startTime = System.nanoTime();
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, path, user, group);
		} catch(Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("FileSystem.chown", (System.nanoTime() - startTime));
		}
	}

	/**
	 * Covers copy, copyBlocking, copyRecursive and copyRecursiveBlocking; all four share the
	 * single statistic key "FileSystem.copy".
	 */
	@Before(value = "(args(from, to, ..) && ((execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.copy(java.lang.String, java.lang.String, ..)) || (execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.copyBlocking(java.lang.String, java.lang.String, ..)) || (execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.copyRecursive(java.lang.String, java.lang.String, ..)) || execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.copyRecursiveBlocking(java.lang.String, java.lang.String, ..))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "from,to")
	public void beforeCopy(String from, String to, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {
		long startTime = System.nanoTime();
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			// Both the source and the destination paths go to the check.
			AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, from, to);
		} catch(Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("FileSystem.copy", (System.nanoTime() - startTime));
		}
	}

	/**
	 * Because createFile(String, ..) also matches the two-String overload, a createFile(path,
	 * perms) call meets both this advice and beforeCreateFilePerms.
	 */
	@Before(value = "(args(path, ..) && ((execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.createFile(java.lang.String, ..)) || execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.createFileBlocking(java.lang.String, ..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path")
	public void beforeCreateFile(String path, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {
		long startTime = System.nanoTime();
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, path);
		} catch(Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = true;
			// The _01 and _02 suffixes keep the path-only and path-plus-permissions advices apart
			// in the statistics.
			TraceContextFactory.container.get().addAspectStatistic("FileSystem.create_01", (System.nanoTime() - startTime));
		}
	}

	/**
	 * Matches createFile and createFileBlocking whose first two parameters are Strings, binding
	 * the path and the permission string.
	 */
	@Before(value = "(args(path, perms, ..) && ((execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.createFile(java.lang.String, java.lang.String, ..)) || execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.createFileBlocking(java.lang.String, java.lang.String, ..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path,perms")
	public void beforeCreateFilePerms(String path, String perms, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {
		long startTime = System.nanoTime();
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, path, perms);
		} catch(Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("FileSystem.create_02", (System.nanoTime() - startTime));
		}
	}

	/**
	 * Covers delete, deleteBlocking, deleteRecursive and deleteRecursiveBlocking; only the leading
	 * path is bound and checked.
	 */
	@Before(value = "(args(path, ..) && ((execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.delete(java.lang.String, ..)) || (execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.deleteBlocking(java.lang.String, ..)) || (execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.deleteRecursive(java.lang.String, ..)) || execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.deleteRecursiveBlocking(java.lang.String, ..))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path")
	public void beforeDelete(String path, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {
		long startTime = System.nanoTime();
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, path);
		} catch(Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("FileSystem.delete", (System.nanoTime() - startTime));
		}
	}

	/**
	 * mkdir and mkdirs accept trailing parameters, but mkdirBlocking and mkdirsBlocking match only
	 * the exact single-String signature; a two-String Blocking call therefore reaches only
	 * beforeMkdirPerms.
	 */
	@Before(value = "(args(path, ..) && ((execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.mkdir(java.lang.String, ..)) || (execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.mkdirBlocking(java.lang.String)) || (execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.mkdirs(java.lang.String, ..)) || execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.mkdirsBlocking(java.lang.String))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path")
	public void beforeMkdir(String path, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {
		long startTime = System.nanoTime();
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, path);
		} catch(Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = true;
			// Shares the _01/_02 key scheme with the createFile advices to separate the two mkdir
			// pointcuts.
			TraceContextFactory.container.get().addAspectStatistic("FileSystem.mkdir_01", (System.nanoTime() - startTime));
		}
	}

	/**
	 * Matches the two-String forms of mkdir, mkdirs and their Blocking variants; mkdir and mkdirs
	 * also allow further trailing parameters.
	 */
	@Before(value = "(args(path, perms, ..) && ((execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.mkdir(java.lang.String, java.lang.String, ..)) || (execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.mkdirBlocking(java.lang.String, java.lang.String)) || (execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.mkdirs(java.lang.String, java.lang.String, ..)) || execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.mkdirsBlocking(java.lang.String, java.lang.String))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path,perms")
	public void beforeMkdirPerms(String path, String perms, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {
		long startTime = System.nanoTime();
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, path, perms);
		} catch(Exception e) {
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("FileSystem.mkdir_02", (System.nanoTime() - startTime));
		}
	}

	/**
	 * The pointcut restricts the second parameter to io.vertx.core.buffer.Buffer, although the
	 * advice receives it as Object.
	 */
	@Before(value = "(args(path, buffer, ..) && ((execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.writeFile(java.lang.String, io.vertx.core.buffer.Buffer, ..)) || execution(public io.vertx.core.file.FileSystem io.vertx.core.file.FileSystem+.writeFileBlocking(java.lang.String, io.vertx.core.buffer.Buffer, ..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "path,buffer")
	public void beforeWriteFile(String path, Object buffer, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {
		// Sink reporting and the path check both run inside this timed region, so the statistic
		// covers whichever branch runs.
		long startTime = System.nanoTime();
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;
			// A tainted buffer content is reported as a sink; otherwise only the path is checked.
			if(buffer != null) {
				// Reads the Buffer's field named buffer by reflection; that inner object is the
				// key used to look up the tracked string copy.
				Object byteBuf = ReflectUtils.getPrivateFieldValue(buffer, "buffer");
				// The copy found or created here decides the branch and, when it is input-based,
				// supplies both the propagation info and the text reported.
				StringBuilder currentStringBuilderCopy= TraceContextFactory.getFactory().getOrCreateGlobalStringBuilderCopy(byteBuf);
				if(StringUtils.isBasedOnInput(currentStringBuilderCopy)){
					// The invocation record is built from both join points and the current stack
					// trace, and serves as the origin passed to propagateSink.
					MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null,null, StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart), true);
					PropagationInfo propagationInfo= TraceContextFactory.container.get().getThreadStringBuilderTracker().getPropagationInfo(currentStringBuilderCopy);
					// The path argument is not checked on this branch; only the buffer content is
					// reported.
					new TaintSinkPropagation().propagateSink(changeOrigin, propagationInfo, currentStringBuilderCopy.toString());
				} else{
					AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, path);
				}
			} else {
				// A null buffer leaves only the path to examine.
				AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, path);
			}
		} catch(Exception e) {
			// As in the other advices, a failed check is logged and the write goes ahead.
			LoggerWrapper.error(e);
		}
		finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("FileSystem.writeFile", (System.nanoTime() - startTime));
		}
	}
	/**
	 * Returns the context's shouldTrace flag and ignores its arguments; the ten methods line up
	 * with the ten advices in declaration order by parameter list.
	 */
	public static final boolean cxAjc$if$1$bf63219c(String path, String perms) {
		return TraceContextFactory.container.get().shouldTrace;
	}
	/**
	 * Same flag read, for the three-String chmodRecursive advice.
	 */
	public static final boolean cxAjc$if$2$bf63219c(String path, String perms, String dirPerms) {
		return TraceContextFactory.container.get().shouldTrace;
	}
	/**
	 * Same flag read, for the chown advice.
	 */
	public static final boolean cxAjc$if$3$bf63219c(String path, String user, String group) {
		return TraceContextFactory.container.get().shouldTrace;
	}
	/**
	 * Same flag read, for the copy advice.
	 */
	public static final boolean cxAjc$if$4$bf63219c(String from, String to) {
		return TraceContextFactory.container.get().shouldTrace;
	}
	/**
	 * Same flag read, for the path-only createFile advice.
	 */
	public static final boolean cxAjc$if$5$bf63219c(String path) {
		return TraceContextFactory.container.get().shouldTrace;
	}
	public static final boolean cxAjc$if$6$bf63219c(String path, String perms) {
		return TraceContextFactory.container.get().shouldTrace;
	}
	public static final boolean cxAjc$if$7$bf63219c(String path) {
		return TraceContextFactory.container.get().shouldTrace;
	}
	public static final boolean cxAjc$if$8$bf63219c(String path) {
		return TraceContextFactory.container.get().shouldTrace;
	}
	public static final boolean cxAjc$if$9$bf63219c(String path, String perms) {
		return TraceContextFactory.container.get().shouldTrace;
	}
	/**
	 * The buffer parameter is Object here as in beforeWriteFile; only the flag is read.
	 */
	public static final boolean cxAjc$if$10$bf63219c(String path, Object buffer) {
		return TraceContextFactory.container.get().shouldTrace;
	}
	/**
	 * Gives the singleton to callers; when static initialisation failed it throws
	 * NoAspectBoundException carrying the stored cause, which is null if no throwable was
	 * recorded.
	 */
	public static VertxIOAspect aspectOf() {
		if (VertxIOAspect.cxAjc$perSingletonInstance == null) {
			throw new 
			NoAspectBoundException("com_renmetec_iast_agent_aspects_original_vertx_VertxIOAspect", VertxIOAspect.initFailureCause);
		}
		return VertxIOAspect.cxAjc$perSingletonInstance;
	}
	/**
	 * Reports true only when the singleton was built, so callers can test before calling aspectOf.
	 */
	public static boolean hasAspect() {
		if (VertxIOAspect.cxAjc$perSingletonInstance != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called once from the static initializer; if the constructor throws, the field is never
	 * assigned.
	 */
	private static void postClinit() {
		VertxIOAspect.cxAjc$perSingletonInstance = new VertxIOAspect();
	}

}
