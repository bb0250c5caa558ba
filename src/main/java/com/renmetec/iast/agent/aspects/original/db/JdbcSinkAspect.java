package com.renmetec.iast.agent.aspects.original.db;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.dbview.DBView;
import com.renmetec.iast.agent.dto.dbview.DBViewFactory;
import com.renmetec.iast.agent.handler.BackendServiceHandler;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.StackUtil;
import com.renmetec.iast.agent.utils.StringUtils;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.Media;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.MediaMetaDataType;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.MediaType;
import com.renmetec.iast.common.model.dto.manager.breadcrumbs.ServiceBreadcrumb;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.After;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.runtime.internal.CFlowCounter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This aspect reports JDBC query strings, bound string parameters, connection credentials and
 * closes as taint sinks, and records database breadcrumbs. It uses one shared instance held in
 * cxAjc$perSingletonInstance.
 */
@Aspect
public class JdbcSinkAspect {

    /**
     * Runs before java.sql.Statement.execute* or addBatch with a query string, outside the control flow of another such call
     *
     * @param value SQL query string
     */
    @Before(value = "(args(value, ..) && ((call(public * java.sql.Statement+.execute*(java.lang.String, ..)) || call(public * java.sql.Statement+.addBatch(java.lang.String))) " +
            "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && (!cflowbelow(call(public * java.sql.Statement+.execute*(java.lang.String, ..))) && !cflowbelow(call(public * java.sql.Statement+.addBatch(java.lang.String)))))))", argNames = "value")
    public void beforeStatementExecuteOrAddBatch(String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        // The timer starts before the try, so the early return is also timed in finally.
        long startTime = System.nanoTime();
        try {
            // The return is inside try, so finally still restores the flag and records the
            // statistic.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            // Every guarded pointcut's if() function reads this flag, so JDBC calls made while
            // this advice works (such as the reflective getConnection/getMetaData in
            // extractDBInfoForServiceBreadcrumbs) do not re-enter these advices.
            TraceContextFactory.container.get().shouldTrace = false;
            onJdbcAspect(value, null, thisJoinPoint, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so the intercepted JDBC call returns to the
            // application as if unadvised.
            LoggerWrapper.error(e);
        } finally {
            // This is reset to true, not to a saved value, and it also runs after the early return
            // on returnImmediately.
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("JdbcTrack_execute_01_addBatch_01", System.nanoTime() - startTime);
        }
    }

    /**
     * @param value SQL query string
     */
    @After(value = "(args(value, ..) && ((call(public * java.sql.Connection+.prepareCall(java.lang.String, ..)) || call(public * java.sql.Connection+.prepareStatement(java.lang.String, ..))) " +
            "&& (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && (!cflowbelow(call(public * java.sql.Connection+.prepareCall(java.lang.String, ..))) && !cflowbelow(call(public * java.sql.Connection+.prepareStatement(java.lang.String, ..)))))))", argNames = "value")
    public void afterPrepareCallOrPrepareStatement(String value, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onJdbcAspect(value, null, thisJoinPoint, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("JdbcTrack_prepareCall_01_prepareStatement_01", System.nanoTime() - startTime);
        }
    }

    /**
     * @param value           String parameter that set
     * @param targetObject    Prepared statement instance
     * @param thisJoinPoint
     * @param thisEnclosingJoinPointStaticPart
     */
    @After(value = "(args(*, value) && (target(targetObject) && (call(public void java.sql.PreparedStatement.setString(*, java.lang.String)) && (com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace() && !cflowbelow(call(public void java.sql.PreparedStatement.setString(*, java.lang.String)))))))", argNames = "value,targetObject")
    public void afterSetString(String value, PreparedStatement targetObject, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onJdbcAspect(value, targetObject, thisJoinPoint, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("JdbcTrack_setString_01", System.nanoTime() - startTime);
        }
    }

    /**
     * This has no cflowbelow, so nested execute calls each fire, and re-entry is limited only by
     * the shouldTrace guard.
     */
    @After(value = "(target(ps) && (call(public * java.sql.PreparedStatement.execute*()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "ps")
    public void afterPreparedStatementExecute(PreparedStatement ps, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            onPreparedStatementExecuteAspect(ps, thisJoinPoint, thisEnclosingJoinPointStaticPart);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("JdbcTrack_execute_01", System.nanoTime() - startTime);
        }
    }

    /**
     * @param url                              String including connection parameters
     * @param connection                       Connection instance
     * @param thisJoinPoint
     * @param thisEnclosingJoinPointStaticPart
     */
    @AfterReturning(pointcut = "(args(url) && call(public static * java.sql.DriverManager.getConnection(java.lang.String)))",
            returning = "connection", argNames = "url,connection")
    public void afterReturningDriverManagerGetConnection(String url, Connection connection, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        // This starts as false, so if reading the flag fails, finally writes false.
        boolean prevShouldTraceFlagVal = false;
        try {
            // The previous flag is captured so that finally restores it rather than forcing true.
            // These getConnection pointcuts have no if() guard, so they also run while an outer
            // advice has tracing switched off, and that outer state must be kept.
            prevShouldTraceFlagVal = TraceContextFactory.container.get().shouldTrace;
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, connection);
            TraceContextFactory.container.get().shouldTrace = false;
            // The hash is built the same way as in the close advice, so opening and closing the
            // same instance carry the same key as long as its hashCode is stable. A null
            // connection gives a null key.
            String connectionHash = connection == null ? null : String.valueOf(connection.hashCode());
            BackendServiceHandler.handleBackendAdvice(url, thisJoinPoint, thisEnclosingJoinPointStaticPart, connectionHash);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = prevShouldTraceFlagVal;
            TraceContextFactory.container.get().addAspectStatistic("JdbcTrack_getConnection_01", System.nanoTime() - startTime);
        }
    }

