/*
 * Hooks Vert.x SQL client calls that take raw SQL text and passes that text to the agent's taint
 * check after each call. The three advice methods share one pattern. They skip the work when the
 * agent is set to return immediately, log the join point, and clear the per-thread shouldTrace
 * flag while AgentUtils.onAspectTaintCheck inspects the SQL. They then restore the flag and record
 * the elapsed nanoseconds under a statistic key for that advice. A single instance is created in
 * the static initializer and returned by aspectOf.
 */
package com.renmetec.iast.agent.aspects.original.vertx;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.AgentUtils;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.Aspect;

import java.util.List;

@Aspect
public class VertxJDBCAspect {
    /**
     * Holds whatever the static initializer caught while creating the instance, so aspectOf can
     * report it as the cause.
     */
    private static Throwable cxAjc$initFailureCause;
    /**
     * Set once by cxAjc$postClinit and left null if that failed, which is what hasAspect and
     * aspectOf test.
     */
    public static VertxJDBCAspect cxAjc$perSingletonInstance;

    @After(value = "(args(value, ..) && ((call(* io.vertx.ext.sql.SQLOperations+.call(java.lang.String, ..)) || (call(* io.vertx.ext.sql.SQLOperations+.query(java.lang.String, ..)) || (call(* io.vertx.ext.sql.SQLOperations+.querySingle(java.lang.String, ..)) || (call(* io.vertx.ext.sql.SQLOperations+.update(java.lang.String, ..)) || (call(* io.vertx.ext.sql.SQLConnection+.call(java.lang.String, ..)) || (call(* io.vertx.ext.sql.SQLConnection+.query(java.lang.String, ..)) || (call(* io.vertx.ext.sql.SQLConnection+.update(java.lang.String, ..)) || (call(* io.vertx.ext.sql.SQLConnection+.execute(java.lang.String, ..)) || call(* io.vertx.ext.sql.SQLConnection+.queryStream(java.lang.String, ..)))))))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "value")
    public void afterSqlOperation(String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // vertx
        //    📄 io.vertx.ext.sql.SQLOperations+
        //      ✔️ SQLOperations call(String sql [TAINTED] , Handler<AsyncResult<ResultSet>> handler)
        //      ✔️ SQLOperations query(String sql [TAINTED] , Handler<AsyncResult<ResultSet>> handler)
        //      ✔️ SQLOperations querySingle(String sql [TAINTED] , Handler<AsyncResult<JsonArray>> handler)
        //      ✔️ SQLOperations update(String sql [TAINTED] , Handler<AsyncResult<UpdateResult>> handler)
        //
        //    📄 io.vertx.ext.sql.SQLConnection+
        //      ✔️ SQLConnection call(String sql [TAINTED] , Handler<AsyncResult<ResultSet>> handler)
        //      ✔️ SQLConnection query(String sql [TAINTED] , Handler<AsyncResult<ResultSet>> handler)
        //      ✔️ SQLConnection update(String sql [TAINTED] , Handler<AsyncResult<UpdateResult>> handler)
        //      ✔️ SQLConnection execute(String sql [TAINTED] , Handler<AsyncResult<Void>> handler)
        //      ✔️ ReadStream<JsonArray> queryStream(String sql [TAINTED] , Handler<AsyncResult<SQLRowStream>> handler)
        long javaAgentInvokeStartTime = System.nanoTime();
        // The start time is taken before the try so the finally block can time every exit path,
        // including the early return.
        try {
            // Returning here still runs the finally block, so the flag is set to true and a
            // duration is recorded even when no check is done.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            // The flag is cleared before the taint check so that code reached from the check sees
            // tracing turned off. It lives in the per-thread trace context, so only the current
            // thread is affected.
            TraceContextFactory.container.get().shouldTrace = false;
            AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, value);
        } catch (Exception e) {
            // Only Exception is caught and logged, so a failing check does not surface at the
            // application's SQL call site.
            LoggerWrapper.error(e);
        } finally {
            // Restored in finally so an exception in the check cannot leave tracing off for the
            // rest of the thread's work.
            TraceContextFactory.container.get().shouldTrace = true;
            long endTime = System.nanoTime();
            // The duration is a plain nanoTime difference: a start of 1_000 and an end of 4_500
            // records 3_500 ns.
            long duration = endTime - javaAgentInvokeStartTime;
            // Each advice uses its own key, _01, _02 or _03, so the timings of the three hooks
            // stay separate.
            TraceContextFactory.container.get().addAspectStatistic("SQLOperations_01", duration);

        }
    }

