/*
 * Flags multipart uploads that have no file size limit. After HttpServletRequest.getPart returns,
 * the advice looks through the annotations on the class of the object making the call. For an
 * annotation named MultipartConfig it reads maxFileSize by reflection, and a value of -1, the
 * servlet default for no limit, leads to a sink report built from an empty value. The advice is
 * skipped when the agent config sets returnImmediately, and its running time is recorded in the
 * finally block.
 */
package com.renmetec.iast.agent.aspects.original.files;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

@Aspect
public class FileUploadAspect {
	private static Throwable cxAjc$initFailureCause;
	public static FileUploadAspect cxAjc$perSingletonInstance;

	static {
		try {
			cxAjc$postClinit();
		} catch (Throwable e) {
			cxAjc$initFailureCause = e;
		}
	}

	
	@AfterReturning(pointcut = "(call(public * javax.servlet.http.HttpServletRequest.getPart(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())", returning = "obj", argNames = "obj")
	public void afterReturningGetPart(Object obj,
			JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart enclosingJoinPointStaticPart) {
		long startTime = System.nanoTime();

		try {
			boolean initialized = ConfigurationSetup.getConfig().getAgentConfig().returnImmediately;
			if (initialized) {
				return;
			}
			
			AspectUtils.printJoinPointData(thisJoinPoint, obj);
			
			// getThis is the calling object, so the annotation is found only when getPart is
			// called from within the annotated servlet itself; with no calling object, as in a
			// static method, the call fails and the error is logged.
			Annotation[] annotationsArray = thisJoinPoint.getThis().getClass().getAnnotations();
			
			for (int i = 0; i < annotationsArray.length; i++) {
				Annotation annotation = annotationsArray[i];
				// Matching the simple name rather than a type keeps this code free of a
				// compile-time link to the servlet annotation class.
				if (annotation.annotationType().getSimpleName().equals("MultipartConfig")) {
					Method maxFileSizeMethod = ReflectUtils.getMethod(annotation.annotationType(), "maxFileSize");
					// With a maxFileSize of 1048576 nothing is reported; only -1 triggers the
					// sink.
					Long maxFileSize = (Long)maxFileSizeMethod.invoke(annotation);
					if(maxFileSize == -1)
						onMultipartAspect(thisJoinPoint, enclosingJoinPointStaticPart);
				}
			}
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;

			TraceContext container = TraceContextFactory.container.get();
			container.addAspectStatistic("UnrestrictedFileSizeUpload",
					System.nanoTime() - startTime);
		}	
	}
	
	private void onMultipartAspect(JoinPoint thisJoinPoint, JoinPoint.StaticPart enclosingJoinPointStaticPart) {
		try 
		{
			MethodInvocationData ctorMethodInvocationData = TraceContextFactory.container.get().threadMethodInvocationDataTracker
				.createMethodInvocationData(thisJoinPoint, enclosingJoinPointStaticPart,null, null, null, true);
				StringBuilder sbValue = new StringBuilder();
				TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
				// An empty StringBuilder is passed as the value, so the report rests on the
				// invocation record rather than on tainted text.
				taintSinkPropagation.propagateSink(sbValue, ctorMethodInvocationData, false, true);

			} catch (Exception e) {
				LoggerWrapper.error(e);
			}
	}	
	
	public static final boolean cxAjc$if$1$bf63219c() {
		return TraceContextFactory.container.get().shouldTrace;
	}

	public static FileUploadAspect aspectOf() {
		if (cxAjc$perSingletonInstance == null) {
			throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_files_FileUploadAspect",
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
		cxAjc$perSingletonInstance = new FileUploadAspect();
	}

}
