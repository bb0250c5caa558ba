/*
 * Watches the cookie and header settings that a web application applies and reports them as sinks.
 * These are setSecure/setHttpOnly on servlet and java.net cookies, setHeader/addHeader on
 * HttpServletResponse, and addCookie. Each advice follows the same pattern: it returns at once if
 * returnImmediately is set, clears the thread's shouldTrace flag and delegates the work. It then
 * restores the flag and records a named timing statistic. Header and addCookie calls are reduced
 * to one "name=value" string and passed through onSetCookieHeaderAspect, which reports only
 * set-cookie and content-security-policy headers. The static initializer first creates the two
 * CFlowCounter fields and then the singleton returned by aspectOf.
 */
package com.renmetec.iast.agent.aspects.original.singlePoint;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.runtime.internal.CFlowCounter;

@Aspect
public class SetCookieAspect {
  /**
   * Both counters are created by cxAjc$preClinit, before the singleton instance exists.
   */
  public static CFlowCounter cxAjc$cflowCounter$0;
  public static CFlowCounter cxAjc$cflowCounter$1;

  private static Throwable cxAjc$initFailureCause;
  public static SetCookieAspect cxAjc$perSingletonInstance;

  static {
    // This call sits outside the try, so an exception here makes class initialization fail, unlike
    // a failure in cxAjc$postClinit, which is caught and stored.
    cxAjc$preClinit();

    try {
      cxAjc$postClinit();
    } catch (Throwable e) {
      cxAjc$initFailureCause = e;
    }
  }

  @After(value = "args(value) && (call(* javax.servlet.http.Cookie+.setSecure(boolean)) || " +
          "    call(* javax.servlet.http.Cookie+.setHttpOnly(boolean)) || " +
          "    call(* java.net.HttpCookie+.setSecure(boolean)) || " +
          "    call(* java.net.HttpCookie+.setHttpOnly(boolean))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "value")

  public void setSecureAdvice(boolean value, JoinPoint jp, JoinPoint.StaticPart staticPart) {
    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(jp, null);
      TraceContextFactory.container.get().shouldTrace = false;

      onSetSecureCookieAspect(value, jp, staticPart);
    } catch (Exception e) {
      LoggerWrapper.error(e);

    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("SetCookie_setSecure_01", System.nanoTime() - startTime);
    }
  }