    /**
     * Returns the current thread's shouldTrace flag; the value parameter is not read.
     */
    public static final boolean cxAjc$if$1$bf63219c(String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Same flow as afterSqlOperation, for the WithParams variants whose second argument is a
     * JsonArray. Only the SQL string is checked, not the parameter values.
     */
    @After(value = "(args(value, ..) && ((call(* io.vertx.ext.sql.SQLOperations+.callWithParams(java.lang.String, io.vertx.core.json.JsonArray, ..)) || (call(* io.vertx.ext.sql.SQLOperations+.querySingleWithParams(java.lang.String, io.vertx.core.json.JsonArray, ..)) || (call(* io.vertx.ext.sql.SQLOperations+.queryWithParams(java.lang.String, io.vertx.core.json.JsonArray, ..)) || (call(* io.vertx.ext.sql.SQLConnection+.queryStreamWithParams(java.lang.String, io.vertx.core.json.JsonArray, ..)) || (call(* io.vertx.ext.sql.SQLOperations+.updateWithParams(java.lang.String, io.vertx.core.json.JsonArray, ..)) || (call(* io.vertx.ext.sql.SQLConnection+.callWithParams(java.lang.String, io.vertx.core.json.JsonArray, ..)) || (call(* io.vertx.ext.sql.SQLConnection+.queryWithParams(java.lang.String, io.vertx.core.json.JsonArray, ..)) || call(* io.vertx.ext.sql.SQLConnection+.updateWithParams(java.lang.String, io.vertx.core.json.JsonArray, ..))))))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "value")
    public void afterSqlOperationWithParams(String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // vertx
        //    📄 io.vertx.ext.sql.SQLOperations+
        //      ✔️ SQLOperations callWithParams(String sql [TAINTED] , JsonArray params, Handler<AsyncResult<ResultSet>> handler)
        //      ✔️ SQLOperations querySingleWithParams(String sql [TAINTED] , JsonArray params, Handler<AsyncResult<JsonArray>> handler)
        //      ✔️ SQLOperations queryWithParams(String sql [TAINTED] , JsonArray params, Handler<AsyncResult<ResultSet>> handler)
        //      ✔️ SQLOperations updateWithParams(String sql [TAINTED] , JsonArray params, Handler<AsyncResult<UpdateResult>> handler)
        //
        //    📄 io.vertx.ext.sql.SQLConnection+
        //      ✔️ SQLConnection callWithParams(String sql [TAINTED] , JsonArray arguments, Handler<AsyncResult<ResultSet>> handler)
        //      ✔️ SQLConnection queryStreamWithParams(String sql [TAINTED] , JsonArray params, Handler<AsyncResult<SQLRowStream>> handler)
        //      ✔️ SQLConnection queryWithParams(String sql [TAINTED] , JsonArray params, Handler<AsyncResult<ResultSet>> handler)
        //      ✔️ SQLConnection updateWithParams(String sql [TAINTED] , JsonArray params, Handler<AsyncResult<UpdateResult>> handler)
        long javaAgentInvokeStartTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, value);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            long endTime = System.nanoTime();
            long duration = endTime - javaAgentInvokeStartTime;
            TraceContextFactory.container.get().addAspectStatistic("SQLOperations_02", duration);

        }
    }

    public static final boolean cxAjc$if$2$bf63219c(String value) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Matches any SQLOperations method whose name starts with batch and whose first argument is a
     * List<String>, binding the whole list.
     */
    @After(value = "(args(values, ..) && (call(* io.vertx.ext.sql.SQLOperations+.batch*(java.util.List<(java.lang.String)>, ..)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "values")
    public void afterSqlBatch(List<String> values, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // vertx
        //    📄 io.vertx.ext.sql.SQLOperations+
        //      ✔️ batch*(List<String> sqlStatements [TAINTED] , ..)
        long javaAgentInvokeStartTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // The whole list of statements goes to the taint check in one call rather than one
            // call per statement.
            AgentUtils.onAspectTaintCheck(thisJoinPoint, thisEnclosingJoinPointStaticPart, values);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            long endTime = System.nanoTime();
            long duration = endTime - javaAgentInvokeStartTime;
            TraceContextFactory.container.get().addAspectStatistic("SQLOperations_03", duration);

        }
    }

    /**
     * Returns the current thread's shouldTrace flag; the list argument is not read.
     */
    public static final boolean cxAjc$if$3$bf63219c(List<String> values) {
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * Throws NoAspectBoundException carrying the stored cause when creation failed, and otherwise
     * returns the single instance.
     */
    public static VertxJDBCAspect aspectOf() {
        if (cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_vertx_VertxJDBCAspect", cxAjc$initFailureCause);
        }
        return cxAjc$perSingletonInstance;
    }

    /**
     * Lets callers test for the instance without the exception that aspectOf would throw.
     */
    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static void cxAjc$postClinit() {
        cxAjc$perSingletonInstance = new VertxJDBCAspect();
    }

    static {
        // Any Throwable from creating the instance is stored instead of thrown, so class loading
        // completes and the failure surfaces later through aspectOf.
        try {
            cxAjc$postClinit();
        } catch (Throwable ex) {
            cxAjc$initFailureCause = ex;
        }
    }
}
