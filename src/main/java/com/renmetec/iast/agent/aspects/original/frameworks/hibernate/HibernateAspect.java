/*
 * Watches Hibernate sessions for query strings that are based on input, for saved entities that
 * are based on input, and for query results. Before a query is created or an entity is saved, an
 * input-based value is reported as a sink through TaintSinkPropagation, and the database URL is
 * added to the context's service breadcrumb. After a query returns, every string in the result is
 * scanned with an InputStringAction tagged "@HibernateResultSet". Advice that does tracked work
 * clears the thread's shouldTrace flag first, every advice sets it to true in finally, and each
 * records its elapsed time under a fixed statistic key.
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
public class HibernateAspect {

	/**
	 * org.hibernate.Session.createSQLQuery and createQuery Advice
	 */
	@Before(value = "(args(sql, ..) && ((call(public * org.hibernate.Session+.createSQLQuery(java.lang.String)) || (call(public * org.hibernate.Session+.createQuery(java.lang.String, ..)) || (call(public * org.hibernate.classic.Session+.createSQLQuery(java.lang.String, ..)) || (call(public * org.hibernate.query.QueryProducer+.createQuery(java.lang.String, ..)) || (call(public * org.hibernate.query.QueryProducer+.createNativeQuery(java.lang.String, ..)) || call(public * org.hibernate.SharedSessionContract+.createSQLQuery(java.lang.String))))))) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "sql")
	public void beforeCreateQuery(String sql,
			JoinPoint thisJoinPoint,
			JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		// Started before the returnImmediately check, so skipped runs are timed too, and the
		// finally block still resets shouldTrace.
		long startTime = System.nanoTime();
		try{
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
		    }
			AspectUtils.printJoinPointData(thisJoinPoint, null);
			TraceContextFactory.container.get().shouldTrace = false;

			// The taint check comes first. Because checkTainted catches its own exceptions, a
			// failure there never prevents the breadcrumb extraction on the next line.
			checkTainted( sql, thisJoinPoint, thisEnclosingJoinPointStaticPart);
			extractDBInfoForServiceBreadcrumbs(thisJoinPoint);

		 } catch ( Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("HibernateAspect_01", System.nanoTime() - startTime);
		}
	}

	@AfterReturning(pointcut = "(call(public * org.hibernate.Query+.uniqueResult()) || (call(public * org.hibernate.Query+.getSingleResult()) || (call(public * org.hibernate.query.Query+.getResultList()) || call(public * org.hibernate.query.Query+.list()))))", returning = "obj", argNames = "obj")
	public void afterQueryResult(Object obj, JoinPoint thisJoinPoint,
			JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		long startTime = System.nanoTime();
		try{
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
		    }
			// A null result, such as uniqueResult with no matching row, is skipped without
			// clearing shouldTrace; the finally block still sets it to true.
			if (obj != null) {
				AspectUtils.printJoinPointData(thisJoinPoint, obj);
				TraceContextFactory.container.get().shouldTrace = false;
				// Walks the returned object or list recursively and hands each string found to an
				// InputStringAction tagged "@HibernateResultSet".
				ObjectScanner objectScanner = new ObjectScanner(new InputStringAction(thisJoinPoint,
						thisEnclosingJoinPointStaticPart, "@HibernateResultSet"));
				objectScanner.processStringsRecursively(obj);
			}
		 } catch ( Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("HibernateAspect_02", System.nanoTime() - startTime);
		}
	}

	/**
	 * Returns the thread's shouldTrace flag; the sql argument is not consulted.
	 */
	public static final boolean isTracingQuery(String sql) {
		return TraceContextFactory.container.get().shouldTrace;
	}

	/**
	 * Reports str as reaching a sink only when StringUtils.isBasedOnInput accepts it. In that case
	 * it builds a MethodInvocationData for the call site with its stack trace, then propagates the
	 * sink with str as the single value. Exceptions are logged here and not passed to the caller.
	 */
	private void checkTainted(String str, JoinPoint thisJoinPoint,
			JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
	        try {
		    if (StringUtils.isBasedOnInput(str)) {
			MethodInvocationData operationData = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,
					thisEnclosingJoinPointStaticPart, null, null, StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart), true);
			TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
			taintSinkPropagation.propagateSink(operationData, new String[]{str});
		}
	        } catch (Exception e) {
	            LoggerWrapper.error(e);
	        }
	}

	@Before(value = "(args(obj) && (call(* org.hibernate.Session+.save(java.lang.Object)) && com.renmetec.iast.agent.aspects.CommonPointcuts.shouldTrace()))", argNames = "obj")
	public void beforeSave(Object obj, JoinPoint thisJoinPoint,
			JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		long startTime = System.nanoTime();
		try{
			if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
		    }
			AspectUtils.printJoinPointData(thisJoinPoint, obj);
			// The whole entity is tested rather than a single string. The object overload of
			// propagateSink then passes the entity on together with the call-site data.
			if (StringUtils.isBasedOnInput(obj)) {
				TraceContextFactory.container.get().shouldTrace = false;
				MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,
						thisEnclosingJoinPointStaticPart, null, null, StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart),
						true);
				TaintSinkPropagation taintSinkPropagation = new TaintSinkPropagation();
				taintSinkPropagation.propagateSink(obj, changeOrigin);
			}

			// Runs even when the entity is not input-based, so each traced save can add its
			// database to the breadcrumb.
			extractDBInfoForServiceBreadcrumbs(thisJoinPoint);
		 } catch ( Exception e) {
			LoggerWrapper.error(e);
		} finally {
			TraceContextFactory.container.get().shouldTrace = true;
			TraceContextFactory.container.get().addAspectStatistic("JpaAspect_04", System.nanoTime() - startTime);
		}
	}

	/**
	 * Returns the thread's shouldTrace flag; obj is not consulted.
	 */
	public static final boolean isTracingSave(Object obj) {

		return TraceContextFactory.container.get().shouldTrace;
	}

	/**
	 * Adds a DB sink to the current service breadcrumb, if one exists, by reading the session
	 * factory's properties through reflection. It calls getFactory on the call target, then
	 * getProperties, then reads the hibernate.connection.url key. DBViewFactory turns that URL
	 * into the vendor, database name and URL that are recorded as metadata.
	 */
	private void extractDBInfoForServiceBreadcrumbs(JoinPoint thisJoinPoint) {
		try {
			ServiceBreadcrumb serviceBreadcrumb = TraceContextFactory.getFactory().getContext().getServiceBreadcrumb();
			if (serviceBreadcrumb != null) {
				// A null factory or a null properties map throws on the following lines and ends
				// in the catch below. That catch logs only the target class, not the exception.
				Object factory = ReflectUtils.invokeMethod(thisJoinPoint.getTarget().getClass(), "getFactory", new Class[] {}, thisJoinPoint.getTarget());
				Map map = (Map) ReflectUtils.invokeMethod(factory.getClass(), "getProperties", new Class[] {}, factory);
				String url = (String) map.get("hibernate.connection.url");
				if (url != null) {
					DBView dbView = DBViewFactory.getDBView(url);
					Media media = new Media(MediaType.DB);
					media.addSinkMetaData(MediaMetaDataType.DB_VENDOR, dbView.getVendor());
					media.addSinkMetaData(MediaMetaDataType.DB_NAME, dbView.getDbName());
					media.addSinkMetaData(MediaMetaDataType.DB_URL, dbView.getUrl());
					serviceBreadcrumb.addSink(media);
				} else {
					// A missing URL adds nothing to the breadcrumb and is only logged at info
					// level.
					LoggerWrapper.info("Can't find hibernate.connection.url in connection properties");
				}

			}
		} catch(Exception e) {
			LoggerWrapper.error("Can't extract DB connection information from Hibernate connection: "+ thisJoinPoint.getTarget().getClass());
		}
	}

}
