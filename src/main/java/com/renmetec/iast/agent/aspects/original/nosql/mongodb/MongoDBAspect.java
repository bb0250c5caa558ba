/*
 * Reports MongoDB query values taken from user input as taint sinks. Six after-advice methods
 * cover building BasicDBObject and org.bson.Document by constructor, put or append, and parsing
 * text with com.mongodb.util.JSON.parse. Each one tests its bound strings with
 * StringUtils.isBasedOnInput and, on a match, passes them to processAspect, which builds an
 * invocation record and calls TaintSinkPropagation. Every pointcut also requires the thread's
 * shouldTrace flag, which the advice clears while it works and sets to true in finally, so matched
 * calls made during that work are not reported.
 */
package com.renmetec.iast.agent.aspects.original.nosql.mongodb;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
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
import com.cx.repack.aspectj.runtime.internal.CFlowCounter;

import java.util.Arrays;

@Aspect
public class MongoDBAspect {

    /**
     * Runs after a BasicDBObject(String, Object) constructor finishes, whether it returns or
     * throws; the value is bound as Object, so non-string values reach the test below.
     */
    @After(value = "(args(key, value) && (execution(com.mongodb.BasicDBObject.new(java.lang.String, java.lang.Object)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "key,value")
    public void afterBasicDBObjectNew(String key, Object value, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            // An early return still runs finally, which sets shouldTrace to true; since the
            // pointcut only matched while the flag was true, that puts it back as it was.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // A tainted key counts only with a String value, while a tainted value counts whatever
            // its type; for example a tainted key with value 5 is skipped unless 5 itself is based
            // on input, and a tainted key with value "abc" sends both the key and "abc".
            if ((value instanceof String && StringUtils.isBasedOnInput(key)) || StringUtils.isBasedOnInput(value)) {
                // String.valueOf turns a non-string value into its toString text and a null into
                // "null".
                processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, key, String.valueOf(value));
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("MongoDBAspect_BasicDBObject_new_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Binding both arguments as String limits this to two-argument put and append calls whose
     * arguments bind as String; only the value is tested and reported, not the key.
     */
    @After(value = "(args(key, value) && ((call(public * com.mongodb.BasicDBObject.put(..)) || call(public * com.mongodb.BasicDBObject.append(..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "key,value")
    public void afterBasicDBObjectPutOrAppend(String key, String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // value is declared String, so the instanceof check fails only for null.
            if (StringUtils.isBasedOnInput(value) && value instanceof String) {
                processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, value);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("MongoDBAspect_BasicDBObject_put_append_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Unlike the BasicDBObject constructor advice, only the value is tested and sent, so a tainted
     * key alone is not reported.
     */
    @After(value = "(args(key, value) && (execution(org.bson.Document.new(java.lang.String, java.lang.Object)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "key,value")
    public void afterDocumentNew(String key, Object value, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(value)) {
                processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, String.valueOf(value));
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("MongoDBAspect_Document_new_01", System.nanoTime() - startTime);
        }
    }

    /**
     * As with BasicDBObject put and append, only the String value is tested and reported.
     */
    @After(value = "(args(key, value) && ((call(public * org.bson.Document.put(..)) || call(public * org.bson.Document.append(..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "key,value")
    public void afterDocumentPutOrAppend(String key, String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(value)) {
                processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, value);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("MongoDBAspect_Document_put_append_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Reports the whole JSON text given to JSON.parse(String) when that text is based on input.
     */
    @After(value = "(args(value) && (execution(public * com.mongodb.util.JSON.parse(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "value")
    public void afterJSONParse(String value, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(value)) {
                processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, value);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("MongoDBAspect_JSON_01", System.nanoTime() - startTime);
        }
    }

    /**
     * The cflowbelow term keeps this from matching while a JSON.parse(String) execution is already
     * on the thread's stack, so text entering through the one-argument form is reported once, by
     * afterJSONParse.
     */
    @After(value = "(args(value) && (execution(public * com.mongodb.util.JSON.parse(java.lang.String, org.bson.BSONCallback)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && !cflowbelow(execution(public * com.mongodb.util.JSON.parse(java.lang.String))))))", argNames = "value")
    public void afterJSONParseWithCallback(String value, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            if (StringUtils.isBasedOnInput(value)) {
                processAspect(thisJoinPoint, thisEnclosingJoinPointStaticPart, value);
            }
        } catch (Exception ex) {
            LoggerWrapper.error(ex);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("MongoDBAspect_JSON_02", System.nanoTime() - startTime);
        }
    }

    // runtime tests for the if() parts of the pointcuts above
    public static final boolean cxAjc$if$1$bf63219c(String key, Object value) {
        // The parameters are not read; each of the six tests returns only the current thread's
        // flag.
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$2$bf63219c(String key, String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$3$bf63219c(String key, Object value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$4$bf63219c(String key, String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$5$bf63219c(String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$6$bf63219c(String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * The varargs hold one string, or two for the BasicDBObject constructor's key and value; the
     * EnclosingStaticPart that the put and append advice passes is accepted here as a StaticPart.
     */
    private void processAspect(JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, String... values) {
        try {
            // The record comes from the thread's tracker and is built from the join point, the
            // enclosing static part and a stack trace taken from that part.
            final MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, thisEnclosingJoinPointStaticPart, null, null, StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart), true);
            final TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
            // Arrays.asList wraps the varargs array without copying it, giving the propagation a
            // fixed-size list of the reported strings.
            taintSinkPropagation.propagateSink(Arrays.asList(values), changeOrigin);
        } catch (Exception ex) {
            // Caught here as well as in each advice, so an exception from building the record or
            // propagating does not reach the MongoDB call.
            LoggerWrapper.error(ex);
        }
    }

    /**
     * Throws NoAspectBoundException carrying the stored cause when the static initializer failed
     * to create the instance.
     */
    public static MongoDBAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_nosql_mongodb_MongoDBAspect",initFailureCause);
        return cxAjc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static void initInstance() {
        cxAjc$perSingletonInstance = new MongoDBAspect();
    }

    public static MongoDBAspect cxAjc$perSingletonInstance;

    /**
     * Backs the cflowbelow(JSON.parse(String)) test in the callback advice's pointcut, which is
     * the only cflow test in this aspect.
     */
    public static CFlowCounter cxAjc$cflowCounter$0;

    static {
        // The counter is created first and outside the try, so it exists before the instance, and
        // an error here is not kept in initFailureCause.
        initCflowCounter();
        try {
            initInstance();
        } catch (Throwable initFailureCause) {
            MongoDBAspect.initFailureCause = initFailureCause;
        }
    }

    private static Throwable initFailureCause;

    private static void initCflowCounter() {
        cxAjc$cflowCounter$0 = new CFlowCounter();
    }

}
