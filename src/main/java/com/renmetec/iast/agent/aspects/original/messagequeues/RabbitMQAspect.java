/*
 * Intercepts RabbitMQ traffic in standalone trace contexts: consumption points
 * (Consumer.handleDelivery, Channel.basicGet and Spring's BlockingQueueConsumer.nextMessage) and
 * publishing (three Channel.basicPublish overloads). On consumption, the routing key, body and
 * headers are read by reflection, stored as queue data in the thread's trace context, and the body
 * is registered as a taint source. On publishing, breadcrumb headers are written into the message
 * properties and the body is checked as a taint sink. Every advice exits early when
 * returnImmediately is set. Each advice records its own elapsed time as an aspect statistic from a
 * finally block.
 */
package com.renmetec.iast.agent.aspects.original.messagequeues;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.StandaloneTraceContextUtil;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.QueueData;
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
import com.renmetec.iast.common.model.enums.RequestType;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Aspect
public class RabbitMQAspect {
	
	/**
	 * Used in place of a routing key, or as the body bytes after a basicGet, when reflection could
	 * not read the real value.
	 */
	public static final String NA = "N/A";

	
	/**
	 * args binds by position and count, so only the four-argument handleDelivery of a Consumer
	 * subtype matches. With if(), the boolean this method returns decides at runtime whether the
	 * advice runs, so it runs only while the current context is standalone.
	 */
	@Pointcut(value = "args(consumerTag, envelope, properties, body) && execution(public * com.rabbitmq.client.Consumer+.handleDelivery(..)) && if()", argNames = "consumerTag,envelope,properties,body")
	public static boolean isStandAloneHandleDelivery(final String consumerTag, final Object envelope, final Object properties, final byte[] body) {
		return TraceContextFactory.getFactory().getContext().standAlone;
	}
	