  /**
   * The !cflowbelow clause drops header calls made while another setHeader call is still running,
   * so a setHeader that delegates to a further setHeader is reported only once.
   */
  @After(value = "args(headerName, headerVal) && ((call(* javax.servlet.http.HttpServletResponse+.setHeader(java.lang.String, java.lang.String)))    || (call(* javax.servlet.http.HttpServletResponse+.addHeader(java.lang.String, java.lang.String)))) && !cflowbelow(call(* javax.servlet.http.HttpServletResponse+.setHeader(java.lang.String, java.lang.String))) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) ", argNames = "headerName, headerVal")
  public void setHeaderAdvice(String headerName, String headerVal, JoinPoint jp, JoinPoint.StaticPart staticPart) {
    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(jp, null);
      TraceContextFactory.container.get().shouldTrace = false;
      // For example, setHeader("Set-Cookie", "id=1; Secure") becomes "Set-Cookie=id=1; Secure",
      // which lowercases to a string that starts with "set-cookie".
      onSetCookieHeaderAspect(headerName + "=" + headerVal, jp, staticPart);

    } catch (Exception e) {
      LoggerWrapper.error(e);

    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("SetCookie_setHeader_01", System.nanoTime() - startTime);
    }
  }


  @After(value = "args(cookie) && call(* javax.servlet.http.HttpServletResponse.addCookie(javax.servlet.http.Cookie)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()) && !cflowbelow(call(* javax.servlet.http.HttpServletResponse.addCookie(javax.servlet.http.Cookie)))", argNames = "cookie")

  public void addCookieAdvice(Object cookie, JoinPoint jp, JoinPoint.StaticPart staticPart) {
    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(jp, null);
      TraceContextFactory.container.get().shouldTrace = false;
      // the cookie is read reflectively and rebuilt as a Set-Cookie header value
      String cookieValue = (String) ReflectUtils.invokeMethod(cookie.getClass(), "getValue", new Class[]{}, cookie);
      boolean cookieSecure = (boolean) ReflectUtils.invokeMethod(cookie.getClass(), "getSecure", new Class[]{}, cookie);
      boolean cookieHttpOnly = (boolean) ReflectUtils.invokeMethod(cookie.getClass(), "isHttpOnly", new Class[]{}, cookie);
      if (cookieSecure) {
        cookieValue += ";secure";
      }
      if (cookieHttpOnly) {
        cookieValue += ";HttpOnly";
      }
      onSetCookieHeaderAspect("set-cookie=" + cookieValue, jp, staticPart);

    } catch (Exception e) {
      LoggerWrapper.error(e);

    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("SetCookie_addCookie_01", System.nanoTime() - startTime);
    }
  }

  private static final String SET_COOKIE = "set-cookie";
  private static final String CONTENT_SECURITY_POLICY = "content-security-policy";

  /**
   * Reports the setter argument as "true" or "false". The request protocol is attached as the
   * in-this value alongside it.
   */
  private void onSetSecureCookieAspect(boolean value, JoinPoint jp, JoinPoint.StaticPart staticPart) {
    try {
      MethodInvocationData object = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(jp, staticPart, null, null, null,true);
      object.setInThisValue(TraceContextFactory.getFactory().getContext().getRequestProtocol());
      StringBuilder sb = new StringBuilder(String.valueOf(value));

      TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
      taintSinkPropagation.propagateSink(sb, object, false, true);
    } catch (Exception e) {
      LoggerWrapper.error(e);
    }
  }

  private void onSetCookieHeaderAspect(String headerName, JoinPoint jp, JoinPoint.StaticPart staticPart) {
    try {
      // The prefix tests are made against the whole lowercased "name=value" string, so only the
      // header name's leading characters decide whether anything is reported.
      String lowerCaseName = headerName.toLowerCase();
      if (!lowerCaseName.startsWith(SET_COOKIE) && !lowerCaseName.startsWith(CONTENT_SECURITY_POLICY)) {
        return;
      }
      // A content-security-policy header set from code in a class that implements
      // javax.servlet.Filter is not reported; set-cookie headers are reported whatever class sets
      // them.
      if (lowerCaseName.startsWith(CONTENT_SECURITY_POLICY) && implementsFilter(staticPart)) {
        return;
      }

      MethodInvocationData object = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(jp, staticPart, null, null, null,true);
      // Only set-cookie reports carry the request protocol, as setter reports do;
      // content-security-policy reports do not.
      if (lowerCaseName.startsWith(SET_COOKIE)) {
        object.setInThisValue(TraceContextFactory.getFactory().getContext().getRequestProtocol());
      }
      StringBuilder sb = ((headerName == null) || headerName.isEmpty()) ? new StringBuilder() : new StringBuilder(headerName);

      TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
      taintSinkPropagation.propagateSink(sb, object, false, true);
    } catch (Exception e) {
      LoggerWrapper.error(e);
    }
  }

  private boolean implementsFilter(JoinPoint.StaticPart staticPart) {
    // getWithinType is the class that contains the call site. Its interfaces, including inherited
    // ones as the ReflectUtils method name indicates, are checked for the name
    // "javax.servlet.Filter".
    return ReflectUtils.getAllInterfaces(staticPart.getSourceLocation().getWithinType()).contains("javax.servlet.Filter");
  }

  @SuppressWarnings({"MissingJavadoc", "MissingJavadocMethod", "MissingJavadocType"})
  public static SetCookieAspect aspectOf() {
    // Null only when cxAjc$postClinit failed during class initialization; the stored cause is
    // attached to the exception.
    if (cxAjc$perSingletonInstance == null) {
      throw new NoAspectBoundException("com.renmetec.iast.agent.aspects.original.singlePoint.SetCookieAspect", cxAjc$initFailureCause);
    } else {
      return cxAjc$perSingletonInstance;
    }
  }

  @SuppressWarnings({"MissingJavadoc", "MissingJavadocMethod", "MissingJavadocType"})
  public static boolean hasAspect() {
    return cxAjc$perSingletonInstance != null;
  }

  private static void cxAjc$postClinit() {
    cxAjc$perSingletonInstance = new SetCookieAspect();
  }

  /**
   * Runs before cxAjc$postClinit and is not guarded, so both counters exist before the aspect
   * instance is created.
   */
  private static void cxAjc$preClinit() {
    cxAjc$cflowCounter$1 = new CFlowCounter();
    cxAjc$cflowCounter$0 = new CFlowCounter();
  }
}
