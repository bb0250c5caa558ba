/*
 * Instruments servlet request reads with AspectJ after-returning advice so that strings handed to
 * the application from parameters, headers, the query string and cookies are registered as taint
 * sources in the calling thread's trace context. Every advice follows the same frame: return early
 * when the agent config sets returnImmediately, log the join point, clear the thread's shouldTrace
 * flag so calls made inside the advice are not advised again, register each non-empty value
 * through createMethodInvocationData and then addSource on the thread string tracker, and finally
 * set shouldTrace back to true and record elapsed nanoseconds under a per-advice statistic key.
 * Origin and Referer header reads are sent to sink propagation instead. getParameter values whose
 * names look like user or password fields are also stored in the thread's credential holder.
 * Exceptions are logged and swallowed, so tracking failures are not passed to the application.
 */
package com.renmetec.iast.agent.aspects.original.servlets;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.HttpUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.renmetec.iast.agent.context.TraceContextFactory.container;
import static com.renmetec.iast.common.utils.ReflectUtils.invokeMethod;

@Aspect
public class HttpRequestAspect {

    /**
     * Header names are lowercased before they are compared with these two constants, so "Referer"
     * or "ORIGIN" also match.
     */
    private static final String REFERER = "referer";
    private static final String ORIGIN = "origin";

    // Advice is skipped while tracing is switched off for the current thread
    @Pointcut("if()")
    public static boolean shouldTrace() {
        // container.get() returns the calling thread's own context, so this flag only gates advice
        // on that thread; each advice below sets it false on entry and back to true in its finally
        // block.
        return container.get().shouldTrace;
    }

    /**
     * The cflowbelow exclusion means only the outermost getParameter call is advised: a wrapper
     * request that delegates to an inner getParameter produces one source, not two.
     */
    @SuppressWarnings("all")
    @AfterReturning(
            pointcut = "(call(public java.lang.String javax.servlet.ServletRequest.getParameter(java.lang.String)) " +
                    "&& (args(name) && (!cflowbelow(call(public java.lang.String javax.servlet.ServletRequest.getParameter(java.lang.String))) && shouldTrace())))",
            returning = "returnObject", argNames = "name,returnObject")
    public void adviceGetParameter(String name, String returnObject, JoinPoint thisJoinPoint,
                                   JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            // The return sits inside the try, so the finally block still runs, setting shouldTrace
            // to true and recording a timing even when nothing is tracked.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            // Cleared before any tracking work so that calls made from here, such as the tracker
            // and logging calls, do not re-enter the advice on this thread.
            container.get().shouldTrace = false;

            // Null or empty values are not tracked and skip the credential check; unlike the
            // header and query string advice, there is no propagatedObjects check here.
            if (returnObject == null || returnObject.isEmpty()) {
                return;
            }
            // Set only once a non-empty parameter value was returned.
            container.get().setCanReadBody(true);

            MethodInvocationData changeOrigin;
            StackTraceElement[] stack = null;

            TraceContext context = container.get();
            // Passing a null stack leaves capture to the tracker; the same null is passed on to
            // addSource.
            changeOrigin = container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject, stack);

            // The parameter name is stored with the source. handleUserPwdVulnerability then runs
            // only after tracking succeeds, because an exception from addSource jumps to the
            // catch.
            context.getThreadStringTracker().addSource(changeOrigin, returnObject, name, stack, thisEnclosingJoinPointStaticPart);

