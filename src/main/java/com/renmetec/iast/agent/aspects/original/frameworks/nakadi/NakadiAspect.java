package com.renmetec.iast.agent.aspects.original.frameworks.nakadi;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.StandaloneTraceContextUtil;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.QueueData;
import com.renmetec.iast.agent.utils.AspectUtils;
import com.renmetec.iast.agent.utils.InputStringAction;
import com.renmetec.iast.agent.utils.ObjectScanner;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.enums.RequestType;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

/**
 * An aspect that is responsible for Tracking data received from Nakadi messages.
 */
@Aspect
public class NakadiAspect {
    /**
     * Stored instead of the event value or type when it cannot be read, or when the batch holds
     * more than one event.
     */
    public static final String NA = "N/A";

    @Before(value = "(args(record) && (execution(public * nakadi.StreamObserver+.onNext(..)) && ifOnNext()))", argNames = "record")
    public void beforeOnNext(Object record, JoinPoint joinPoint, JoinPoint.StaticPart enclosingJoinPointStaticPart) {
        long startTime = System.nanoTime();
        try {
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) {
                return;
            }
            AspectUtils.printJoinPointData(joinPoint, null);
            // The record is read by reflection, by method name only. A null record or a missing
            // accessor throws into the outer catch, and the batch is skipped.
            Object streamBatch = ReflectUtils.invokeMethod(record.getClass(), "streamBatch",
                    new Class[]{}, record);
            boolean streamBatchIsEmpty = (boolean) ReflectUtils.invokeMethod(streamBatch.getClass(), "isEmpty",
                    new Class[]{}, streamBatch);

            if (!streamBatchIsEmpty) {
                List events = (List) ReflectUtils.invokeMethod(streamBatch.getClass(), "events",
                        new Class[]{}, streamBatch);

                // Registers this consumer call as a new source before the trace context is fetched
                // and filled below.
                StandaloneTraceContextUtil.handleNewSourceForStandalone(joinPoint, RequestType.QUEUE);
                TraceContext traceContext = TraceContextFactory.container.get();
                //the data and metadata accessors are resolved once from the class of the first event
                Method eventEventDataMethod = ReflectUtils.getMethod(events.get(0).getClass(), "data");
                Method eventMetadataMethod = ReflectUtils.getMethod(events.get(0).getClass(), "metadata");
                // Each event is read with the accessors found on the first event. An event of
                // another class makes invoke throw, and that field falls back to NA.
                for (Object event : events) {
                    Object value = null;
                    Object type = null;
                    try {
                        value = eventEventDataMethod.invoke(event);
                    } catch (Exception e) {
                        LoggerWrapper.error("Can not extract value field from Spring Kafka message", e);
                        value = NA;
                    }
                    try {
                        Object metadata = eventMetadataMethod.invoke(event);
                        type = ReflectUtils.invokeMethod(metadata.getClass(), "eventType",
                                new Class[]{}, metadata);
                    } catch (Exception e) {
                        LoggerWrapper.error("Can not extract headers field from Spring Kafka message", e);
                        type = NA;
                    }
                    //events is the complete batch for handling the message in a given consumer,
                    // if there is one message in the batch so it means we can extract the value,
                    // we don't want to mislead with the first value if there are more than one message in the batch.
                    QueueData queueData = null;
                    if (events.size() == 1) {
                        // A null data or event type throws here. The exception leaves the loop for
                        // the outer catch, and the remaining events are not processed.
                        queueData = new QueueData(type.toString(), value.toString(), new HashMap<>());
                    } else {
                        queueData = new QueueData(type.toString(), NA, new HashMap<>());
                    }
                    // Overwritten on every iteration, so after the loop the context holds the
                    // queue data of the last event only.
                    traceContext.setQueueData(queueData);
                    // Track the strings of all the events in the batch as input
                    InputStringAction callback = new InputStringAction(joinPoint, enclosingJoinPointStaticPart, "@NakadiStream");
                    ObjectScanner scanner = new ObjectScanner(callback);
                    scanner.processStringsRecursively(events);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContext traceContext = TraceContextFactory.container.get();
            traceContext.addAspectStatistic("nakadiAspect_01", System.nanoTime() - startTime);
        }
    }

    /**
     * Advice runs only when the current trace context is flagged standAlone.
     */
    @Pointcut("if()")
    public static final boolean ifOnNext() {
        TraceContext traceContext = TraceContextFactory.getFactory().getContext();
        return traceContext.standAlone;
    }
}