	/**
	 * Runs as before-advice, so queue data and the taint source exist before the consumer's own
	 * handler reads the body.
	 */
	@Before(value = "isStandAloneHandleDelivery(consumerTag,envelope,properties,body)", argNames = "consumerTag,envelope,properties,body")
	public void beforeHandleDelivery(final String consumerTag, final Object envelope, final Object properties, final byte[] body,
			final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		
		// Taken before the try so the finally block can record a duration on every path, including
		// the early return and a caught exception.
		long startTime = System.nanoTime();		
		try {
			// The return still passes through the finally block, so a statistic is recorded even
			// when nothing else is done.
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}			
			
			AspectUtils.printJoinPointData(thisJoinPoint,body);
			// Called before the queue data and source are recorded below, so they are written into
			// the context it handles for this QUEUE source.
			StandaloneTraceContextUtil.handleNewSourceForStandalone(thisJoinPoint, RequestType.QUEUE);
			String topic;
			try {
				// Invoked by name on the runtime class. Any RuntimeException, such as a missing
				// method or a null envelope, falls back to NA instead of aborting the advice.
				Object routingKeyObj = ReflectUtils.invokeMethod(envelope.getClass(), "getRoutingKey", new Class<?>[] {}, envelope);
				topic = (String) routingKeyObj;
			} catch (RuntimeException e) {
				LoggerWrapper.error("Can not extract routingKey field from RabbitMQ message", e);
				topic = RabbitMQAspect.NA;
			}
			// Starts empty so that a failed header read still hands setQueueData an empty map
			// rather than null.
			Map<String, String> headersMap = new HashMap<String, String>();
			try {
				@SuppressWarnings("unchecked")
				HashMap<String,Object> rawHeadersMap = (HashMap<String,Object>) ReflectUtils.invokeMethod(properties.getClass(), "getHeaders", new Class<?>[] {}, properties);
				for (Map.Entry<String, Object> entry : rawHeadersMap.entrySet()) {
				    // A null header value throws NullPointerException, which the catch below logs,
				    // so the map keeps only the entries copied before it.
				    headersMap.put(entry.getKey(), entry.getValue().toString());
				}
			} catch (RuntimeException e) {
				LoggerWrapper.error("Can not extract headers from RabbitMQ message", e);
			}
			
			setQueueData(topic, body, headersMap);
			addSource(thisJoinPoint, thisEnclosingJoinPointStaticPart, body);
		} catch (Exception e) {
			// Keeps any agent failure from reaching the application's delivery callback.
			LoggerWrapper.error(e);
		} finally {			
			// Each advice uses a distinct id, numbered 01 to 06 in the order they appear, so
			// timings can be told apart.
			TraceContextFactory.container.get().addAspectStatistic("RabbitMQAspect_01", System.nanoTime() - startTime);
		}	
	}
	
	/**
	 * call() matches the call site of basicGet on any Channel subtype with any arguments; the if()
	 * condition is the same standalone check as above.
	 */
	@Pointcut(value = "call(public * com.rabbitmq.client.Channel+.basicGet(..)) && if()")
	public static boolean isStandAloneBasicGet() {
		return TraceContextFactory.getFactory().getContext().standAlone;
	}
	
	/**
	 * The returned object is bound after basicGet completes normally; a thrown exception skips
	 * this advice.
	 */
	@AfterReturning(pointcut = "isStandAloneBasicGet()", returning = "getResponse", argNames = "getResponse")
	public void afterReturningBasicGet(final Object getResponse,
			final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		
		long startTime = System.nanoTime();		
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}			
			
			// A null response means no message was fetched, so nothing is recorded; only the
			// statistic in finally runs.
			if (getResponse != null) {
				AspectUtils.printJoinPointData(thisJoinPoint,getResponse);
				StandaloneTraceContextUtil.handleNewSourceForStandalone(thisJoinPoint, RequestType.QUEUE);
				
				byte [] body;
				try {
					body = (byte[]) ReflectUtils.invokeMethod(getResponse.getClass(), "getBody", new Class<?>[] {}, getResponse);
				} catch (RuntimeException e) {
					LoggerWrapper.error("Can not extract body field from RabbitMQ message", e);
					// With this fallback the source still gets a non-empty body, unlike
					// nextMessage, which falls back to an empty array.
					body = RabbitMQAspect.NA.getBytes();
				}
				
				String topic;
				try {
					// Two chained reflective reads; a failure in either one yields NA for the
					// topic.
					Object envelope = ReflectUtils.invokeMethod(getResponse.getClass(), "getEnvelope", new Class<?>[] {}, getResponse);
					Object routingKeyObj = ReflectUtils.invokeMethod(envelope.getClass(), "getRoutingKey", new Class<?>[] {}, envelope);
					topic = (String) routingKeyObj;
				} catch (RuntimeException e) {
					LoggerWrapper.error("Can not extract RoutingKey field from RabbitMQ message", e);
					topic = RabbitMQAspect.NA;
				}
				Map<String, String> headersMap = new HashMap<String, String>();
				try {					
					// Headers sit one level deeper here, on the properties object of the response.
					Object props = ReflectUtils.invokeMethod(getResponse.getClass(), "getProps", new Class<?>[] {}, getResponse);
					@SuppressWarnings("unchecked")
					HashMap<String,Object> rawHeadersMap = (HashMap<String,Object>) ReflectUtils.invokeMethod(props.getClass(), "getHeaders", new Class<?>[] {}, props);					
					for (Map.Entry<String, Object> entry : rawHeadersMap.entrySet()) {
					    headersMap.put(entry.getKey(), entry.getValue().toString());
					}
				} catch (RuntimeException e) {
					LoggerWrapper.error("Can not extract headers from RabbitMQ message", e);
				}
				
				setQueueData(topic, body, headersMap);
				addSource(thisJoinPoint, thisEnclosingJoinPointStaticPart, body);				
			}
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {			
			TraceContextFactory.container.get().addAspectStatistic("RabbitMQAspect_02", System.nanoTime() - startTime);
		}
	}
	
	@Pointcut(value = "call(public * org.springframework.amqp.rabbit.listener.BlockingQueueConsumer.nextMessage(..)) && if()")
	public static boolean isStandAloneNextMessage() {
		return TraceContextFactory.getFactory().getContext().standAlone;
	}
	
	/**
	 * The bound message is null when nextMessage yields nothing, and that case is skipped below.
	 */
	@AfterReturning(pointcut = "isStandAloneNextMessage()", returning = "message", argNames = "message")
	public void afterReturningNextMessage(final Object message,
			final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		
		long startTime = System.nanoTime();		
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}			

			if (message != null) {
				AspectUtils.printJoinPointData(thisJoinPoint,message);
				StandaloneTraceContextUtil.handleNewSourceForStandalone(thisJoinPoint, RequestType.QUEUE);
				
				byte[] body;
				try {
					body = (byte[]) ReflectUtils.invokeMethod(message.getClass(), "getBody", new Class<?>[] {}, message);
				} catch (RuntimeException e) {
					LoggerWrapper.error("Can not extract body field from RabbitMQ message", e);
					// An empty array makes the stored queue body an empty string and the
					// registered source zero bytes long.
					body = new byte[0];
				}
				
				Object props;
				try {					
					props = ReflectUtils.invokeMethod(message.getClass(), "getMessageProperties", new Class<?>[] {}, message);
				} catch (RuntimeException e) {
					LoggerWrapper.error("Can not extract properties field from RabbitMQ message", e);
					props = RabbitMQAspect.NA;
				}
				
				String topic;
				try {					
					props = ReflectUtils.invokeMethod(message.getClass(), "getMessageProperties", new Class<?>[] {}, message);
					// Spring's message properties expose the routing key as the received routing
					// key, not through an envelope.
					topic = (String) ReflectUtils.invokeMethod(props.getClass(), "getReceivedRoutingKey", new Class<?>[] {}, props);
				} catch (RuntimeException e) {
					LoggerWrapper.error("Can not extract topic field from RabbitMQ message", e);
					topic = RabbitMQAspect.NA;
				}
				
				Map<String, String> queueHeadersMap = new HashMap<String, String>();
				try {					
					@SuppressWarnings("unchecked")
					HashMap<String,Object> rawHeadersMap = (HashMap<String,Object>) ReflectUtils.invokeMethod(props.getClass(), "getHeaders", new Class<?>[] {}, props);

					for (Map.Entry<String, Object> entry : rawHeadersMap.entrySet()) {
					    queueHeadersMap.put(entry.getKey(), entry.getValue().toString());
					}
				} catch (RuntimeException e) {
					LoggerWrapper.error("Can not extract headers from RabbitMQ message", e);					
				}
				
				// Queue data must be stored before handleMicroServiceContext runs, because that
				// method reads the topic back from the context's queue data.
				setQueueData(topic, body, queueHeadersMap);
				addSource(thisJoinPoint, thisEnclosingJoinPointStaticPart, body);
				
				//Propagate breadcrumb trails information
				if (ConfigurationSetup.getConfig().getAgentConfig().isEnableBreadcrumbTrails()) {
	                // Headers are read again as raw objects because the breadcrumb identifiers are
	                // needed as stored, not as the strings built above.
	                Map<String,Object> headersMap = (Map<String, Object>) ReflectUtils.invokeMethod(props.getClass(), "getHeaders", new Class<?>[] {}, props);
	                handleMicroServiceContext(headersMap);
				}				
			}
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {			
			TraceContextFactory.container.get().addAspectStatistic("RabbitMQAspect_03", System.nanoTime() - startTime);
		}
	}
	
	/**
	 * Matches only the five-argument basicPublish that takes a mandatory flag. args selects the
	 * overload by argument count and types, so each publish advice here fires for one overload
	 * only.
	 */
	@Pointcut(value = "args(exchange, routingKey, mandatory, props, message) && execution(public * com.rabbitmq.client.Channel+.basicPublish(..)) && if()", argNames = "exchange,routingKey,mandatory,props,message")
	public static boolean isStandAlonePublishMandatory(final String exchange, final String routingKey, final boolean mandatory, final Object props, final byte[] message) {
		return TraceContextFactory.getFactory().getContext().standAlone;
	}
	
	/**
	 * Before-advice, so the breadcrumb headers are in the properties before the channel sends
	 * them.
	 */
	@Before(value = "isStandAlonePublishMandatory(exchange,routingKey,mandatory,props,message)", argNames = "exchange,routingKey,mandatory,props,message")
	public void beforeBasicPublishWithMandatory(final String exchange, final String routingKey, final boolean mandatory, final Object props, final byte[] message,
			final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		
		long startTime = System.nanoTime();		
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}			

			// Headers are injected first; checkTainted catches its own exceptions, so a failure
			// there cannot undo the header change.
			handleServiceBreadcrumbs(props, routingKey);
			checkTainted(message,thisJoinPoint,thisEnclosingJoinPointStaticPart);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {			
			TraceContextFactory.container.get().addAspectStatistic("RabbitMQAspect_04", System.nanoTime() - startTime);
		}
	}

	/**
	 * Four-argument overload without the mandatory flag.
	 */
	@Pointcut(value = "args(exchange, routingKey, props, message) && execution(public * com.rabbitmq.client.Channel+.basicPublish(..)) && if()", argNames = "exchange,routingKey,props,message")
	public static boolean isStandAlonePublish(final String exchange, final String routingKey, final Object props, final byte[] message) {
		return TraceContextFactory.getFactory().getContext().standAlone;
	}
	
	@Before(value = "isStandAlonePublish(exchange,routingKey,props,message)", argNames = "exchange,routingKey,props,message")
	public void beforeBasicPublish(final String exchange, final String routingKey, final Object props, final byte[] message,
			final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
		long startTime = System.nanoTime();		
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}			
			
			handleServiceBreadcrumbs(props, routingKey);
			checkTainted(message,thisJoinPoint,thisEnclosingJoinPointStaticPart);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {			
			TraceContextFactory.container.get().addAspectStatistic("RabbitMQAspect_05", System.nanoTime() - startTime);
		}
	}

	/**
	 * Six-argument overload with both mandatory and immediate flags.
	 */
	@Pointcut(value = "args(exchange, routingKey, mandatory, immediate, props, message) && execution(public * com.rabbitmq.client.Channel+.basicPublish(..)) && if()", argNames = "exchange,routingKey,mandatory,immediate,props,message")
	public static boolean isStandAlonePublishImmediate(final String exchange, final String routingKey, final boolean mandatory,
			final boolean immediate, final Object props, final byte[] message) {
		return TraceContextFactory.getFactory().getContext().standAlone;
	}
	
	@Before(value = "isStandAlonePublishImmediate(exchange,routingKey,mandatory,immediate,props,message)", argNames = "exchange,routingKey,mandatory,immediate,props,message")
	public void beforeBasicPublishWithImmediate(final String exchange, final String routingKey, final boolean mandatory,
			final boolean immediate, final Object props, final byte[] message,
			final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {
	
		long startTime = System.nanoTime();		
		try {
			if(ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
				return;
			}			

			handleServiceBreadcrumbs(props, routingKey);
			checkTainted(message,thisJoinPoint,thisEnclosingJoinPointStaticPart);
		} catch (Exception e) {
			LoggerWrapper.error(e);
		} finally {			
			TraceContextFactory.container.get().addAspectStatistic("RabbitMQAspect_06", System.nanoTime() - startTime);
		}
	}	
	
	@SuppressWarnings("unchecked")
	private void handleServiceBreadcrumbs(final Object props, final String routingKey) throws IllegalAccessException {
		if (ConfigurationSetup.getConfig().getAgentConfig().isEnableBreadcrumbTrails()) {
			// Propagate breadcrumb trails information
			TraceContext traceContext = TraceContextFactory.getFactory().getContext();
			ServiceBreadcrumb serviceBreadcrumb = traceContext.getServiceBreadcrumb(); 			
			if (serviceBreadcrumb != null) {
				if (props != null) {
					Map<String,Object> headersMap = (Map<String, Object>) ReflectUtils.invokeMethod(props.getClass(), "getHeaders", new Class<?>[] {}, props);
					// The headers are copied into a new map because line 303 stores an
					// unmodifiable map, and publishing the same properties again would otherwise
					// fail on put. A null headers map starts from an empty map.
					HashMap<String,Object> map = headersMap == null ? new HashMap<String, Object>() : new HashMap<String, Object>(headersMap);
					// These two keys are what handleMicroServiceContext looks up on the consuming
					// side to continue the same breadcrumb flow.
					map.put(ServiceBreadcrumb.CX_UUID, serviceBreadcrumb.getUuid());
					
					map.put(ServiceBreadcrumb.CX_SEQUENCE, serviceBreadcrumb.getSequenceId());
					// The field is looked up on the runtime class and made accessible, so the
					// write works without a setter.
					Field headersField = ReflectUtils.findDeclaredField(props.getClass(), "headers");
					headersField.setAccessible(true);					
					headersField.set(props, Collections.unmodifiableMap(map));
				} else {
					LoggerWrapper.debug("RabbitMQ produce message without BasicProperties. Can't add ServiceBreadcrumb");
				}
				// The sink is added even when props is null, so the breadcrumb still records the
				// routing key although no headers could be attached.
				Media media = new Media(MediaType.RABBITMQ);
				media.addSinkMetaData(MediaMetaDataType.RABBITMQ_ROUTING_KEY, routingKey);
				serviceBreadcrumb.addSink(media);
			}
		}
	}
	
	/**
	 * Runs only when StringUtils.checkInput accepts the value. The invocation data is built with
	 * the enclosing stack trace and a true flag, and then the message is propagated as a sink.
	 * Exceptions are logged here, so the calling advice still reaches its finally block.
	 */
	private void checkTainted(Object value, final JoinPoint joinPoint, final JoinPoint.StaticPart enclosingStaticPart) {
		try {
			if (StringUtils.checkInput(value)) {
				MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(joinPoint, enclosingStaticPart,
						null, null, StackUtil.getStackTrace(enclosingStaticPart), true);
				new TaintSinkPropagation().propagateSink(value, changeOrigin);
			}
		} catch (Exception e) {	
			LoggerWrapper.error(e);	
		}
	}
	
	/**
	 * Continues or starts a breadcrumb flow from received headers. If a uuid header is present,
	 * the flow continues with the incoming sequence plus one. For example, a sequence header of
	 * "4" gives 5, and a missing sequence gives 1. Without a uuid, a new flow starts. A
	 * non-numeric sequence throws NumberFormatException, which the calling advice logs, and no
	 * breadcrumb is set.
	 */
	private void handleMicroServiceContext(final Map<String, Object> headersMap) {
		if (ConfigurationSetup.getConfig().getAgentConfig().isEnableBreadcrumbTrails()) {
			TraceContext traceContext = TraceContextFactory.getFactory().getContext();
			Media media = new Media(MediaType.RABBITMQ);
			// The routing key comes from the queue data stored just before this call, not from the
			// headers.
			media.addSinkMetaData(MediaMetaDataType.RABBITMQ_ROUTING_KEY, traceContext.getQueueData().getTopic());
			Object uuid = headersMap.get(ServiceBreadcrumb.CX_UUID);
			Object sequence = headersMap.get(ServiceBreadcrumb.CX_SEQUENCE);
			if (uuid != null) {
				long seqLong=0;
				if (sequence != null) {
					seqLong = Long.parseLong(sequence.toString()); 
				}
				traceContext.setServiceBreadcrumbFromSourceEvent(media, uuid.toString(), seqLong + 1);
			} else {
				traceContext.startNewServiceBreadcrumbFlow(media);
			}
		}
	}
	/**
	 * Replaces the context's queue data with a new record. The body is decoded with the platform
	 * default charset through new String(byte[]).
	 */
	private static void setQueueData(String topic, byte[] body, Map<String, String> headersMap) {
		TraceContext context = TraceContextFactory.container.get();
		QueueData queueData = new QueueData(topic, new String(body), headersMap);
		context.setQueueData(queueData);
	}
	/**
	 * Builds invocation data for the intercepted join point and registers the raw body bytes as a
	 * taint source labelled "RabbitMQConsumer" in the thread's string tracker.
	 */
	private void addSource(JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, final byte[] body) {
		TraceContext context = TraceContextFactory.container.get();
		MethodInvocationData changeOrigin = 
				TraceContextFactory.getFactory().getContext().getThreadMethodInvocationDataTracker().
				createMethodInvocationData(thisJoinPoint,thisEnclosingJoinPointStaticPart, null, body.toString());
	    context.getThreadStringTracker().addSourceAsByte(changeOrigin, body, "RabbitMQConsumer");
	}
}
