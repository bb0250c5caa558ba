/*
 * Weaves into JAX-RS resource methods and Spring MVC handlers to mark request arguments as taint
 * sources before the handler runs, and to scan the returned object as an output sink afterwards.
 * Before advice runs when the thread's TraceContext has shouldTrace set or the context is
 * standalone. It scans the arguments, stores a request hash built from the class and method, and
 * registers the API call. The Spring doInvoke advice and the Spring mapping-annotation advice
 * divide the work through the context's restArgsAdded flag. After-returning advice clears
 * shouldTrace while it scans the return value, then restores it and resets standalone contexts.
 * Each advice logs its own exceptions and adds its elapsed nanoseconds to the context's aspect
 * statistics.
 */
package com.renmetec.iast.agent.aspects.original.servlets;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.StandaloneTraceContextUtil;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.context.TraceContextKind;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.propagation.model.taint.TaintInfo;
import com.renmetec.iast.agent.utils.ApiDiscoverySpringUtils;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.InputStringAction;
import com.renmetec.iast.agent.utils.ObjectScanner;
import com.renmetec.iast.agent.utils.ObjectUtils;
import com.renmetec.iast.agent.utils.ServerUtils;
import com.renmetec.iast.agent.utils.SinkStringAction;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.model.agent.TaintedRange;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.annotation.Pointcut;
import com.cx.repack.aspectj.lang.reflect.MethodSignature;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

@Aspect
public class RestAspect {

