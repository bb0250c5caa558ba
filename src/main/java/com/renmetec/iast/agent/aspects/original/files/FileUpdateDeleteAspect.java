/*
 * Reports a sink when the application deletes a File, or schedules it for deletion, and the file's
 * path is based on input. The after advice runs whether delete or deleteOnExit returned or threw,
 * and it skips calls made from code in the org.apache and org.glassfish packages. It passes the
 * file's path to a helper that builds the invocation record with a captured stack trace and hands
 * it to a new TaintSinkPropagation.
 */
package com.renmetec.iast.agent.aspects.original.files;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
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

import java.io.File;

/**
 * Reports deletion of a file whose path is derived from input as a sink.
 */
@Aspect
public class FileUpdateDeleteAspect {
	private static Throwable cxAjc$initFailureCause;
	public static FileUpdateDeleteAspect cxAjc$perSingletonInstance;

	static {
		try {
			cxAjc$postClinit();
		} catch (Throwable e) {
			cxAjc$initFailureCause = e;
		}
	}

	/**
	 * target(f) binds the File the method was called on, so any File subclass is covered.
	 */
	@After(value = "(target(f) && ((call(* java.io.File+.delete()) || call(* java.io.File+.deleteOnExit())) && (!within(org.apache..*) && (!within(org.glassfish..*) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))))", argNames = "f")
	public void afterDeleteOrDeleteOnExit(File f,
			JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart enclosingJoinPointStaticPart) {
		long startTime = System.nanoTime();

		try {
			boolean initialized = ConfigurationSetup.getConfig().getAgentConfig().returnImmediately;
			if (initialized) {
				return;
			}

			AspectUtils.printJoinPointData(thisJoinPoint, null);
			// Cleared so that advice guarded by shouldTrace() does not fire on the agent's own
			// work here; the finally block restores it and records the elapsed time under one
			// statistic name for both methods.
			TraceContextFactory.container.get().shouldTrace = false;

			// getPath returns the path as the File was built, not resolved to an absolute path, so
			// that text is what is checked for input.
			onFileDeleteAspect(f.getPath(), thisJoinPoint, enclosingJoinPointStaticPart);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;

			TraceContext container = TraceContextFactory.container.get();
			container.addAspectStatistic("FileUpdateDelete_delete_01_deleteOnExit_01",
					System.nanoTime() - startTime);
		}
	}
	
	private void onFileDeleteAspect(String value, JoinPoint thisJoinPoint, JoinPoint.StaticPart enclosingJoinPointStaticPart) {
		try {
			// Paths not based on input are dropped without creating an invocation record.
			if (StringUtils.isBasedOnInput(value)) {
				MethodInvocationData ctorMethodInvocationData = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
						thisJoinPoint, enclosingJoinPointStaticPart, null, null, StackUtil.getStackTrace(enclosingJoinPointStaticPart), true);
				TaintSinkPropagation taintSinkPropogation = new TaintSinkPropagation();
				// The sink is checked against the path, as a single-element array.
				taintSinkPropogation.propagateSink(ctorMethodInvocationData, new String[]{value});
			}
		} catch (Exception e) {
			// Errors here are logged and not rethrown, so the caller's own catch never sees them.
			LoggerWrapper.error(e);
		}
	}	

	public static final boolean cxAjc$if$1$bf63219c(File f) {
		return TraceContextFactory.container.get().shouldTrace;
	}

	public static FileUpdateDeleteAspect aspectOf() {
		if (cxAjc$perSingletonInstance == null) {
			throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_files_FileUpdateDeleteAspect",
					cxAjc$initFailureCause);
		}
		return cxAjc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		if (cxAjc$perSingletonInstance != null) {
			return true;
		}
		return false;
	}

	private static void cxAjc$postClinit() {
		cxAjc$perSingletonInstance = new FileUpdateDeleteAspect();
	}

}