    /**
     * @param url                              String including connection parameters
     * @param userName                         connection username
     * @param password                         connection password
     * @param connection                       Connection instance
     * @param thisJoinPoint
     * @param thisEnclosingJoinPointStaticPart
     */
    @AfterReturning(pointcut = "(args(url, userName, password) && call(public static * java.sql.DriverManager.getConnection(java.lang.String, java.lang.String, java.lang.String)))",
            returning = "connection", argNames = "url,userName,password,connection")
    public void afterReturningDriverManagerGetConnectionUserPassword(String url, String userName, String password, Connection connection, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        boolean prevShouldTraceFlagVal = false;
        try {
            prevShouldTraceFlagVal = TraceContextFactory.container.get().shouldTrace;
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, connection);
            TraceContextFactory.container.get().shouldTrace = false;
            url += ";user=" + userName + ";password=" + password;
            String connectionHash = connection == null ? null : String.valueOf(connection.hashCode());
            BackendServiceHandler.handleBackendAdvice(url, thisJoinPoint, thisEnclosingJoinPointStaticPart, connectionHash);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = prevShouldTraceFlagVal;
            TraceContextFactory.container.get().addAspectStatistic("JdbcTrack_getConnection_02", System.nanoTime() - startTime);
        }
    }

    /**
     * @param url                              String including properties of the connection
     * @param connection                       Connection instance
     * @param thisJoinPoint
     * @param thisEnclosingJoinPointStaticPart
     */
    @AfterReturning(pointcut = "(args(url, properties) && call(public static * java.sql.DriverManager.getConnection(java.lang.String, java.util.Properties)))",
            returning = "connection", argNames = "url,properties,connection")
    public void afterReturningDriverManagerGetConnectionProperties(String url, Properties properties, Connection connection, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        boolean prevShouldTraceFlagVal = false;
        try {
            prevShouldTraceFlagVal = TraceContextFactory.container.get().shouldTrace;
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, connection);
            url += ";user=" + properties.getProperty("user") + ";password=" + properties.getProperty("password");
            String connectionHash = connection == null ? null : String.valueOf(connection.hashCode());
            BackendServiceHandler.handleBackendAdvice(url, thisJoinPoint, thisEnclosingJoinPointStaticPart, connectionHash);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = prevShouldTraceFlagVal;
            TraceContextFactory.container.get().addAspectStatistic("JdbcTrack_getConnection_03", System.nanoTime() - startTime);
        }
    }

    /**
     * @param password                         String set
     * @param thisJoinPoint
     * @param thisEnclosingJoinPointStaticPart
     */
    @After(value = "(args(password) && (execution(* javax.sql.DataSource+.setPassword(java.lang.String)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "password")
    public void afterDataSourceSetPassword(String password, JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // The setter has no connection, so the connection hash passed on is null and the label
            // carries the password value.
            onDBGetConnection(thisJoinPoint, thisEnclosingJoinPointStaticPart, "DataSource.setPassword:" + password, null);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("JdbcTrack_setPassword_01", System.nanoTime() - startTime);
        }
    }

    /**
     * @param userName                         String of the connection
     * @param password                         String of the connection
     * @param connection                       Connection instance
     * @param thisJoinPoint
     * @param thisEnclosingJoinPointStaticPart
     */
    @AfterReturning(pointcut = "(args(userName, password) && call(* javax.sql.DataSource+.getConnection(java.lang.String, java.lang.String)))",
            returning = "connection", argNames = "userName,password,connection")
    public void afterReturningDataSourceGetConnectionUserPassword(String userName, String password, Connection connection, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        boolean prevShouldTraceFlagVal = false;
        try {
            prevShouldTraceFlagVal = TraceContextFactory.container.get().shouldTrace;
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, connection);
            // This gives "DataSource.getConnection: user=u;password=p". It has a leading label and
            // no leading ';', unlike the DriverManager forms.
            String url = "DataSource.getConnection: user=" + userName + ";password=" + password;
            String connectionHash = connection == null ? null : String.valueOf(connection.hashCode());
            BackendServiceHandler.handleBackendAdvice(url, thisJoinPoint, thisEnclosingJoinPointStaticPart, connectionHash);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = prevShouldTraceFlagVal;
            TraceContextFactory.container.get().addAspectStatistic("JdbcTrack_getConnection_04", System.nanoTime() - startTime);
        }
    }

    /**
     * @param connection                       Connection instance
     * @param thisJoinPoint
     * @param thisEnclosingJoinPointStaticPart
     */
    @AfterReturning(pointcut = "(call(* javax.sql.DataSource+.getConnection()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())", returning = "connection", argNames = "connection")
    public void afterReturningDataSourceGetConnection(Connection connection, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // This is a fixed label with no credentials, because the no-argument getConnection()
            // has none to report.
            String url = "DataSource.getConnection()";
            onDBGetConnection(thisJoinPoint, thisEnclosingJoinPointStaticPart, url, connection);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("JdbcTrack_getConnection_05", System.nanoTime() - startTime);
        }
    }

    /**
     * Connection close
     *
     * @param connection   Connection instance
     * @param thisJoinPoint
     * @param thisEnclosingJoinPointStaticPart
     */
    @After(value = "(target(connection) && (call(public * java.sql.Connection+.close()) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "connection")
    public void afterConnectionClose(Connection connection, JoinPoint thisJoinPoint, JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(thisJoinPoint, null);
            TraceContextFactory.container.get().shouldTrace = false;
            // target() never binds null, so there is no null check here, unlike the getConnection
            // advices.
            String connectionHash = String.valueOf(connection.hashCode());
            MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
                    thisJoinPoint, thisEnclosingJoinPointStaticPart, null, connectionHash, StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart), true);
            new TaintSinkPropagation().propagateSink(changeOrigin, false, new String[]{connectionHash});
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.container.get().shouldTrace = true;
            TraceContextFactory.container.get().addAspectStatistic("Connection_close", System.nanoTime() - startTime);
        }
    }


    /////////////////////////////
    //// Internal Functions  ////
    /////////////////////////////
    private void onDBGetConnection(JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart, String url, Connection connection) {
        // In stand-alone mode nothing is propagated for DataSource connections.
        if (!TraceContextFactory.getFactory().getContext().standAlone) {
            try {
                String connectionHash = connection == null ? null : String.valueOf(connection.hashCode());
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
                        joinPoint, enclosingStaticPart, null, connectionHash, StackUtil.getStackTrace(enclosingStaticPart), true);

                new TaintSinkPropagation().propagateSink(changeOrigin, false, new String[]{url});
            } catch (Exception e) {
                LoggerWrapper.error(e);
            }
        }
    }

    private void onPreparedStatementExecuteAspect(PreparedStatement ps, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        // ps.toString() runs outside the try, so a failure here reaches the calling advice's catch
        // instead of the one below. The query is the text after the first "; ": "Wrapper@1f;
        // SELECT 1" yields "SELECT 1". Without "; " the whole string is used, and "a; b; c" yields
        // only "b".
        String[] parts = ps.toString().split("; ");
        // When parts has a single element, the full toString() is kept.
        String query = parts.length > 1 ? parts[1] : ps.toString();
        try {
            MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
                    joinPoint, enclosingStaticPart, null, null, StackUtil.getStackTrace(enclosingStaticPart), true);

            new TaintSinkPropagation().propagateSink(changeOrigin, false, new String[]{query});
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    private void onJdbcAspect(String value, PreparedStatement ps, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
        try {
            // This shares the try with the taint check and runs first, so a SQLException from
            // getMetaData() or getURL() ends the method before anything is propagated.
            extractDBInfoForServiceBreadcrumbs(joinPoint);
            // Breadcrumbs are recorded for every query, but only input-derived values are
            // propagated as sinks.
            if (StringUtils.isBasedOnInput(value)) {
                MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(
                        joinPoint, enclosingStaticPart, null, null, StackUtil.getStackTrace(enclosingStaticPart), true);
                // ps is null for the Statement and prepare advices. Only setString passes the
                // statement, whose text goes along with the bound value.
                if (ps == null) {
                    new TaintSinkPropagation().propagateSink(changeOrigin, new String[]{value});
                } else {
                    new TaintSinkPropagation().propagateSink(value, ps.toString(), changeOrigin);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    private void extractDBInfoForServiceBreadcrumbs(JoinPoint joinPoint) throws SQLException {
        String connectionUrl;
        try {
            // Statement targets expose getConnection(). Connection targets (prepareCall,
            // prepareStatement) do not, so the reflective call throws and the getMetaData()
            // fallback is used. Only RuntimeException is caught here; a SQLException goes to the
            // caller.
            Connection conn = (Connection) ReflectUtils.invokeMethod(joinPoint.getTarget().getClass(), "getConnection", new Class<?>[] {}, joinPoint.getTarget());
            connectionUrl = conn.getMetaData().getURL();
        } catch (RuntimeException e) {
            try {
                DatabaseMetaData metaData = (DatabaseMetaData) ReflectUtils.invokeMethod(joinPoint.getTarget().getClass(), "getMetaData", new Class<?>[] {}, joinPoint.getTarget());
                connectionUrl = metaData.getURL();
            } catch (RuntimeException e1) {
                // The target doesn't have a connection or meta data object, continue...
                connectionUrl = null;
            }
        }
        ServiceBreadcrumb serviceBreadcrumb = TraceContextFactory.getFactory().getContext().getServiceBreadcrumb();
        // Nothing is recorded when no URL was found or the current context holds no service
        // breadcrumb.
        if (connectionUrl != null && serviceBreadcrumb != null) {
            DBView dbView = DBViewFactory.getDBView(connectionUrl);
            Media media = new Media(MediaType.DB);
            media.addSinkMetaData(MediaMetaDataType.DB_VENDOR, dbView.getVendor());
            media.addSinkMetaData(MediaMetaDataType.DB_NAME, dbView.getDbName());
            // The vendor, name and URL all come from one DBView parsed from the same connection
            // URL.
            media.addSinkMetaData(MediaMetaDataType.DB_URL, dbView.getUrl());
            serviceBreadcrumb.addSink(media);
        }
    }


    /////////////////////////////
    ///// Pointcut Functions  ///
    /////////////////////////////
    public static final boolean cxAjc$if$1$bf63219c(String value) {
        // Statement's execute(String) and addBatch(String) skipped in non tracing context
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$2$bf63219c(String value) {
        // Connection's prepareCall(String), prepareStatement(String) skipped in non tracing context
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$3$bf63219c(String value, PreparedStatement targetObject) {
        // PreparedStatement's setString(int, String) skipped in non tracing context
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$4$bf63219c(PreparedStatement ps) {
        // PreparedStatement execute skipped in non tracing context
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$8$bf63219c(String password) {
        // DataSource set password skipped in non tracing context
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$10$bf63219c() {
        // DataSource getConnection() skipped in non tracing context
        return TraceContextFactory.container.get().shouldTrace;
    }

    public static final boolean cxAjc$if$11$bf63219c(Connection connection) {
        // Connection close skipped in non tracing context
        return TraceContextFactory.container.get().shouldTrace;
    }

    /**
     * If the constructor failed during class initialization, the stored cause is reported here
     * instead of returning null.
     */
    public static JdbcSinkAspect aspectOf() {
        if(cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_db_JdbcSinkAspect", cxAjc$initFailureCause);
        } else {
            return cxAjc$perSingletonInstance;
        }
    }

    public static boolean hasAspect() {
        return cxAjc$perSingletonInstance != null;
    }

    private static Throwable cxAjc$initFailureCause;
    public static JdbcSinkAspect cxAjc$perSingletonInstance;
    public static CFlowCounter cxAjc$cflowCounter$0;
    public static CFlowCounter cxAjc$cflowCounter$1;
    public static CFlowCounter cxAjc$cflowCounter$2;
    public static CFlowCounter cxAjc$cflowCounter$3;
    public static CFlowCounter cxAjc$cflowCounter$4;

    static {
        // The counters are set up before the instance, so a failed constructor still leaves the
        // cflow state usable.
        initCflowCounters();
        try {
            initAspectInstance();
        } catch(Throwable e) {
            // Any Throwable from construction is kept and rethrown as the cause in aspectOf().
            cxAjc$initFailureCause = e;
        }
    }

    private static void initAspectInstance() {
        cxAjc$perSingletonInstance = new JdbcSinkAspect();
    }

    /**
     * There is one counter for each distinct cflowbelow pattern: execute*, addBatch, prepareCall,
     * prepareStatement and setString make five, numbered 0 to 4. They are created outside the try,
     * so a failure here fails class initialization instead of being stored as the init cause.
     */
    private static void initCflowCounters() {
        cxAjc$cflowCounter$4 = new CFlowCounter();
        cxAjc$cflowCounter$3 = new CFlowCounter();
        cxAjc$cflowCounter$2 = new CFlowCounter();
        cxAjc$cflowCounter$1 = new CFlowCounter();
        cxAjc$cflowCounter$0 = new CFlowCounter();
    }
}