    /**
     * Matches executions of methods annotated with the JAX-RS POST, PUT, GET or DELETE
     * annotations; methods with other HTTP method annotations are not matched.
     */
    @Before("(execution(@(javax.ws.rs.POST) * *(..)) || " +
            "(execution(@(javax.ws.rs.PUT) * *(..)) || " +
            "(execution(@(javax.ws.rs.GET) * *(..)) || " +
            "execution(@(javax.ws.rs.DELETE) * *(..)))))")
    public void beforeRestJaxRs(final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        // Runs only when the thread's context is tracing or the factory's current context is
        // standalone; otherwise the advice returns without timing or recording statistics.
        if ((TraceContextFactory.container.get().shouldTrace || TraceContextFactory.getFactory().getContext().standAlone)){
            long startTime = System.nanoTime();
            try {
                // Returning here still runs the finally block, so the timing statistic is recorded
                // even when the agent config asks to return immediately.
                if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                    return;
                }
                AspectUtils.printJoinPointData(thisJoinPoint, null);

                StandaloneTraceContextUtil.handleNewSourceForStandalone(thisJoinPoint);
                //Consolidating source registry

                addInputs(thisJoinPoint, thisEnclosingJoinPointStaticPart);
                // The hash stored here is 31 times the hash of the enclosing class name plus the
                // hash of the full long signature string.
                storeRESTCallDetailsForRequestHash(thisEnclosingJoinPointStaticPart);
                TraceContextFactory.getFactory().registerApiCall(thisEnclosingJoinPointStaticPart.getSignature().toLongString());

            } catch (Exception e) {
                LoggerWrapper.error(e);
            } finally {
                TraceContextFactory.container.get().addAspectStatistic("Before_Rest_JAX_RS", System.nanoTime() - startTime);
            }
        }
    }

    /**
     * Spring's InvocableHandlerMethod.doInvoke wraps each controller call, so this covers handlers
     * whose method carries no mapping annotation for beforeRestSpring to match.
     */
    @Before("execution(Object org.springframework.web.method.support.InvocableHandlerMethod.doInvoke(..))")
    public void beforeSpringHandlerArgs(final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        // Unlike the other before advice, this one reads the context once and checks that
        // context's own standAlone flag, and it never consults returnImmediately.
        TraceContext ctx = TraceContextFactory.container.get();
        if ((ctx.shouldTrace || ctx.standAlone)){
            long startTime = System.nanoTime();
            try {
                // save inputs
                Object[] args = thisJoinPoint.getArgs();
                if (args != null && args.length > 0) {
                    // doInvoke takes its arguments as varargs, so the join point's first argument
                    // is the whole Object[] of resolved handler arguments.
                    Object[] values = (Object[]) args[0];

                    Object target = thisJoinPoint.getTarget();

                    // The target is the InvocableHandlerMethod; getBean and getMethod are called
                    // reflectively to obtain the controller object and the handler Method.
                    Object beanClass = ReflectUtils.invokeMethod(target.getClass(), "getBean", new Class[0], target);
                    final String targetClassName = beanClass.getClass().getName();

                    Method method = (Method) ReflectUtils.invokeMethod(target.getClass(), "getMethod", new Class[0], target);
                    final String targetMethodName = method.getName();

                    Annotation[] methodAnnotations = method.getAnnotations();
                    Annotation[] classAnnotations = beanClass.getClass().getAnnotations();

                    // This path takes over only when neither the handler method nor the controller
                    // class carries a Spring mapping annotation; otherwise the advice does nothing
                    // more.
                    if (noRestAnnotationsFound(methodAnnotations) && noRestAnnotationsFound(classAnnotations)) {
                        // Uses the bare method name rather than a full signature: for class "A"
                        // and method "m" the hash is 31*65+109 = 2124. A null name contributes 0,
                        // and int overflow wraps.
                        TraceContextFactory.getFactory().getContext().requestHashBasedOnClassAndMethod =
                                (targetClassName != null ? 31 * targetClassName.hashCode() : 0) +
                                        (targetMethodName != null ? targetMethodName.hashCode() : 0);

                        // With restArgsAdded set, beforeRestSpring and afterReturningRestSpring
                        // skip their work, and afterReturningSpringInvoke scans the return value
                        // instead.
                        ctx.restArgsAdded = true;

                        // Taints each whole argument object first; the per-argument string scan
                        // below then records the strings inside it.
                        addObjectAsSource(ctx, values, thisJoinPoint, thisEnclosingJoinPointStaticPart);
                        StandaloneTraceContextUtil.handleNewSourceForStandalone(thisJoinPoint);
                        //Consolidating source registry

                        if (values != null && values.length > 0) {
                            Object[] methodParameters = null;
                            // Method.getParameters exists only from Java 8, so it is called
                            // reflectively and only on such runtimes; otherwise every label stays
                            // "N/A".
                            if (!ServerUtils.isJavaVersionBelow8()) {
                                methodParameters = (Object[]) ReflectUtils.invokeMethod(method.getClass(), "getParameters", new Class[0], method);
                            }

                            // Names are used only when the parameter count equals the number of
                            // resolved arguments, so index i refers to the same argument in both
                            // arrays.
                            boolean hasParameters = methodParameters != null && methodParameters.length == values.length;

                            for (int i = 0; i < values.length; i++) {
                                String inputFieldName = "N/A";
                                if (hasParameters) {
                                    // isNamePresent is false when the class file kept no parameter
                                    // names, in which case getName would return a synthesized
                                    // arg0-style name; the "N/A" label is kept then.
                                    boolean isNamePresent = (Boolean) ReflectUtils.invokeMethod(methodParameters[i].getClass(), "isNamePresent", new Class[0], methodParameters[i]);

                                    if (isNamePresent) {
                                        inputFieldName = (String) ReflectUtils.invokeMethod(methodParameters[i].getClass(), "getName", new Class[0], methodParameters[i]);
                                    }
                                }

                                // Each argument gets its own action and scanner, labelled with
                                // that argument's name, so every string found inside it is
                                // recorded as an input under that label.
                                InputStringAction inputStringAction = new InputStringAction(thisJoinPoint, thisEnclosingJoinPointStaticPart, inputFieldName);
                                ObjectScanner objectScanner = new ObjectScanner(inputStringAction);
                                objectScanner.processStringsRecursively(values[i]);
                            }
                        }

                        //Register Spring API.
                        TraceContextFactory.getFactory().registerApiCall(ApiDiscoverySpringUtils.normalizeApiMethodSignature(method.toString()));
                    }
                }
            } catch (Exception e) {
                LoggerWrapper.error(e);
            } finally {
                TraceContextFactory.container.get().addAspectStatistic("Before_HTTP_ARGS_SPRING", System.nanoTime() - startTime);
            }
        }
    }

    /**
     * Matches methods that themselves carry one of the six Spring mapping annotations; a
     * class-level mapping alone does not make a method match.
     */
    @Before(
            "(execution(@(org.springframework.web.bind.annotation.PostMapping) * *(..)) || " +
                    "(execution(@(org.springframework.web.bind.annotation.GetMapping) * *(..)) || " +
                    "(execution(@(org.springframework.web.bind.annotation.PutMapping) * *(..)) || " +
                    "(execution(@(org.springframework.web.bind.annotation.DeleteMapping) * *(..)) || " +
                    "(execution(@(org.springframework.web.bind.annotation.PatchMapping) * *(..)) || " +
                    "execution(@(org.springframework.web.bind.annotation.RequestMapping) * *(..)))))))"
    )
    public void beforeRestSpring(final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        // Uses the same gate as the JAX-RS advice: the thread is tracing or the factory's current
        // context is standalone.
        if ((TraceContextFactory.container.get().shouldTrace || TraceContextFactory.getFactory().getContext().standAlone)){
            long startTime = System.nanoTime();
            try {
                if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                    return;
                }
                AspectUtils.printJoinPointData(thisJoinPoint, null);

                TraceContext context = TraceContextFactory.container.get();
                // Skipped once beforeSpringHandlerArgs has set restArgsAdded on this thread's
                // context.
                if (!context.restArgsAdded) {
                    // Unlike the JAX-RS path, whole argument objects are also tainted here before
                    // their strings are scanned.
                    addObjectAsSource(context, thisJoinPoint.getArgs(), thisJoinPoint, thisEnclosingJoinPointStaticPart);
                    StandaloneTraceContextUtil.handleNewSourceForStandalone(thisJoinPoint);
                    //Consolidating source registry

                    addInputs(thisJoinPoint, thisEnclosingJoinPointStaticPart);
                    storeRESTCallDetailsForRequestHash(thisEnclosingJoinPointStaticPart);
                    TraceContextFactory.getFactory().registerApiCall(thisEnclosingJoinPointStaticPart.getSignature().toLongString());

                }
            } catch (Exception e) {
                LoggerWrapper.error(e);
            } finally {
                TraceContextFactory.container.get().addAspectStatistic("Before_Rest_SPRING", System.nanoTime() - startTime);
            }
        }
    }

    /**
     * Spring REST mapping executions, matched only while the current thread is tracing.
     */
    @Pointcut(
            "((execution(@(org.springframework.web.bind.annotation.PostMapping) * *(..)) || " +
                    "(execution(@(org.springframework.web.bind.annotation.GetMapping) * *(..)) || " +
                    "(execution(@(org.springframework.web.bind.annotation.PutMapping) * *(..)) || " +
                    "(execution(@(org.springframework.web.bind.annotation.DeleteMapping) * *(..)) || " +
                    "(execution(@(org.springframework.web.bind.annotation.PatchMapping) * *(..)) || " +
                    "execution(@(org.springframework.web.bind.annotation.RequestMapping) * *(..))))))) && if())"
    )
    public static boolean restSpringReturnCondition() {
        // An if() pointcut needs a public static boolean method, and AspectJ calls it at each
        // matched join point, so the bound advice runs only while shouldTrace is true.
        return TraceContextFactory.container.get().shouldTrace;
    }

    @AfterReturning(
            pointcut = "restSpringReturnCondition()",
            returning = "returnObject"
    )
    public void afterReturningRestSpring(Object returnObject, final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // No standalone gate here: the if() pointcut alone decides, so this advice fires only
        // while shouldTrace is set.
        long startTime = System.nanoTime();
        try {
            // An early return still passes through finally, which sets shouldTrace back to true.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            TraceContext context = TraceContextFactory.container.get();
            if (!context.restArgsAdded){
                // Tracing is switched off while the return value is scanned, so the
                // shouldTrace-gated advice in this class does not react to the agent's own scan;
                // finally turns it back on.
                context.shouldTrace = false;
                processXssOutput(returnObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // When restArgsAdded is set, the reset is left to afterReturningSpringInvoke, which
            // fires when the enclosing doInvoke returns.
            TraceContext context = TraceContextFactory.container.get();
            if(!context.restArgsAdded){
                resetContextIfNeeded();
            }

            // Restored unconditionally, for standalone contexts as well, unlike in the JAX-RS
            // after advice.
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("After_Rest_SPRING", System.nanoTime() - startTime);
        }
    }

    /**
     * Spring handler invocations, matched only while the current thread is tracing.
     */
    @Pointcut("(execution(Object org.springframework.web.method.support.InvocableHandlerMethod.doInvoke(..)) && if())")
    public static boolean springInvokeReturnCondition() {
        // Gates afterReturningSpringInvoke on the same thread-local shouldTrace flag.
        return TraceContextFactory.container.get().shouldTrace;
    }

    @AfterReturning(
            pointcut = "springInvokeReturnCondition()",
            returning = "returnObject"
    )
    public void afterReturningSpringInvoke(Object returnObject, final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            TraceContext ctx = TraceContextFactory.container.get();
            // Cleared before the scan for the same reason as in afterReturningRestSpring.
            ctx.shouldTrace = false;
            // Output is scanned here only for handlers taken over by the doInvoke path; annotated
            // handlers have their return value scanned by afterReturningRestSpring.
            if (ctx.restArgsAdded) {
                processXssOutput(returnObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // The reset runs whatever restArgsAdded holds, and it affects only contexts whose kind
            // is STANDALONE.
            resetContextIfNeeded();

            TraceContextFactory.container.get().shouldTrace = true;
            // Both Spring after advices record under the same After_Rest_SPRING statistic key.
            TraceContextFactory.container.get().addAspectStatistic("After_Rest_SPRING", System.nanoTime() - startTime);
        }
    }

    /**
     * JAX-RS resource method executions, matched only while the current thread is tracing.
     */
    @Pointcut(
            "((execution(@(javax.ws.rs.POST) * *(..)) || " +
                    "(execution(@(javax.ws.rs.PUT) * *(..)) || " +
                    "(execution(@(javax.ws.rs.GET) * *(..)) || " +
                    "execution(@(javax.ws.rs.DELETE) * *(..))))) && if())"
    )
    public static boolean restJaxRsReturnCondition() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    @AfterReturning(
            pointcut = "restJaxRsReturnCondition()",
            returning = "returnObject"
    )
    public void afterReturningRestJaxRs(Object returnObject, final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try{
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            // Cleared before the sink scan so the agent's own scanning does not trigger the
            // shouldTrace-gated advice.
            TraceContextFactory.container.get().shouldTrace = false;

            processXssOutput(returnObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            resetContextIfNeeded();

            // In a standalone factory context, shouldTrace stays false after a JAX-RS call
            // returns; other contexts are switched back on.
            if (!TraceContextFactory.getFactory().getContext().standAlone) {
                TraceContextFactory.container.get().shouldTrace = true;
            }
            TraceContextFactory.container.get().addAspectStatistic("After_Rest_JAX_RS", System.nanoTime() - startTime);
        }
    }

    /**
     * Writes the request hash on the factory's current context; null names contribute 0. If any
     * call throws, the error is logged and the earlier hash is kept.
     */
    private void storeRESTCallDetailsForRequestHash(final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            final String className = thisEnclosingJoinPointStaticPart.getSourceLocation().getWithinType().getName();
            final String methodName = thisEnclosingJoinPointStaticPart.getSignature().toLongString();

            TraceContextFactory.getFactory().getContext().requestHashBasedOnClassAndMethod = (className!= null ? 31 * className.hashCode() : 0) +
                    (methodName!= null ? methodName.hashCode() : 0);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Scans args and adds as source objects that are not instances of HttpSession, HttpServletRequest or HttpServletResponse.
     */
    private void addInputs(final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            MethodSignature signature = (MethodSignature) thisJoinPoint.getSignature();
            final Method method = signature.getMethod();

            // Holds one annotation array per declared parameter, and its length bounds the loop
            // over the join point's arguments.
            final Annotation[][] parameters = method.getParameterAnnotations();

            for (int i = 0; i < parameters.length; i++) {
                try {
                    // Each argument has its own try, so an argument that fails is logged and the
                    // remaining ones are still scanned.
                    Object argument = thisJoinPoint.getArgs()[i];
                    if (argument == null) {
                        continue;
                    }
                    Set ifaces = ObjectUtils.getInterfaces(argument);
                    boolean toAdd = true;
                    for (Object iface : ifaces) {
                        String name = ((Class) iface).getName();
                        if (name.equals("javax.servlet.http.HttpSession") ||
                                name.equals("javax.servlet.http.HttpServletRequest") ||
                                name.equals("javax.servlet.http.HttpServletResponse")
                        ){
                            toAdd = false;
                            break;
                        }
                    }
                    // Standalone contexts scan servlet session, request and response objects too.
                    // In every context, an argument whose canonical class name contains
                    // "multipart", in any letter case, is skipped.
                    if ((toAdd || TraceContextFactory.getFactory().getContext().standAlone) && !argument.getClass().getCanonicalName().toLowerCase().contains("multipart")) {
                        String inputFieldName = "N/A";

                        // The annotation-plus-name label is built only on runtimes below Java 8;
                        // on newer runtimes the label stays "N/A".
                        if(ServerUtils.isJavaVersionBelow8()){
                            String[] params = ((MethodSignature)thisJoinPoint.getSignature()).getParameterNames();
                            String paramName = params[i];
                            Annotation[] annotationsParam = parameters[i];

                            inputFieldName = getInputFieldName(paramName, annotationsParam);
                        }

                        InputStringAction inputStringAction = new InputStringAction(thisJoinPoint, thisEnclosingJoinPointStaticPart, inputFieldName);

                        ObjectScanner objectScanner = new ObjectScanner(inputStringAction);
                        objectScanner.processStringsRecursively(argument);
                    }
                } catch (Exception e) {
                    LoggerWrapper.error("Error scanning object " + thisJoinPoint.getArgs()[i], e);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Joins each annotation's toString and the parameter name with single spaces, then trims; with
     * no annotations and the name "id" the result is "id". Any exception yields an empty string.
     */
    private String getInputFieldName(String paramName, Annotation[] annotationsParam) {
        try {

            StringBuilder sb = new StringBuilder();
            for (Annotation annon : annotationsParam) {
                sb.append(" ").append(annon.toString());
            }
            sb.append(" ").append(paramName);

            return sb.toString().trim();
        }catch (Exception e) {
            LoggerWrapper.error(e);
        }

        return "";
    }

    /**
     * Scans a non-null return value recursively and hands each string found to a SinkStringAction;
     * a null return is ignored and scan errors are logged.
     */
    private void processXssOutput(Object returnObject, final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        if (returnObject != null) {
            try {
                ObjectScanner objectScanner = new ObjectScanner(new SinkStringAction(thisJoinPoint, thisEnclosingJoinPointStaticPart));
                objectScanner.processStringsRecursively(returnObject);
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }
        }
    }

    /**
     * Returns true when no annotation is one of the six Spring mapping annotations, which includes
     * an empty array. Names are compared as strings, so no Spring type is referenced here.
     */
    private boolean noRestAnnotationsFound(final Annotation[] annotations) {
        boolean noRestAnnotationsFound = true;

        for (Annotation annotation : annotations) {
            String annotationName = annotation.annotationType().getName();

            if (annotationName.equals("org.springframework.web.bind.annotation.PostMapping") ||
                    annotationName.equals("org.springframework.web.bind.annotation.GetMapping") ||
                    annotationName.equals("org.springframework.web.bind.annotation.PutMapping") ||
                    annotationName.equals("org.springframework.web.bind.annotation.DeleteMapping") ||
                    annotationName.equals("org.springframework.web.bind.annotation.PatchMapping") ||
                    annotationName.equals("org.springframework.web.bind.annotation.RequestMapping")) {
                noRestAnnotationsFound = false;
                break;
            }
        }

        return noRestAnnotationsFound;
    }

    private void addObjectAsSource(TraceContext context, final Object[] args, final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        // Reads the signature's private parameterNames field reflectively; the field must be
        // non-null, since its length is read for every non-null argument.
        Object[] parameterNames = (Object[]) ReflectUtils.getPrivateFieldValue(thisEnclosingJoinPointStaticPart.getSignature(), "parameterNames");

        if (args != null && args.length > 0) {
            for (Object obj : args) {
                boolean toAdd = true;
                // A complex object is not tainted when its class is marked JsonIgnoreProperties or
                // declares a field marked JsonIgnore.
                if (obj != null && !isPrimitiveOrStringWrapper(obj)) {
                    toAdd = !isAnnotationExistedInFieldsAndSubfields(obj.getClass());
                }
                if (toAdd && obj != null) {
                    String taintSourceName = "";
                    // Every argument starts with the first entry of parameterNames as its source
                    // name, if that entry exists.
                    if (parameterNames.length > 0 && parameterNames[0] != null) {
                        taintSourceName = (String) parameterNames[0];
                    }
                    PropagationInfo propagationInfo;
                    // Integer 42 gives the value "42" and a Foo instance gives "Foo"; the value's
                    // length later sets the tainted range.
                    String objValue = (isPrimitiveOrStringWrapper(obj) ? String.valueOf(obj) : obj.getClass().getSimpleName());
                    propagationInfo = (PropagationInfo) context.getPropagatedObjects().get(obj);
                    MethodInvocationData changeOrigin;
                    // An object already tracked with taint keeps its earlier source name and
                    // current copy. The new invocation record also takes the input and original
                    // parameter values from the first history entry of its first tainted range.
                    if (propagationInfo != null && propagationInfo.getTaintInfo() != null) {
                        taintSourceName = propagationInfo.getTaintInfo().getTaintSourceName();
                        objValue = propagationInfo.getCurrentCopy().toString();
                        changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                                .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, objValue, null);
                        if (propagationInfo.getTaintInfo().getRanges().size() > 0 && ((TaintedRange) propagationInfo.getTaintInfo().getRanges().get(0)).taintHistory != null && ((TaintedRange) propagationInfo.getTaintInfo().getRanges().get(0)).getTaintHistory().size() > 0) {
                            changeOrigin.inParamsValue = ((MethodInvocationData) ((TaintedRange) propagationInfo.getTaintInfo().getRanges().get(0)).getTaintHistory().get(0)).getInParamsValue();
                            changeOrigin.origParamsValue = ((MethodInvocationData) ((TaintedRange) propagationInfo.getTaintInfo().getRanges().get(0)).getTaintHistory().get(0)).getOrigParamsValue();
                        }
                    } else {
                        changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
                                .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, objValue, null);
                    }

                    // A fresh PropagationInfo is built from the value, with one taint spanning its
                    // whole length (2 for "42"), and handed to the context for this object.
                    propagationInfo = context.getThreadStringBufferTracker().createPropagationInfo(objValue);
                    propagationInfo.setTaintInfo(new TaintInfo(objValue.length(), changeOrigin, taintSourceName));
                    context.updatePropagatedObjectsIfTainted(obj, propagationInfo);
                }
            }
        }
    }

    private boolean isPrimitiveOrStringWrapper(final Object obj) {
        // Any CharSequence also counts, so StringBuilder and similar types are treated as simple
        // values and tainted by their text.
        if (ObjectUtils.isPrimitiveOrPrimitiveWrapperOrString(obj.getClass()) || obj instanceof CharSequence) {
            return true;
        }
        return false;
    }

    /**
     * Checks only the class's own annotations and its declared fields; inherited fields and the
     * fields of nested objects are not inspected.
     */
    private boolean isAnnotationExistedInFieldsAndSubfields(final Class<?> clazz) {
        if (findAnnotation(clazz.getAnnotations(), "JsonIgnoreProperties")) {
            return true;
        } else {
            for (Field field : clazz.getDeclaredFields()) {
                if (findAnnotation(field.getAnnotations(), "JsonIgnore")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches by simple name only, so an annotation with that name from any package counts.
     */
    private boolean findAnnotation(Annotation[] annotations, String annotationName) {
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().getSimpleName().equals(annotationName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only a context whose kind is STANDALONE is reset; other contexts are left untouched.
     */
    private void resetContextIfNeeded(){
        if (TraceContextFactory.getFactory().getContext().kind == TraceContextKind.STANDALONE){
            TraceContextFactory.getFactory().resetContext();
        }
    }
}
