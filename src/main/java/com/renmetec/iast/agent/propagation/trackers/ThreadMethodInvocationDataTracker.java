/*
 * Builds and caches MethodInvocationData records that describe intercepted calls for one trace
 * context. createMethodInvocationData reads the AspectJ join point for the type, the method with
 * any REST annotation prefix, the file path, the line and the caller. It turns the arguments into
 * simple values through getTrackedArgs and attaches a stack trace, computing one when none is
 * given. Outside sinks and Writer types, string arguments are shortened to a configured maximum
 * that is loaded once into a static field shared by all instances. putAndGetMethodInvocationData
 * keeps one record per hash code.
 */
package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.dto.RequestEntryMetadata;
import com.renmetec.iast.agent.utils.ObjectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.repackaged.google.common.collect.ImmutableMap;
import com.renmetec.repackaged.google.common.collect.Iterables;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.reflect.MethodSignature;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Processing-agnostic logic class.
 */
public class ThreadMethodInvocationDataTracker {

    /**
     * Declaring type names ending with this suffix keep their string arguments at full length, as
     * sinks do.
     */
    private static final String WRITER = "Writer";

    /**
     * Frames whose class starts with this prefix count as application frames in
     * getRelevantStackTraceElement, whatever the package filter is.
     */
    private static final String ORG_APACHE_JSP = "org.apache.jsp";

    /**
     * Recorded in place of an exception argument whose getMessage() is null.
     */
    private static final String NO_EXCEPTION_MESSAGE = "No exception message.";
    private TraceContext traceContext;
    /**
     * -1 means the configured limit has not been read yet; cutLongInputString loads it on first
     * use.
     */
    private static int maxInputStringLength = -1;
    private static int prevI = -1;

