/*
 * Hooks JPA EntityManager and Query calls to follow tainted strings into and out of the database.
 * Query text passed to createQuery or createNativeQuery is checked for input-derived data and
 * reported as a sink. Entities passed to persist or merge have their strings scanned recursively
 * as sinks. Strings inside getResultList or getSingleResult results are registered as new input.
 * The createQuery and persist/merge advices also add the database's JDBC URL to the current
 * service breadcrumb as a DB media sink, found by walking private Hibernate and pool fields by
 * reflection. Each advice logs its elapsed time under its own statistic key.
 */
package com.renmetec.iast.agent.aspects.original.frameworks.hibernate;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.dbview.DBView;
import com.renmetec.iast.agent.dto.dbview.DBViewFactory;
import com.renmetec.iast.agent.propagation.TaintSinkPropagation;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.InputStringAction;
import com.renmetec.iast.agent.utils.ObjectScanner;
import com.renmetec.iast.agent.utils.SinkStringAction;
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
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;

import java.util.Map;

@Aspect
public class JpaAspect {
  /**
   * Runs after the EntityManager returns the Query, so both the SQL text and the created query
   * object are available.
   */
  @AfterReturning(pointcut = "(args(sql, ..) && ((call(public * javax.persistence.EntityManager+.createQuery(java.lang.String, ..)) || call(public * javax.persistence.EntityManager+.createNativeQuery(java.lang.String, ..))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
    returning = "query", argNames = "sql,query")
  public void afterReturningCreateQuery(String sql, Object query, JoinPoint thisJoinPoint,
      JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    // The clock starts before the configuration check, so an early return is still timed.
    long startTime = System.nanoTime();
    try {
      // Returning here still passes through the finally block, which resets the flag and records
      // the statistic.
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, null);
      // Cleared while the advice works; every pointcut in this class is also gated on
      // CommonPointcuts.shouldTrace(). The finally block sets the flag back to true, not to
      // whatever value it had before.
      TraceContextFactory.container.get().shouldTrace = false;
      // The taint check comes first and catches its own exceptions, so a failure there does not
      // stop the breadcrumb extraction on the next line.
      checkTainted(sql, thisJoinPoint, thisEnclosingJoinPointStaticPart);
      extractDBInfoForServiceBreadcrumbs(query);
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("JpaAspect_01", System.nanoTime() - startTime);
    }
  }

  /**
   * Fires only when the query method returns normally, so failed queries are not scanned.
   */
  @AfterReturning(pointcut = "((call(public * javax.persistence.Query+.getResultList()) || call(public * javax.persistence.Query+.getSingleResult())) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace())",
      returning = "obj", argNames = "obj")
  public void afterReturningQueryResult(Object obj, JoinPoint thisJoinPoint,
      JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, obj);
      // A null result has nothing to scan, but finally still resets the flag and records the
      // statistic.
      if (obj != null) {
        TraceContextFactory.container.get().shouldTrace = false;
        // Strings read back from the database are treated as input
        ObjectScanner objectScanner = new ObjectScanner(new InputStringAction(thisJoinPoint,
            thisEnclosingJoinPointStaticPart, "@JPAResultSet"));
        objectScanner.processStringsRecursively(obj);
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("JpaAspect_02", System.nanoTime() - startTime);
    }
  }

  /**
   * Reports the string as reaching a sink only when StringUtils says it is derived from input;
   * other strings are ignored. Errors are logged and swallowed here so the calling advice can
   * carry on.
   */
  private void checkTainted(String value, JoinPoint joinPoint, JoinPoint.StaticPart enclosingStaticPart) {
    try {
      if (StringUtils.isBasedOnInput(value)) {
        // The invocation record captures the join point, the enclosing static part and its stack
        // trace, and is then handed to propagateSink with the query text as the single sink value.
        MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker
            .createMethodInvocationData(joinPoint, enclosingStaticPart, null, null,
                StackUtil.getStackTrace(enclosingStaticPart), true);
        new TaintSinkPropagation().propagateSink(changeOrigin, new String[]{value});
      }
    } catch (Exception e) {
      LoggerWrapper.error(e);
    }
  }

  /**
   * Runs before the entity is written, so the scanned strings are those about to be stored.
   */
  @Before(value = "(args(obj, ..) && ((call(public * javax.persistence.EntityManager+.persist(java.lang.Object)) || call(public * javax.persistence.EntityManager+.merge(java.lang.Object))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))",
      argNames = "obj")
  public void beforePersistOrMerge(Object obj, JoinPoint thisJoinPoint,
      JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
    long startTime = System.nanoTime();
    try {
      if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
        return;
      }
      AspectUtils.printJoinPointData(thisJoinPoint, obj);
      // With a null entity the scan is skipped, but breadcrumb extraction below still runs.
      if (obj != null) {
        TraceContextFactory.container.get().shouldTrace = false;
        ObjectScanner objectScanner = new ObjectScanner(new SinkStringAction(thisJoinPoint,
            thisEnclosingJoinPointStaticPart));
        objectScanner.processStringsRecursively(obj);
      }
      // Reads the database location from the calling object rather than from obj, so it can work
      // even when obj is null.
      extractDBInfoForServiceBreadcrumbsFromJoinPoint(thisJoinPoint);
    } catch (Exception e) {
      LoggerWrapper.error(e);
    } finally {
      TraceContextFactory.container.get().shouldTrace = true;
      TraceContextFactory.container.get().addAspectStatistic("JpaAspect_03", System.nanoTime() - startTime);
    }
  }

  /**
   * Does work only when the current context holds a service breadcrumb. The URL is reached through
   * getProducer and then the private fields jdbcConnectionAccess, connectionProvider, dataSource
   * and jdbcUrl. Any exception along the chain, including a null query, ends in the catch, which
   * logs a fixed message without the exception itself.
   */
  private void extractDBInfoForServiceBreadcrumbs(Object query) {
    try {
      ServiceBreadcrumb serviceBreadcrumb = TraceContextFactory.getFactory().getContext().getServiceBreadcrumb();
      if (serviceBreadcrumb != null) {
        // Walk the query's producer down to the data source to find the JDBC url
        Object producer = ReflectUtils.invokeMethod(query.getClass(), "getProducer", new Class<?>[0], query);
        Object jdbcConnectionAccess = ReflectUtils.getPrivateFieldValue(producer, "jdbcConnectionAccess");
        Object connectionProvider = ReflectUtils.getPrivateFieldValue(jdbcConnectionAccess, "connectionProvider");
        Object dataSource = ReflectUtils.getPrivateFieldValue(connectionProvider, "dataSource");
        String jdbcUrl = (String) ReflectUtils.getPrivateFieldValue(dataSource, "jdbcUrl");
        if (jdbcUrl != null) {
          // The URL is turned into a DBView whose vendor, database name and URL become the
          // metadata of one DB media entry.
          DBView dbView = DBViewFactory.getDBView(jdbcUrl);
          Media media = new Media(MediaType.DB);
          media.addSinkMetaData(MediaMetaDataType.DB_VENDOR, dbView.getVendor());
          media.addSinkMetaData(MediaMetaDataType.DB_NAME, dbView.getDbName());
          media.addSinkMetaData(MediaMetaDataType.DB_URL, dbView.getUrl());
          serviceBreadcrumb.addSink(media);
        } else {
          LoggerWrapper.info("Can't find jdbc Url in data source");
        }
      }
    } catch (Exception e) {
      LoggerWrapper.error("Can't extract DB connection information from JPA connection");
    }
  }

  /**
   * For a call pointcut, getThis() is the calling object, so this path needs the caller to hold an
   * entity manager in a field named em. From there it goes through getDelegate,
   * jdbcSessionContext, sessionFactory, its properties map, the hibernate.connection.datasource
   * entry, poolProperties and finally url.
   */
  private void extractDBInfoForServiceBreadcrumbsFromJoinPoint(JoinPoint joinPoint) {
    try {
      ServiceBreadcrumb serviceBreadcrumb = TraceContextFactory.getFactory().getContext().getServiceBreadcrumb();
      if (serviceBreadcrumb != null) {
        // Walk the caller's entity manager down to the pool properties to find the JDBC url
        Object em = ReflectUtils.getPrivateFieldValue(joinPoint.getThis(), "em");
        Object sessionImpl = ReflectUtils.invokeMethod(em.getClass(), "getDelegate", new Class<?>[0], em);
        Object jdbcSessionContext = ReflectUtils.getPrivateFieldValue(sessionImpl, "jdbcSessionContext");
        Object sessionFactory = ReflectUtils.getPrivateFieldValue(jdbcSessionContext, "sessionFactory");
        Map properties = (Map) ReflectUtils.getPrivateFieldValue(sessionFactory, "properties");
        Object dataSource = properties.get("hibernate.connection.datasource");
        Object poolProperties = ReflectUtils.getPrivateFieldValue(dataSource, "poolProperties");
        String jdbcUrl = (String) ReflectUtils.getPrivateFieldValue(poolProperties, "url");
        if (jdbcUrl != null) {
          DBView dbView = DBViewFactory.getDBView(jdbcUrl);
          Media media = new Media(MediaType.DB);
          media.addSinkMetaData(MediaMetaDataType.DB_VENDOR, dbView.getVendor());
          media.addSinkMetaData(MediaMetaDataType.DB_NAME, dbView.getDbName());
          media.addSinkMetaData(MediaMetaDataType.DB_URL, dbView.getUrl());
          serviceBreadcrumb.addSink(media);
        } else {
          LoggerWrapper.info("Can't find jdbc url in connection pool properties");
        }
      }
    } catch (Exception e) {
      // getTarget() is the EntityManager that received persist or merge, so the log names its
      // class.
      LoggerWrapper.error("Can't extract DB connection information from JPA connection: " +
          joinPoint.getTarget().getClass());
    }
  }
}
