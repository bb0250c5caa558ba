/*
 * After-returning advice on outbound HTTP client calls treats the data a remote service sent back
 * as application input. The calls covered are Spring RestTemplate, Apache HttpClient
 * EntityUtils.toString, Jersey 1 and 2, and Apache CXF WebClient. Each advice returns at once when
 * returnImmediately is configured, logs the join point, and clears the thread's shouldTrace flag
 * while it works. It then hands the response to the tracking code: most advice scans the returned
 * object's strings with an InputStringAction tagged by a label, while the EntityUtils advice
 * registers the returned string as a source directly. In finally, every advice sets the flag to
 * true and records the elapsed time under its own statistic name.
 */
package com.renmetec.iast.agent.aspects.original.client;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.InputStringAction;
import com.renmetec.iast.agent.utils.ObjectScanner;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

@Aspect
public class RestClientAspect
{

    /**
     * getForObject and postForObject return the converted response body itself, so that object is
     * scanned as is.
     */
    @AfterReturning(pointcut = "((call(public Object org.springframework.web.client.RestTemplate.getForObject(..)) || call(public Object org.springframework.web.client.RestTemplate.postForObject(..))) && shouldTraceCondition1())", returning = "returnObject", argNames = "returnObject")
    public void afterSpringRestForObject(Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // With the flag false, the shouldTraceCondition pointcuts stop other advice from
            // firing on calls made during the scan.
            TraceContextFactory.container.get().shouldTrace = false;
            // The label is passed to InputStringAction together with the call's join point and the
            // enclosing static part.
            ObjectScanner objectScanner = new ObjectScanner(new InputStringAction(thisJoinPoint, thisEnclosingJoinPointStaticPart,"@RestSpringObjectResponse"));
            objectScanner.processStringsRecursively(returnObject);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            // This runs even after the returnImmediately return, and it always leaves the flag
            // true, whatever it was before.
            TraceContextFactory.container.get().shouldTrace=true;
            TraceContextFactory.container.get().addAspectStatistic("SpringRest_ForObject_01",System.nanoTime() - startTime);

        }
    }

    /**
     * getForEntity, postForEntity and exchange return a ResponseEntity wrapper, which is unwrapped
     * below.
     */
    @AfterReturning(pointcut = "((call(public org.springframework.http.ResponseEntity org.springframework.web.client.RestTemplate.getForEntity(..)) || (call(public org.springframework.http.ResponseEntity org.springframework.web.client.RestTemplate.postForEntity(..)) || call(public org.springframework.http.ResponseEntity org.springframework.web.client.RestTemplate.exchange(..)))) && shouldTraceCondition2())", returning = "returnObject", argNames = "returnObject")
    public void afterSpringRestForEntity(Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // getBody is called reflectively through the class named as a string, and only the
            // body it returns is scanned, not the headers or status.
            Object obj = ReflectUtils.invokeMethod("org.springframework.http.ResponseEntity","getBody",new Class<?>[0],returnObject);
            ObjectScanner objectScanner = new ObjectScanner(new InputStringAction(thisJoinPoint, thisEnclosingJoinPointStaticPart,"@RestSpringEntityResponse"));
            objectScanner.processStringsRecursively(obj);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace=true;
            TraceContextFactory.container.get().addAspectStatistic("SpringRest_ForEntity_01",System.nanoTime() - startTime);
        }
    }

    /**
     * EntityUtils.toString gives the raw response text as one String, so it is registered as a
     * source directly instead of being scanned.
     */
    @AfterReturning(pointcut = "(call(public static java.lang.String org.apache.http.util.EntityUtils.toString(..)) && shouldTraceCondition3())", returning = "returnObject", argNames = "returnObject")
    public void afterApacheEntityUtilsToString(String returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            // A string already in the thread's propagatedObjects is left as it is, so the same
            // response text is not registered twice.
            if (!TraceContextFactory.container.get().propagatedObjects.containsKey(returnObject)) {
                // No source object or name is given, and the stack array is null, so the stack
                // is captured from the join point.
                final StackTraceElement[] stack = null;
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().getThreadMethodInvocationDataTracker().
                        createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject, stack);
                // The string is recorded as a new source, linked to the invocation data just
                // built, and it has no source object.
                TraceContextFactory.container.get().threadStringTracker.addSource(changeOrigin,returnObject,null,stack,thisEnclosingJoinPointStaticPart);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace=true;
            TraceContextFactory.container.get().addAspectStatistic("ApacheRest_EntityUtils.toString_01",System.nanoTime() - startTime);
        }
    }

    /**
     * Jersey 1 WebResource.Builder get and post return the already converted entity, which is
     * scanned with its own label.
     */
    @AfterReturning(pointcut = "((call(public Object com.sun.jersey.api.client.WebResource.Builder.get(..)) || call(public Object com.sun.jersey.api.client.WebResource.Builder.post(..))) && shouldTraceCondition4())", returning = "returnObject", argNames = "returnObject")
    public void afterJersey1BuilderResponse(Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            TraceContextFactory.container.get().shouldTrace = false;
            ObjectScanner objectScanner = new ObjectScanner(new InputStringAction(thisJoinPoint, thisEnclosingJoinPointStaticPart,"@RestJersey1BuilderResponse"));
            objectScanner.processStringsRecursively(returnObject);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace=true;
            TraceContextFactory.container.get().addAspectStatistic("Jersy1Rest_01",System.nanoTime() - startTime);
        }
    }

    /**
     * This covers JAX-RS Response.readEntity and get on any SyncInvoker subtype. Both return the
     * converted entity, so Jersey 2 and other JAX-RS clients reach the same scan.
     */
    @AfterReturning(pointcut = "((call(public abstract Object javax.ws.rs.core.Response.readEntity(..)) || call(public Object javax.ws.rs.client.SyncInvoker+.get(..))) && shouldTraceCondition5())", returning = "returnObject", argNames = "returnObject")
    public void afterJersey2EntityResponse(Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            ObjectScanner objectScanner = new ObjectScanner(new InputStringAction(thisJoinPoint, thisEnclosingJoinPointStaticPart,"@RestJersey2EntityResponse"));
            objectScanner.processStringsRecursively(returnObject);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace=true;
            TraceContextFactory.container.get().addAspectStatistic("Jersy2Rest_01",System.nanoTime() - startTime);
        }
    }

    /**
     * CXF WebClient get and post are matched only when declared as returning Object.
     */
    @AfterReturning(pointcut = "((call(public Object org.apache.cxf.jaxrs.client.WebClient.get(..)) || call(public Object org.apache.cxf.jaxrs.client.WebClient.post(..))) && shouldTraceCondition6())", returning = "returnObject", argNames = "returnObject")
    public void afterApacheCxfWebClientResponse(Object returnObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            TraceContextFactory.container.get().shouldTrace = false;
            ObjectScanner objectScanner = new ObjectScanner(new InputStringAction(thisJoinPoint, thisEnclosingJoinPointStaticPart,"@RestApacheCXFResponse"));
            objectScanner.processStringsRecursively(returnObject);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }finally {
            TraceContextFactory.container.get().shouldTrace=true;
            TraceContextFactory.container.get().addAspectStatistic("ApacheCXFRest_WebClient_01",System.nanoTime() - startTime);
        }
    }

    /**
     * Each advice has its own if() pointcut, but all six read the same thread-local shouldTrace
     * flag. Clearing it in one advice therefore blocks the others on that thread.
     */
    @Pointcut("if()")
    public static final boolean shouldTraceCondition1() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    @Pointcut("if()")
    public static final boolean shouldTraceCondition2() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    @Pointcut("if()")
    public static final boolean shouldTraceCondition3() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    @Pointcut("if()")
    public static final boolean shouldTraceCondition4() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    @Pointcut("if()")
    public static final boolean shouldTraceCondition5() {
        return TraceContextFactory.container.get().shouldTrace;
    }

    @Pointcut("if()")
    public static final boolean shouldTraceCondition6() {
        return TraceContextFactory.container.get().shouldTrace;
    }
}