            //Vulnerability
            handleUserPwdVulnerability(name, returnObject);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            container.get().shouldTrace = true;
            // Each advice records its elapsed time under its own key, so timings for the two
            // getHeader advices stay separate.
            container.get().addAspectStatistic("HttpRequest_getParameter_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Same frame as the getParameter advice, but each array element becomes its own source and no
     * credential check is done.
     */
    @SuppressWarnings("all")
    @AfterReturning(
            pointcut = "(call(public java.lang.String[] javax.servlet.ServletRequest.getParameterValues(java.lang.String)) " +
                    "&& (args(name) && (!cflowbelow(call(public java.lang.String[] javax.servlet.ServletRequest.getParameterValues(java.lang.String))) && shouldTrace())))",
            returning = "returnObject", argNames = "name,returnObject")
    public void adviceGetParameterValues(String name, String[] returnObject, JoinPoint thisJoinPoint,
                                         JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            container.get().shouldTrace = false;
            // Unlike getParameter, the body-read flag is set before the null check, so even a null
            // result marks the body as readable.
            container.get().setCanReadBody(true);

            if (returnObject == null) {
                return;
            }

            MethodInvocationData changeOrigin;

            TraceContext context = container.get();
            StackTraceElement[] stack = null;

            // Null and empty elements are filtered out first; for example ["a", "", null, "b"]
            // yields sources for "a" and "b" only.
            ArrayList<String> copyOfRetObj = new ArrayList<>();
            for (String value : returnObject) {
                if (value != null && !value.isEmpty()) {
                    copyOfRetObj.add(value);
                }
            }

            // Each element gets its own MethodInvocationData whose return value is that single
            // string, and its own try, so a failure on one value does not stop the remaining
            // values.
            for (String source : copyOfRetObj) {
                //Need to per every change of origin to pass new value and not array.
                try {
                    changeOrigin = container.get().threadMethodInvocationDataTracker
                            .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, source, stack);
                    context.getThreadStringTracker().addSource(changeOrigin, source, name, stack, thisEnclosingJoinPointStaticPart);
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            container.get().shouldTrace = true;
            container.get().addAspectStatistic("HttpRequest_getParameterValues_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Fires on every getHeader call while tracing is on; there is no cflowbelow or Spring
     * exclusion here, unlike the second getHeader advice below, which can match the same call.
     */
    @SuppressWarnings("all")
    @AfterReturning(
            pointcut = "(call(public java.lang.String javax.servlet.http.HttpServletRequest.getHeader(java.lang.String)) " +
                    "&& (args(name) && shouldTrace()))",
            returning = "returnObject", argNames = "name,returnObject")
    public void adviceGetHeader(String name, String returnObject, JoinPoint thisJoinPoint,
                                JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            container.get().shouldTrace = false;

            // Values already present as keys in propagatedObjects are skipped, so a header string
            // the context already knows is not registered again as a new source.
            if (returnObject == null || returnObject.isEmpty() || container.get().propagatedObjects.containsKey(returnObject)) {
                return;
            }

            MethodInvocationData changeOrigin;
            StackTraceElement[] stack = null;

            changeOrigin = container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject, stack);

            TraceContext context = container.get();
            context.getThreadStringTracker().addSource(changeOrigin, returnObject, name, stack, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            container.get().shouldTrace = true;
            container.get().addAspectStatistic("HttpRequest_getHeader_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Handles only Origin and Referer headers, and only for the outermost getHeader call made
     * outside org.springframework packages; these values go to sink propagation rather than
     * addSource.
     */
    @SuppressWarnings("all")
    @AfterReturning(
            pointcut = "(call(public java.lang.String javax.servlet.http.HttpServletRequest.getHeader(java.lang.String)) " +
                    "&& (args(name) && (!cflowbelow(call(* javax.servlet.http.HttpServletRequest.getHeader(java.lang.String))) && (shouldTrace() && !within(org.springframework..*)))))",
            returning = "returnObject", argNames = "name,returnObject")
    public void adviceGetHeaderSources(String name, String returnObject, JoinPoint thisJoinPoint,
                                       JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            container.get().shouldTrace = false;

            // Case-insensitive name match, and the value must be non-empty; any other header name
            // does nothing except the flag reset and the timing.
            if ((name.toLowerCase().equals(ORIGIN) || name.toLowerCase().equals(REFERER))
                    && returnObject != null && !returnObject.isEmpty()) {
                MethodInvocationData filterOrigin;

                // Uses the overload without a stack argument, unlike the source-registering
                // advices.
                filterOrigin = container.get().threadMethodInvocationDataTracker
                        .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject);

                // The header name is the only entry in the sink list passed to propagateSink,
                // together with the false flag.
                String[] sinkList = {name};
                new TaintSinkPropagation().propagateSink(filterOrigin, false, sinkList);
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            container.get().shouldTrace = true;
            container.get().addAspectStatistic("HttpRequest_getHeader_02", System.nanoTime() - startTime);
        }
    }

    /**
     * The target request is bound as original so the names can be re-read from it through
     * HttpUtils instead of consuming returnObject.
     */
    @SuppressWarnings("all")
    @AfterReturning(
            pointcut = "(call(public java.util.Enumeration<(java.lang.String)> javax.servlet.ServletRequest.getParameterNames()) " +
                    "&& (target(original) && shouldTrace()))",
            returning = "returnObject", argNames = "original,returnObject")
    public void adviceGetParameterNames(Object original, Enumeration<String> returnObject, JoinPoint thisJoinPoint,
                                        JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            container.get().shouldTrace = false;

            // An enumeration already known to propagatedObjects is skipped before the body-read
            // flag is set.
            if (container.get().propagatedObjects.containsKey(returnObject)) {
                return;
            }

            container.get().setCanReadBody(true);

            // processInputStrings drains whatever enumeration it gets via Collections.list, so
            // passing a separate enumeration from the request leaves the caller's returnObject
            // untouched.
            Enumeration requestParameters = HttpUtils.getParameterNames(original);
            processInputStrings(thisJoinPoint, thisEnclosingJoinPointStaticPart, requestParameters, null);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            container.get().shouldTrace = true;
            container.get().addAspectStatistic("HttpRequest_getParameterNames_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Unlike getParameterNames, there is no propagatedObjects check on the returned enumeration
     * and the body-read flag is not set.
     */
    @SuppressWarnings("all")
    @AfterReturning(
            pointcut = "(call(public java.util.Enumeration<(java.lang.String)> javax.servlet.http.HttpServletRequest.getHeaderNames()) " +
                    "&& (target(original) && shouldTrace()))",
            returning = "returnObject", argNames = "original,returnObject")
    public void adviceGetHeaderNames(Object original, Enumeration<String> returnObject, JoinPoint thisJoinPoint,
                                     JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);

            container.get().shouldTrace = false;

            // A fresh enumeration of header names is taken from the request, keeping returnObject
            // intact for the caller; each name becomes a source with no parameter name.
            Enumeration requestHeaders = HttpUtils.getHeaderNames(original);
            processInputStrings(thisJoinPoint, thisEnclosingJoinPointStaticPart, requestHeaders, null);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            container.get().shouldTrace = true;
            container.get().addAspectStatistic("HttpRequest_getHeaderNames_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Each value of the named header becomes a source tagged with that header name.
     */
    @SuppressWarnings("all")
    @AfterReturning(
            pointcut = "(call(public java.util.Enumeration<(java.lang.String)> javax.servlet.http.HttpServletRequest.getHeaders(java.lang.String)) " +
                    "&& (target(original) && (args(name) && shouldTrace())))",
            returning = "returnObject", argNames = "original,name,returnObject")
    public void adviceGetHeaders(Object original, String name, Enumeration<String> returnObject, JoinPoint thisJoinPoint,
                                 JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            container.get().shouldTrace = false;

            container.get().setCanReadBody(true);

            // The values are re-read from the request by header name, and name is passed on so
            // processInputStrings stores it with every value.
            Enumeration requestParameters = HttpUtils.getHeaders(original, name);
            processInputStrings(thisJoinPoint, thisEnclosingJoinPointStaticPart, requestParameters, name);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            container.get().shouldTrace = true;
            container.get().addAspectStatistic("HttpRequest_getHeaders_01", System.nanoTime() - startTime);
        }
    }

    /**
     * The whole raw query string is registered as one source with a null parameter name; it is not
     * split into individual parameters here.
     */
    @SuppressWarnings("all")
    @AfterReturning(
            pointcut = "(call(public java.lang.String javax.servlet.http.HttpServletRequest.getQueryString()) " +
                    "&& shouldTrace())",
            returning = "returnObject", argNames = "returnObject")
    public void adviceGetQueryString(String returnObject, JoinPoint thisJoinPoint,
                                     JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }

            AspectUtils.printJoinPointData(thisJoinPoint, returnObject);
            container.get().shouldTrace = false;

            if (returnObject == null || returnObject.isEmpty() || container.get().propagatedObjects.containsKey(returnObject)) {
                return;
            }

            MethodInvocationData changeOrigin;
            StackTraceElement[] stack = null;

            TraceContext context = container.get();
            changeOrigin = container.get().threadMethodInvocationDataTracker
                    .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, returnObject, stack);

            context.getThreadStringTracker().addSource(changeOrigin, returnObject, null, stack, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            container.get().shouldTrace = true;
            container.get().addAspectStatistic("HttpRequest_getQueryString_01", System.nanoTime() - startTime);
        }
    }

    /**
     * The cflowbelow exclusion covers getCookies on any HttpServletRequest subtype, so a
     * delegating wrapper yields one set of sources.
     */
    @SuppressWarnings("all")
    @AfterReturning(
            pointcut = "(call(public * javax.servlet.http.HttpServletRequest.getCookies()) &&" +
                    " (shouldTrace() && !cflowbelow(call(* javax.servlet.http.HttpServletRequest+.getCookies()))))",
            returning = "c", argNames = "c")
    public void adviceGetCookies(Object c, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, c);
            container.get().shouldTrace = false;

            // The result is treated as a plain Object array and read by reflection; a non-array
            // result throws ClassCastException, which the outer catch logs.
            Object[] cookies = (Object[]) c;
            if (cookies == null || cookies.length <= 0) {
                return;
            }

            TraceContext context = container.get();
            MethodInvocationData changeOrigin;
            StackTraceElement[] stack = null;

            for (Object cookie : cookies) {
                // getName and getValue are called reflectively. A null cookie element throws in
                // getClass and the outer catch ends the loop, so later cookies are not tracked.
                String cookieName = (String) invokeMethod(cookie.getClass(), "getName", new Class[0], cookie);
                if (cookieName != null && !cookieName.isEmpty()) {
                    if (!container.get().propagatedObjects.containsKey(cookieName)) {
                        changeOrigin = container.get().threadMethodInvocationDataTracker
                                .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, cookieName, stack);
                        context.getThreadStringTracker().addSource(changeOrigin, cookieName, null, stack, thisEnclosingJoinPointStaticPart);
                    }
                }

                // Name and value are registered as separate sources, each skipped when it is empty
                // or already in propagatedObjects.
                String cookieValue = (String) invokeMethod(cookie.getClass(), "getValue", new Class[0], cookie);
                if (cookieValue != null && !cookieValue.isEmpty()) {
                    if (!container.get().propagatedObjects.containsKey(cookieValue)) {
                        changeOrigin = container.get().threadMethodInvocationDataTracker
                                .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, cookieValue, stack);
                        context.getThreadStringTracker().addSource(changeOrigin, cookieValue, null, stack, thisEnclosingJoinPointStaticPart);
                    }
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            container.get().shouldTrace = true;
            container.get().addAspectStatistic("HttpRequest_getCookies_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Skipped while inside any getParameter control flow, including the getParameter call itself,
     * and below an outer getParameterMap, so delegating wrappers do not register the map twice.
     */
    @SuppressWarnings("all")
    @AfterReturning(
            pointcut = "(call(java.util.Map javax.servlet.ServletRequest+.getParameterMap()) && " +
                    "(shouldTrace() && (!cflow(call(* javax.servlet.ServletRequest+.getParameter(String))) && " +
                    "!cflowbelow(call(* javax.servlet.ServletRequest+.getParameterMap()))))" +
                    ")",
            returning = "returnMap", argNames = "returnMap")
    public void adviceGetParameterMap(Map<String, String[]> returnMap, JoinPoint thisJoinPoint,
                                      JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, returnMap);
            container.get().shouldTrace = false;

            if (returnMap == null) {
                return;
            }

            container.get().setCanReadBody(true);
            TraceContext context = container.get();

            // The parameters-read flag makes the map processed at most once per trace context;
            // later getParameterMap calls only set the body-read flag and return.
            if (context.isParametersRead()) {
                return;
            }

            // Set before the loop, so if the loop fails partway the remaining parameters are not
            // retried on a later call.
            context.setParametersRead();

            MethodInvocationData changeOrigin;
            StackTraceElement[] stack = null;

            //need to add for every parameter
            for (Map.Entry<String, String[]> parameterEntry : returnMap.entrySet()) {
                try {
                    // A null array value throws in the for-each and is caught by the per-entry
                    // try, so other entries are still processed. Each value is tagged with its map
                    // key as the parameter name.
                    for (String parameterValue : parameterEntry.getValue()) {
                        if (parameterValue == null || parameterValue.isEmpty()) {
                            continue;
                        }
                        if (container.get().propagatedObjects.containsKey(parameterValue)) {
                            continue;
                        }
                        changeOrigin = container.get().threadMethodInvocationDataTracker
                                .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, parameterValue, stack);
                        context.getThreadStringTracker().addSource(changeOrigin, parameterValue, parameterEntry.getKey(), stack,
                                thisEnclosingJoinPointStaticPart);
                    }
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                }
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            container.get().shouldTrace = true;
            container.get().addAspectStatistic("HttpRequest_getParameterMap_01", System.nanoTime() - startTime);
        }
    }


    /**
     * Shared by the enumeration-returning advices: it drains the given enumeration and registers
     * each non-empty string that is not already in propagatedObjects, tagging each with
     * parameterName, which may be null.
     */
    private void processInputStrings(JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart,
                                     Enumeration<String> strings, String parameterName) {
        try {
            // A null or already exhausted enumeration is a no-op.
            if (strings == null || !strings.hasMoreElements()) {
                return;
            }

            // Collections.list consumes the enumeration, so the caller must pass one it does not
            // need afterwards.
            List stringsToTrace = Collections.list(strings);

            MethodInvocationData filterOrigin;
            StackTraceElement[] stack;
            TraceContext context;

            for (Object sourceObj : stringsToTrace) {
                try {
                    String source = (String) sourceObj;
                    // A non-String element fails the cast and a null element fails isEmpty; both
                    // throw inside the per-element try, so only that element is skipped.
                    if (source.isEmpty() || container.get().propagatedObjects.containsKey(source)) {
                        continue;
                    }

                    // stack is reset to null for each element and passed to both tracker calls.
                    stack = null;
                    context = container.get();
                    filterOrigin = container.get().threadMethodInvocationDataTracker
                            .createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, source, stack);
                    context.getThreadStringTracker().addSource(filterOrigin, source, parameterName, stack, thisEnclosingJoinPointStaticPart);
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * Stores the value of a getParameter call in the thread's credential holder when the parameter
     * name looks like a user or password field; both checks run, so one name can set both.
     */
    private void handleUserPwdVulnerability(String name, String returnObject) {
        // find() searches anywhere in the name, case-insensitively: "use?r" accepts "user" or
        // "usr", so "userId", "USR" and "email" all match and set the user name.
        Pattern pattern = Pattern.compile(".*use?r.*|.*mail.*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(name);

        if (matcher.find()) {
            container.get().userCredentialHolder.setUserName(returnObject);
        }

        // Alternation binds loosely, so this means ".*pass" or "pwd.*"; with find() either
        // fragment anywhere matches, for example "password", "newPwd" or "passPhrase".
        pattern = Pattern.compile(".*pass|pwd.*", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(name);
        // A name such as "userPass" matches both patterns, so the same value is stored as both
        // user name and password.
        if (matcher.find()) {
            container.get().userCredentialHolder.setPassword(returnObject);
        }
    }

}
