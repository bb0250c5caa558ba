package com.renmetec.iast.agent.aspects.original.messagequeues;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.StandaloneTraceContextUtil;
import com.renmetec.iast.agent.context.TraceContext;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.dto.QueueData;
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
import com.renmetec.iast.common.model.enums.RequestType;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.cx.repack.aspectj.lang.JoinPoint;
import com.cx.repack.aspectj.lang.NoAspectBoundException;
import com.cx.repack.aspectj.lang.annotation.AfterReturning;
import com.cx.repack.aspectj.lang.annotation.Aspect;
import com.cx.repack.aspectj.lang.annotation.Before;
import com.cx.repack.aspectj.lang.annotation.Pointcut;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * AspectJ class aspect (Singleton) for capturing Apache Kafka on Message events.
 * This aspect uses either a Kafka Consumer / Producer or a Spring Kafka Listener.
 * The main functions for all cases are very similar, and relies on a common extension to the
 * TraceContext called QueueData.
 */
@Aspect
public class KafkaAspect {

    /**
     * This is the placeholder stored when a record's value or topic cannot be read.
     */
    public final static String NA = "N/A";

    /**
     * After return hook.
     * Parses the data in the ConsumerRecord into the TraceContext.
     * This is the global Aspect hook for Vanilla Kafka clients.
     */
    @AfterReturning(
            pointcut = "(call(public * org.apache.kafka.clients.consumer.Consumer+.poll(..)) && cxAjc$if$1$c18588e())",
            returning = "consumerRecords", argNames = "consumerRecords")
    public void afterReturningConsumerPoll( final Object consumerRecords, final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart )
    {
        long kafkaAspect_01_startTime = System.nanoTime();
        try {

            // The check sits inside the try so the early return still reaches the timing in
            // finally.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;

            if (consumerRecords != null) {
                //Do nothing if the list is empty.
                int count = (int) ReflectUtils.invokeMethod(consumerRecords.getClass(),"count", new Class<?>[]{}, consumerRecords);
                // Empty polls are skipped, so an idle poll loop does not start a new trace context
                // on every call.
                if (count > 0){
                    AspectUtils.printJoinPointData(thisJoinPoint, consumerRecords);

                    // Ensure that we start a new trace context
                    StandaloneTraceContextUtil.handleNewSourceForStandalone(thisJoinPoint, RequestType.QUEUE);

                    // This path copies headers into QueueData but does not restore breadcrumbs
                    // from them. Only the Spring listener path does that.
                    handleIncomingNativeKafkaMessage( consumerRecords, thisJoinPoint, thisEnclosingJoinPointStaticPart );
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // Collect performance metric
            TraceContext context = TraceContextFactory.container.get();
            // This runs in finally, so the timing is recorded on the early return and when an
            // exception was logged as well.
            context.addAspectStatistic("kafkaAspect_01", System.nanoTime() - kafkaAspect_01_startTime);
        }
    }

    /**
     * This afterReturn advise runs when the MessagingMessageListenerAdapter has converted
     * the consumer record into a messaging message, before the listener method is executed
     * (this could be the method passed in the KafkaListener annotation, or it could be a different method name).
     *
     */
    @AfterReturning(
            pointcut = "(args(consumerRecord, ack) && (call(protected * org.springframework.kafka.listener.adapter.MessagingMessageListenerAdapter+.toMessagingMessage(..)) && cxAjc$if$2$c18588e()))",
            returning = "message", argNames = "consumerRecord,ack,message")
    public void afterReturningToMessagingMessage(final Object consumerRecord, final Object ack, final Object message, final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart  )
    {
        long kafkaAspect_02_startTime = System.nanoTime();
        try {

            // The check sits inside the try so the early return still reaches the timing in
            // finally.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;

            AspectUtils.printJoinPointData(thisJoinPoint, consumerRecord);
            // Must run before the breadcrumb step below, because handleMicroServiceContext reads
            // the topic from the QueueData set here.
            handleIncomingSpringKafkaMessage( consumerRecord, message, thisJoinPoint, thisEnclosingJoinPointStaticPart );

            //Propagate the breadcrumbs.
            if (ConfigurationSetup.getConfig().getAgentConfig().isEnableBreadcrumbTrails()) {
                Object headers = ReflectUtils.invokeMethod(message.getClass(),"getHeaders", new Class<?>[]{}, message);

                HashMap<String, byte[]> map = (HashMap<String, byte[]>)ReflectUtils.invokeMethod(headers.getClass(),"getRawHeaders",
                        new Class<?>[]{}, headers);

                // A missing header yields null, and handleMicroServiceContext then starts a new
                // breadcrumb flow instead of continuing one.
                byte[] uuid = map.get(ServiceBreadcrumb.CX_UUID);
                byte[] sequence = map.get(ServiceBreadcrumb.CX_SEQUENCE);
                handleMicroServiceContext(uuid, sequence);
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // Collect performance metric
            TraceContext context = TraceContextFactory.container.get();
            context.addAspectStatistic("kafkaAspect_02", System.nanoTime() - kafkaAspect_02_startTime);
        }
    }

    /**
     * This afterReturn advise runs when the MessagingMessageListenerAdapter has converted
     * the consumer record into a messaging message, before the listener method is executed
     * (this could be the method passed in the KafkaListener annotation, or it could be a different method name).
     *
     */
    @AfterReturning(
            pointcut = "(args(consumerRecord, ack, consumer) && (call(protected * org.springframework.kafka.listener.adapter.MessagingMessageListenerAdapter+.toMessagingMessage(..)) && cxAjc$if$3$c18588e()))",
            returning = "message", argNames = "consumerRecord,ack,consumer,message")
    public void afterReturningToMessagingMessageWithConsumer(final Object consumerRecord, final Object ack, final Object consumer, final Object message, final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart  )
    {
        long kafkaAspect_03_startTime = System.nanoTime();
        try {

            // The check sits inside the try so the early return still reaches the timing in
            // finally.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;

            AspectUtils.printJoinPointData(thisJoinPoint, consumerRecord);
            // Must run before the breadcrumb step below, because handleMicroServiceContext reads
            // the topic from the QueueData set here.
            handleIncomingSpringKafkaMessage( consumerRecord, message, thisJoinPoint, thisEnclosingJoinPointStaticPart );

            //Propagate the breadcrumbs.
            if (ConfigurationSetup.getConfig().getAgentConfig().isEnableBreadcrumbTrails()) {
                Object headers = ReflectUtils.invokeMethod(message.getClass(),"getHeaders", new Class<?>[]{}, message);

                HashMap<String, byte[]> map = (HashMap<String, byte[]>)ReflectUtils.invokeMethod(headers.getClass(),"getRawHeaders",
                        new Class<?>[]{}, headers);

                // A missing header yields null, and handleMicroServiceContext then starts a new
                // breadcrumb flow instead of continuing one.
                byte[] uuid = map.get(ServiceBreadcrumb.CX_UUID);
                byte[] sequence = map.get(ServiceBreadcrumb.CX_SEQUENCE);
                handleMicroServiceContext(uuid, sequence);
            }

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // Collect performance metric
            TraceContext context = TraceContextFactory.container.get();
            context.addAspectStatistic("kafkaAspect_03", System.nanoTime() - kafkaAspect_03_startTime);
        }
    }

    /**
     * Advise for all calls to org.apache.kafka.clients.producer.Producer.send()
     *
     * We need to:
     * 1. Send the breadcrumb ID and sequence as record headers, if a breadcrumb exists.
     * 2. Check the record value as a sink.
     */
    @Before(value = "(args(producerRecord, callback) && (call(public * org.apache.kafka.clients.producer.Producer+.send(..)) && (!within(org.springframework.kafka.core.DefaultKafkaProducerFactory..*) && cxAjc$if$4$c18588e())))",
            argNames = "producerRecord,callback")
    public void beforeProducerSendWithCallback(final Object producerRecord, final Object callback,
                                    final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {

        long kafkaAspect_04_startTime = System.nanoTime();
        try {

            // The check sits inside the try so the early return still reaches the timing in
            // finally.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;

            //Set the breadcrumbs data.
            setBreadcrumbsData(producerRecord);

            // This advice runs before send, so the breadcrumb headers added above travel with the
            // record. The value is checked whether or not breadcrumbs are enabled.
            Object value = ReflectUtils.invokeMethod(producerRecord.getClass(),"value",
                    new Class<?>[]{}, producerRecord);

            //Check the sink.
            checkTainted(value, thisJoinPoint, thisEnclosingJoinPointStaticPart);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // Collect performance metric
            TraceContext context = TraceContextFactory.container.get();
            context.addAspectStatistic("kafkaAspect_04", System.nanoTime() - kafkaAspect_04_startTime);
        }
    }

    /**
     * Advise for all calls to org.apache.kafka.clients.producer.Producer.send()
     *
     * We need to:
     * 1. Send the breadcrumb ID and sequence as record headers, if a breadcrumb exists.
     * 2. Check the record value as a sink.
     */
    @Before(value = "(args(producerRecord) && (call(public * org.apache.kafka.clients.producer.Producer+.send(..)) && (!within(org.springframework.kafka.core.DefaultKafkaProducerFactory..*) && cxAjc$if$5$c18588e())))",
            argNames = "producerRecord")
    public void beforeProducerSend(final Object producerRecord,
                                               final JoinPoint thisJoinPoint, final JoinPoint.EnclosingStaticPart thisEnclosingJoinPointStaticPart) {

        long kafkaAspect_05_startTime = System.nanoTime();
        try {

            // The check sits inside the try so the early return still reaches the timing in
            // finally.
            if (ConfigurationSetup.getConfig().getAgentConfig().returnImmediately) return;

            //Set the breadcrumbs data.
            setBreadcrumbsData(producerRecord);

            // This advice runs before send, so the breadcrumb headers added above travel with the
            // record. The value is checked whether or not breadcrumbs are enabled.
            Object value = ReflectUtils.invokeMethod(producerRecord.getClass(),"value",
                    new Class<?>[]{}, producerRecord);

            //Check the sink.
            checkTainted(value, thisJoinPoint, thisEnclosingJoinPointStaticPart);

        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            // Collect performance metric
            TraceContext context = TraceContextFactory.container.get();
            context.addAspectStatistic("kafkaAspect_05", System.nanoTime() - kafkaAspect_05_startTime);
        }
    }

    /**
     * Sets the Breadcrumbs on Kafka headers, and adds a new sink Media object to the current ServiceBreadcrumb.
     *
     * @param producerRecord Kafka Message Payload to update headers.
     */
    private void setBreadcrumbsData(final Object producerRecord) {
        if (ConfigurationSetup.getConfig().getAgentConfig().isEnableBreadcrumbTrails()) {
            TraceContext traceContext = TraceContextFactory.getFactory().getContext();
            ServiceBreadcrumb serviceBreadcrumb = traceContext.getServiceBreadcrumb();

            // Without a current breadcrumb flow (no uuid yet, as after a plain poll), no headers
            // are added and no sink Media is recorded. The value is still checked as a sink
            // afterwards.
            if (serviceBreadcrumb != null && serviceBreadcrumb.getUuid() != null) {
                Object headers = ReflectUtils.invokeMethod(producerRecord.getClass(),"headers", new Class<?>[]{}, producerRecord);

                // Kafka's Headers.add appends and does not replace. A record passed to send twice
                // carries two uuid/sequence pairs.
                ReflectUtils.invokeMethod(headers.getClass(),"add", new Class<?>[]{String.class, byte[].class}, headers,
                        ServiceBreadcrumb.CX_UUID, serviceBreadcrumb.getUuid().getBytes());

                ReflectUtils.invokeMethod(headers.getClass(),"add", new Class<?>[]{String.class, byte[].class}, headers,
                        ServiceBreadcrumb.CX_SEQUENCE, longToBytes(serviceBreadcrumb.getSequenceId()));

                Media media = new Media(MediaType.KAFKA);
                String topic = (String) ReflectUtils.invokeMethod(producerRecord.getClass(),"topic", new Class<?>[]{}, producerRecord);
                media.addSinkMetaData(MediaMetaDataType.KAFKA_TOPIC, topic);
                serviceBreadcrumb.addSink(media);
            }
        }
    }

    /**
     * Updates the TraceContext with a new ServiceBreadcrumb object.
     *
     * @param uuid Breadcrumb UUID.
     * @param sequence Breadcrumb Sequence.
     */
    private void handleMicroServiceContext(byte[] uuid, byte[] sequence) {

        TraceContext traceContext = TraceContextFactory.getFactory().getContext();
        Media media = new Media(MediaType.KAFKA);
        // The topic comes from the QueueData that the record handler has just set, so this must
        // run after handleIncomingSpringKafkaMessage. For a batch, that is the last record's
        // topic.
        media.addSinkMetaData(MediaMetaDataType.KAFKA_TOPIC, traceContext.getQueueData().getTopic());

        try {
            // With no uuid header, any sequence header is ignored and a fresh flow is started.
            if (uuid != null) {
                // This decodes with the platform default charset, the same one
                // getUuid().getBytes() uses when the producer side writes the header.
                String uuidStr = new String((uuid));

                long seqLong = 0;
                if (sequence != null) {
                    seqLong = bytesToLong(sequence);
                }

                // The sequence read from the message is advanced by one for this hop. For example,
                // an incoming sequence of 3 becomes 4, and a missing sequence header becomes 0 + 1
                // = 1.
                traceContext.setServiceBreadcrumbFromSourceEvent(media, uuidStr, seqLong + 1);
                LoggerWrapper.debug("Breadcrumbs from input. uuid '{}', sequence '{}'", uuid, seqLong);
            } else {
                traceContext.startNewServiceBreadcrumbFlow(media);
            }
        } catch (Exception e) {
            // A malformed uuid or sequence header is only logged, so the advice carries on without
            // a breadcrumb for this message.
            LoggerWrapper.error("Can not extract headers field from Spring Kafka message", e);
        }
    }

    /**
     * Sets a new QueueData object in the TraceContext.
     *
     * @param topic QueueData topic.
     * @param messagePayload QueueData message payload.
     * @param headers QueueData headers.
     */
    private void setQueueData(final String topic, final String messagePayload, final Map<String, String> headers)
    {
        final TraceContext context = TraceContextFactory.container.get();
        QueueData queueData = new QueueData(topic, messagePayload, headers);
        context.setQueueData(queueData);
    }

    /**
     * Takes incoming Kafka data and proceeds to parse it.
     * - Ensures context is set.
     * - Tries to parse the incoming data.
     * - Then iterates and processes the ConsumeRecord objects.
     *
     * @param consumerRecord Spring Kafka Consumer Record objects.
     * @param message Spring Kafka Message abstraction.
     * @param thisJoinPoint Spring Kafka joinPoint.
     * @param thisEnclosingJoinPointStaticPart Spring Kafka staticPart.
     */
    public void handleIncomingSpringKafkaMessage( final Object consumerRecord,final Object message, final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {
        // Ensure that we start a new trace context
        StandaloneTraceContextUtil.handleNewSourceForStandalone(thisJoinPoint, RequestType.QUEUE);

        if (consumerRecord != null) {
            // The class name is matched exactly, so a subclass of ConsumerRecord is not handled
            // here. It falls to the Collection check and otherwise only logs.
            if (consumerRecord.getClass().getName().equals("org.apache.kafka.clients.consumer.ConsumerRecord")) {
                processSpringKafkaRecord(consumerRecord, message, thisJoinPoint, thisEnclosingJoinPointStaticPart);
            } else if ( consumerRecord instanceof Collection) {
                Collection<?> consumerRecords = (Collection<?>)consumerRecord;
                for (Object consumerRecordItem: consumerRecords) {
                    // Every record in a batch is paired with the same message, so they all get
                    // that message's headers. Each call overwrites QueueData, so the last record's
                    // data remains.
                    processSpringKafkaRecord(consumerRecordItem, message, thisJoinPoint, thisEnclosingJoinPointStaticPart);
                }
            } else {
                LoggerWrapper.debug("Can not parse Kafka input from type: " + consumerRecord.getClass().getName());
            }
        }
    }

    /**
     * Takes incoming Kafka data and proceeds to parse it.
     * - Iterates over the ConsumerRecords and processes each ConsumerRecord object.
     *
     * @param consumerRecords Kafka Consumer Record objects.
     * @param thisJoinPoint Kafka joinPoint.
     * @param thisEnclosingJoinPointStaticPart Kafka staticPart.
     */
    public void handleIncomingNativeKafkaMessage( final Object consumerRecords, final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {

        // This walks every record returned by the poll. Each one replaces QueueData in turn, so
        // the last record's data remains.
        Iterator<Object> iterator = (Iterator<Object>) ReflectUtils.invokeMethod(consumerRecords.getClass(),"iterator", new Class<?>[]{}, consumerRecords);
        while (iterator.hasNext()) {
            Object consumerRecord = iterator.next();
            processNativeKafkaRecord( consumerRecord, thisJoinPoint, thisEnclosingJoinPointStaticPart );
        }
    }

    /**
     * Takes incoming Spring Kafka data and proceeds to parse it.
     * - Parses out the value, topic, and headers field.
     * - Marshalls headers into a <String,String> Map.
     * - Sets the QueueData, then iterates over the ConsumeRecord value field.
     *
     * @param consumerRecord Spring Kafka Consumer Record objects.
     * @param message Spring Kafka Message abstraction.
     * @param thisJoinPoint Spring Kafka joinPoint.
     * @param thisEnclosingJoinPointStaticPart Spring Kafka staticPart.
     */
    @SuppressWarnings("unchecked")
    public void processSpringKafkaRecord(final Object consumerRecord,final  Object message, final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {

        Object value;
        try {
            value = ReflectUtils.invokeMethod(consumerRecord.getClass(),"value", new Class<?>[]{}, consumerRecord);
        } catch (RuntimeException e) {
            LoggerWrapper.error("Can not extract value field from Spring Kafka message", e);
            // A value that cannot be read becomes "N/A", so QueueData still gets a payload and the
            // scanner sees only that placeholder.
            value = NA;
        }

        String topic;
        try {
            topic = (String) ReflectUtils.invokeMethod(consumerRecord.getClass(),"topic", new Class<?>[]{}, consumerRecord);
        } catch (RuntimeException e) {
            LoggerWrapper.error("Can not extract topic field from Spring Kafka message", e);
            // A topic that cannot be read is recorded as "N/A" rather than aborting the record.
            topic = NA;
        }

        Map<String, String> headers = new HashMap<>();
        try {
            Object springKafkaHeaders = ReflectUtils.invokeMethod(message.getClass(),"getHeaders", new Class<?>[]{}, message);
            HashMap<String, Object> map = (HashMap<String, Object>) ReflectUtils.invokeMethod(springKafkaHeaders.getClass(),"getRawHeaders",
                    new Class<?>[]{}, springKafkaHeaders);

            Set<Map.Entry<String, Object>> entries = map.entrySet();
            for (Map.Entry<String, Object> entrie: entries) {
                headers.put(entrie.getKey(), entrie.getValue().toString());
            }
        }
        catch (RuntimeException e) {
            LoggerWrapper.error("Can not extract headers field from Spring Kafka message", e);
            // Any headers copied before the failure are discarded, leaving QueueData with an empty
            // map.
            headers = new HashMap<>();
        }

        // Set the QueueData
        setQueueData(topic, value == null ? NA : value.toString(),headers);

        // Scan the incoming payload for input strings.
        ObjectScanner objectScanner = new ObjectScanner(new InputStringAction(thisJoinPoint,thisEnclosingJoinPointStaticPart, "@KafkaConsumer"));
        objectScanner.processStringsRecursively(value);
    }

    /**
     * Takes incoming Kafka data and proceeds to parse it.
     * - Parses out the value, topic, and headers field.
     * - Marshalls headers into a <String,String> Map.
     * - Sets the QueueData, then iterates over the ConsumeRecord value field.
     *
     * @param consumerRecord Kafka Consumer Record objects.
     * @param thisJoinPoint Kafka joinPoint.
     * @param thisEnclosingJoinPointStaticPart Kafka staticPart.
     */
    @SuppressWarnings("unchecked")
    public void processNativeKafkaRecord(final Object consumerRecord, final JoinPoint thisJoinPoint, final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart ) {

        Object value;
        try {
            value = ReflectUtils.invokeMethod(consumerRecord.getClass(),"value", new Class<?>[]{}, consumerRecord);
        } catch (RuntimeException e) {
            LoggerWrapper.error("Can not extract value field from Kafka message", e);
            value = NA;
        }

        String topic;
        try {
            topic = (String) ReflectUtils.invokeMethod(consumerRecord.getClass(),"topic", new Class<?>[]{}, consumerRecord);
        } catch (RuntimeException e) {
            LoggerWrapper.error("Can not extract topic field from Kafka message", e);
            topic = NA;
        }

        Map<String, String> headers = new HashMap<>();
        try {
            Object recordHeaders = ReflectUtils.invokeMethod(consumerRecord.getClass(),"headers", new Class<?>[]{}, consumerRecord);
            Object[] myHeaders = (Object[]) ReflectUtils.invokeMethod(recordHeaders.getClass(),"toArray", new Class<?>[]{}, recordHeaders);

            for (int i = 0; i < myHeaders.length; i++) {
                String key = (String) ReflectUtils.invokeMethod(myHeaders[i].getClass(),"key", new Class<?>[]{}, myHeaders[i]);
                byte[] value1 = (byte[]) ReflectUtils.invokeMethod(myHeaders[i].getClass(),"value", new Class<?>[]{}, myHeaders[i]);
                headers.put(key, new String(value1));
            }
        } catch (RuntimeException e) {
            // Unlike the Spring path, headers copied before a failure are kept in the map.
            LoggerWrapper.error("Can not extract headers field from Kafka message", e);
        }

        // Set the QueueData
        setQueueData(topic, value == null ? NA : value.toString(),headers);

        // Scan the incoming payload for input strings.
        ObjectScanner objectScanner = new ObjectScanner(new InputStringAction(thisJoinPoint,thisEnclosingJoinPointStaticPart, "@KafkaConsumer"));
        objectScanner.processStringsRecursively(value);
    }

    private void checkTainted(Object tainted,
                              final JoinPoint thisJoinPoint,
                              final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart) {
        try {
            // Only values that pass checkInput are reported as a sink. Other values are ignored
            // without error.
            if (StringUtils.checkInput(tainted)) {
                TraceContext ctx = TraceContextFactory.container.get();

                MethodInvocationData methodInvocationData =
                        ctx.threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint,
                                thisEnclosingJoinPointStaticPart,
                                null,
                                null,
                                StackUtil.getStackTrace(thisEnclosingJoinPointStaticPart),
                                true);

                TaintSinkPropagation sink = new TaintSinkPropagation();
                sink.propagateSink(tainted, methodInvocationData);
            }
        } catch (Exception e) {
            // A failure here is only logged, so it never stops the producer's send.
            LoggerWrapper.error(e);
        }
    }

    /**
     * This writes 8 bytes, big-endian by ByteBuffer default. For example, 1 becomes 00 00 00 00 00
     * 00 00 01. bytesToLong reads the same layout back.
     */
    public byte[] longToBytes(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(x);
        return buffer.array();
    }

    /**
     * The input must be exactly 8 bytes, matching longToBytes. With more than 8 bytes, put throws
     * BufferOverflowException. With fewer, getLong throws BufferUnderflowException. Either one is
     * caught in handleMicroServiceContext.
     */
    public long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(bytes);
        buffer.flip();
        return buffer.getLong();
    }

    // if() pointcut conditions: the advice applies only in a standalone context.
    @Pointcut("if()")
    public static final boolean cxAjc$if$1$c18588e()
    {
        // This guard is evaluated before the advice body. None of the advice runs unless the
        // current trace context is standalone.
        return TraceContextFactory.getFactory().getContext().standAlone;
    }

    /**
     * Same standalone guard.
     */
    @Pointcut("if()")
    public static final boolean cxAjc$if$2$c18588e()
    {
        return TraceContextFactory.getFactory().getContext().standAlone;
    }

    /**
     * Same standalone guard.
     */
    @Pointcut("if()")
    public static final boolean cxAjc$if$3$c18588e()
    {
        return TraceContextFactory.getFactory().getContext().standAlone;
    }

    /**
     * Same standalone guard.
     */
    @Pointcut("if()")
    public static final boolean cxAjc$if$4$c18588e()
    {
        return TraceContextFactory.getFactory().getContext().standAlone;
    }

    /**
     * Same standalone guard.
     */
    @Pointcut("if()")
    public static final boolean cxAjc$if$5$c18588e()
    {
        return TraceContextFactory.getFactory().getContext().standAlone;
    }

    private static Throwable initFailureCause;
    public static KafkaAspect aspectOf() {
        // The instance stays null only if static initialisation failed. In that case every lookup
        // throws, carrying the original cause.
        if (KafkaAspect.cxAjc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_renmetec_iast_agent_aspects_original_messagequeues_KafkaAspect", KafkaAspect.initFailureCause);
        } return KafkaAspect.cxAjc$perSingletonInstance;
    }

    /**
     * This is false exactly when the static initialiser could not create the instance.
     */
    public static boolean hasAspect() {
        return KafkaAspect.cxAjc$perSingletonInstance != null;
    }

    public KafkaAspect() {
    }

    private static void postClinit() {
        KafkaAspect.cxAjc$perSingletonInstance = new KafkaAspect();
    }

    static {
        // A failure while creating the singleton is kept, not rethrown. Class loading then
        // succeeds, and aspectOf reports the cause later.
        try {
            KafkaAspect.postClinit();
        } catch (Throwable ex) {
            KafkaAspect.initFailureCause = ex;
        }
    }

    public static KafkaAspect cxAjc$perSingletonInstance;
}