    public ThreadMethodInvocationDataTracker(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    /**
     * Keyed by hashCode only, so records with equal hash codes share one entry and the first one
     * stored is kept.
     */
    private Map<Integer, MethodInvocationData> methodInvocations = new HashMap<>();

    /**
     * Maps annotation canonical names to method-name prefixes; getAnnotationPrefix matches by
     * substring, so javax.ws.rs.GET also matches the repackaged key.
     */
    private static Map<String,String> restAnnotations = ImmutableMap.<String, String>builder()
            //javax.ws.rs
            .put("com.renmetec.repackaged.javax.ws.rs.POST","@POST")
            .put("com.renmetec.repackaged.javax.ws.rs.PUT","@PUT")
            .put("com.renmetec.repackaged.javax.ws.rs.GET","@GET")
            .put("com.renmetec.repackaged.javax.ws.rs.DELETE","@DELETE")
            //Spring
            .put("org.springframework.web.bind.annotation.PostMapping","@PostMapping")
            .put("org.springframework.web.bind.annotation.GetMapping","@GetMapping")
            .put("org.springframework.web.bind.annotation.PutMapping","@PutMapping")
            .put("org.springframework.web.bind.annotation.DeleteMapping","@DeleteMapping")
            .put("org.springframework.web.bind.annotation.PatchMapping","@PatchMapping")
            .put("org.springframework.web.bind.annotation.RequestMapping","@RequestMapping")
            .build();




    /**
     * Returns the record already stored under the argument's hash code, or stores and returns the
     * argument itself, so callers should keep using the returned instance.
     */
    public MethodInvocationData putAndGetMethodInvocationData(MethodInvocationData methodInvocationData) {
        int key = methodInvocationData.hashCode();
        MethodInvocationData result = methodInvocations.get(key);
        if(result == null) {
          methodInvocations.put(key, methodInvocationData);
          result = methodInvocationData;
        }

        return result;
    }


    /**
     * Lookup only; returns null when nothing with that hash code was stored.
     */
    public MethodInvocationData getMethodInvocationData(MethodInvocationData methodInvocationData) {
        return methodInvocations.get(methodInvocationData.hashCode());
    }


    public MethodInvocationData createMethodInvocationData(JoinPoint joinPoint,
                                                           JoinPoint.StaticPart thisJoinPointStaticPart,
                                                           String sourceObject,
                                                           String returnObject) {
        // Always computes the stack from the static part and builds a non-sink record.
        return createMethodInvocationData(joinPoint,thisJoinPointStaticPart,sourceObject,returnObject,StackUtil.getStackTrace(thisJoinPointStaticPart),false);
    }

    public MethodInvocationData createMethodInvocationData(JoinPoint joinPoint,
                                                           JoinPoint.StaticPart thisJoinPointStaticPart,
                                                           String sourceObject,
                                                           String returnObject,
                                                           StackTraceElement[] stack) {
        stack = stack == null ? StackUtil.getStackTrace(thisJoinPointStaticPart) : stack;
        return createMethodInvocationData(joinPoint,thisJoinPointStaticPart,sourceObject,returnObject,stack,false);
    }

    // for sinks
    public MethodInvocationData createMethodInvocationData(JoinPoint joinPoint,
                                                           JoinPoint.StaticPart thisJoinPointStaticPart,
                                                           String sourceObject,
                                                           String returnObject,
                                                           StackTraceElement[] stackTrace,
                                                           boolean applicationMetadataRequired) {
        // Fills a new record field by field; the boolean selects sink handling, which keeps string
        // arguments uncut and adds the request entry's class and method. An exception is logged
        // and the partly filled record is still returned, with later fields left at their
        // defaults.
        MethodInvocationData methodInvocationData = new MethodInvocationData();
        try {
            methodInvocationData.typeName = joinPoint.getSignature().getDeclaringTypeName();
            // Example: a method getUser annotated with GetMapping is named "@GetMapping:getUser";
            // without a listed annotation the prefix is empty.
            methodInvocationData.methodName = getAnnotationPrefix(joinPoint) + joinPoint.getSignature().getName();
            methodInvocationData.fileName = calculateFileName(joinPoint);
            methodInvocationData.setFileLineNumber(joinPoint.getSourceLocation().getLine());
            methodInvocationData.callerTypeName = joinPoint.getSourceLocation().getWithinType().getName();
            methodInvocationData.callerMethodName = thisJoinPointStaticPart.getSignature().getName();
            // inParamsValue and origParamsValue refer to the same list object.
            List<Object> trackedArgs = getTrackedArgs(joinPoint, applicationMetadataRequired);
            methodInvocationData.inParamsValue = trackedArgs;
            methodInvocationData.origParamsValue = trackedArgs;
            methodInvocationData.returnValue = returnObject == null ? null : returnObject;
            if(applicationMetadataRequired) {
                methodInvocationData.inThisValue = sourceObject == null ? null : new String(sourceObject);

                // If this metadata is null, the next line throws and the record returns without
                // caller fields or stack trace.
                RequestEntryMetadata requestEntryMetadata = traceContext.getRequestEntryMetadata();
                methodInvocationData.projectCallerTypeName = requestEntryMetadata.getFullClassName();
                methodInvocationData.projectCallerMethodName = requestEntryMetadata.getLowestRequestEntryMethodName();
            }
            else {
                methodInvocationData.inThisValue = sourceObject == null ? null : new String(sourceObject);
            }

            // update propagators counter
            traceContext.updatePropagatorsCount();
            // Covers callers of this overload that pass null; the two shorter overloads already
            // supply a stack.
            if(stackTrace == null) {
                stackTrace = StackUtil.getStackTrace(thisJoinPointStaticPart);
            }
            methodInvocationData.stackTraceElements = stackTrace;
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return methodInvocationData;
    }



    /**
     * Joins the caller type's package, written as a path, with the source file name. Example: type
     * a.b.Page and file Page.java give a/b/Page.java. A type without a package gives just the file
     * name, because lastIndexOf returns -1.
     */
    private static String calculateFileName(JoinPoint joinPoint) {
        String callerPackageName = joinPoint.getSourceLocation().getWithinType().getName();
        callerPackageName = callerPackageName.substring(0, callerPackageName.lastIndexOf('.') + 1);
        return callerPackageName.replace('.', '/') + joinPoint.getSourceLocation().getFileName();
    }


    private static String getAnnotationPrefix(JoinPoint joinPoint) {
        String annotationPrefix = "";
        // Only method signatures expose a reflected Method; other join points get no prefix.
        if (!(joinPoint.getSignature() instanceof MethodSignature)) {
            return annotationPrefix;
        }

        try {
            Annotation[] annotations = ((MethodSignature) joinPoint.getSignature()).getMethod().getAnnotations();
            for(Annotation ant: annotations) {
                String cName = ant.annotationType().getCanonicalName();
                for(String key: restAnnotations.keySet()) {
                    // The first annotation, in declaration order, whose canonical name is a
                    // substring of some key decides the prefix.
                    if(key.contains(cName)) {
                        return restAnnotations.get(key)+":";
                    }
                }
            }
        }catch (NoClassDefFoundError e) {
            LoggerWrapper.warn("getAnnotationPrefix couldn't load type (probably one of the method arguments)", e);
        }

        return annotationPrefix;
    }


    /**
     * Returns the lowest request entry package, or a fixed package prefix when the metadata or its
     * package is null.
     */
    private String searchForPackageName(RequestEntryMetadata requestEntryMetadata) {
        String appPackageFilter;
        if (requestEntryMetadata == null || requestEntryMetadata.getLowestRequestEntryPackage()  == null) {
            appPackageFilter = "org.owasp.benchmark.testcode."; // backup
        } else {


            appPackageFilter = requestEntryMetadata.getLowestRequestEntryPackage();
        }
        return appPackageFilter;
    }


    /**
     * Flattens the join point arguments into simple values. Null top-level arguments are skipped.
     * Strings are copied and, unless this is a sink or a Writer type, cut to the configured
     * maximum. Example for a non-sink call: ("abc", null, [1, new Object(), null]) yields ["abc",
     * 1, null].
     */
    private static List<Object> getTrackedArgs(JoinPoint joinPoint, boolean isSink) {
        Object[] args = joinPoint.getArgs();
        List<Object> trackedArgsList = new ArrayList<>();
        for (Object arg : args) {
            if(arg == null) {
                continue;
            }

            if (ObjectUtils.isPrimitiveOrPrimitiveWrapperOrString(arg.getClass())) {
                if (arg instanceof String) {
                    if (isSink || joinPoint.getSignature().getDeclaringTypeName().endsWith(WRITER)) {
                        trackedArgsList.add(new String((String) arg));
                    } else {
                        trackedArgsList.add(cutLongInputString(new String((String) arg)));
                    }
                } else {
                    trackedArgsList.add(arg);
                }
            } else if (arg instanceof Object[] || arg instanceof Iterable) {
                Object[] objectArray;
                if (arg instanceof Object[]) {
                    objectArray = (Object[]) arg;
                } else {
                    objectArray = Iterables.toArray((Iterable)arg, Object.class);
                }

                for (Object innerArg : objectArray) {
                    if (innerArg == null || ObjectUtils.isPrimitiveOrPrimitiveWrapperOrString(innerArg.getClass())) {
                        if (innerArg instanceof String && !(isSink || joinPoint.getSignature().getDeclaringTypeName().endsWith(WRITER))) {
                            trackedArgsList.add(cutLongInputString(new String((String) innerArg)));
                        } else {
                            trackedArgsList.add(innerArg);
                        }
                    }
                }
            } else if((arg.getClass().isArray()) &&  !(arg instanceof byte[]))
            {
                //we don't currently track byte[] and it's not communication by API as object[]
                trackedArgsList.add(arg);
            }
               else if (arg instanceof Exception) {
                // Exceptions are recorded as their message and cut under the same rule as strings;
                // other object arguments are not recorded.
                String exceptionMessage = ((Exception) arg).getMessage();
                if (exceptionMessage == null) {
                    trackedArgsList.add( new String(NO_EXCEPTION_MESSAGE));
                } else {
                    if (isSink || joinPoint.getSignature().getDeclaringTypeName().endsWith(WRITER)) {
                        trackedArgsList.add(new String(exceptionMessage));
                    } else {
                        trackedArgsList.add(cutLongInputString(new String(exceptionMessage)));
                    }
                }
            }
        }

        return trackedArgsList;
    }


    /**
     * Returns the first frame in array order whose class starts with the JSP prefix or
     * appPackageFilter, whose class and method names contain no '$', and whose method name has no
     * "_around"; returns null when none qualifies.
     */
    private static StackTraceElement getRelevantStackTraceElement(StackTraceElement[] stackTraceElements, String appPackageFilter) {
        for (StackTraceElement stackTraceElement : stackTraceElements) {
            String currentClassName =  stackTraceElement.getClassName();
            String currentMethodName =  stackTraceElement.getMethodName();
            if ((currentClassName.startsWith(ORG_APACHE_JSP)
                    || currentClassName.startsWith(appPackageFilter)))
            {

                if(!currentClassName.contains("$") && !currentMethodName.contains("$")
                        && ! currentMethodName.contains("_around")) {
                    return stackTraceElement;
                }
            }
        }
        return null;
    }


    /**
     * Truncates input to the configured maximum, and null passes through; with a limit of 5,
     * "abcdefgh" becomes "abcde".
     */
    public static String cutLongInputString(String input) {
        if (maxInputStringLength== -1) {
            maxInputStringLength = ConfigurationSetup.getConfig().getAgentConfig().getMaxStoredStringLength();
        }

        if (input != null && input.length() > maxInputStringLength) {
            input = input.substring(0, maxInputStringLength);
        }

        return input;
    }

}
