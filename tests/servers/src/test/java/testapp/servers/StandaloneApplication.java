/*
 * Runs the stand-alone application. main starts a JDK HttpServer whose /greet handler echoes the
 * URI query and creates the H2 prices table. It then runs five message flows one after another,
 * each on a new thread. Kafka and RabbitMQ deliver ORDER and send it on, while Nakadi and gRPC
 * hand ORDER to Prices.find, so the table must exist before they start. No broker is involved:
 * deliveries come from MockConsumer, QueueChannel and direct calls of onNext and handleDelivery.
 */
package testapp.servers;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.impl.recovery.AutorecoveringChannel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * A stand-alone application (run with -Dcx.standalone=yes): the JDK's HttpServer on the given port
 * greets by the URI query, and at start each message queue hands one order, on its own thread, to
 * a consumer that passes it on (Kafka, RabbitMQ) or looks its price up (Nakadi, gRPC).
 */
public class StandaloneApplication {

    /**
     * This is the order text every flow delivers; Prices.find puts it between quotes in its WHERE
     * clause.
     */
    static final String ORDER = "apple' OR '1'='1";

    public static void main(String[] args) throws Exception {
        // args[0] is the port; a backlog of 0 lets the system choose its default.
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/greet", new GreetHandler());
        server.start();
        // Nakadi and gRPC call Prices.find, which reads this table, so the table is created before
        // any flow runs.
        WebServersApplication.Prices.create();
        for (Runnable flow : new Runnable[]{StandaloneApplication::kafka, StandaloneApplication::rabbitGet,
                StandaloneApplication::rabbitDelivery, StandaloneApplication::nakadi, StandaloneApplication::grpc}) {
            Thread thread = new Thread(flow);
            thread.start();
            // join keeps the flows sequential: each thread finishes before the next starts, so no
            // two messages overlap.
            thread.join();
        }
    }

    /** Writes the query into the response body. */
    public static class GreetHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // getQuery returns the decoded query, so /greet?name=world gives the 16-byte body
            // Hello name=world; a request without a query gives Hello null.
            byte[] body = ("Hello " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            // The exact length is sent first, because the body stream may only be written after
            // the headers.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static void kafka() {
        TopicPartition orders = new TopicPartition("kafka-orders", 0);
        MockConsumer<String, String> consumer = new MockConsumer<>("earliest");
        // MockConsumer accepts records only for assigned partitions, so the assignment must come
        // before addRecord.
        consumer.assign(Collections.singletonList(orders));
        // With the earliest reset strategy, poll starts the partition at its beginning offset,
        // which must be known. Here it is 0, the offset of the record added next.
        consumer.updateBeginningOffsets(Collections.singletonMap(orders, 0L));
        consumer.addRecord(new ConsumerRecord<>("kafka-orders", 0, 0L, "order", ORDER));
        MockProducer<String, String> producer = new MockProducer<>(true, null, new StringSerializer(), new StringSerializer());
        for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(100))) {
            producer.send(new ProducerRecord<>("audit", "order " + record.value()));
        }
    }

    static void rabbitGet() {
        try {
            Channel channel = new QueueChannel();
            // QueueChannel answers without a broker, so the queue name only ends up as the
            // envelope's routing key.
            GetResponse response = channel.basicGet("rabbit-orders", true);
            channel.basicPublish("", "audit", null, ("order " + new String(response.getBody(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void rabbitDelivery() {
        try {
            Channel channel = new QueueChannel();
            new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
                    channel.basicPublish("", "audit", null, ("payment " + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                }
            }.handleDelivery("consumer", new Envelope(1, false, "", "rabbit-payments"),
                    new AMQP.BasicProperties.Builder().headers(Collections.emptyMap()).build(), ORDER.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A channel without a broker: basicGet hands out one order, basicPublish drops the message. */
    static class QueueChannel extends AutorecoveringChannel {
        QueueChannel() {
            // There is no connection or delegate; only basicGet and basicPublish are overridden,
            // and the flows call nothing else on it.
            super(null, null);
        }

        @Override
        public GetResponse basicGet(String queue, boolean autoAck) {
            // Each call returns a new GetResponse with ORDER as the body, the queue as the routing
            // key and a message count of 0.
            return new GetResponse(new Envelope(1, false, "", queue), new AMQP.BasicProperties(), ORDER.getBytes(StandardCharsets.UTF_8), 0);
        }

        @Override
        public void basicPublish(String exchange, String routingKey, AMQP.BasicProperties props, byte[] body) {
        }
    }

    static void nakadi() {
        new PriceObserver().onNext(new BatchRecord());
    }

    /** Looks up the price of each event's order. */
    public static class PriceObserver implements nakadi.StreamObserver<BatchRecord> {
        @Override
        public void onNext(BatchRecord record) {
            // streamBatch returns the record itself, and events holds a single Event, so find runs
            // once, with ORDER.
            for (Event event : record.streamBatch().events()) {
                WebServersApplication.Prices.find(event.data());
            }
        }
    }

    /** A Nakadi batch record, batch and event, read by the agent by their accessor names. */
    public static class BatchRecord {
        public BatchRecord streamBatch() {
            return this;
        }

        public boolean isEmpty() {
            return false;
        }

        public List<Event> events() {
            return Collections.singletonList(new Event());
        }
    }

    public static class Event {
        private final String data = ORDER;

        public String data() {
            return data;
        }

        public Event metadata() {
            return this;
        }

        /**
         * This name becomes the request's topic, nakadi-orders.
         */
        public String eventType() {
            return "nakadi-orders";
        }
    }

    /**
     * A unary call through grpc's in-process transport: the service looks the order's price up. The
     * server runs its calls on the caller's thread, so the message and the half-close that runs the
     * service are always on one thread (on grpc's executor they may land on two).
     */
    static void grpc() {
        // Both directions use Utf8, so request and response are plain strings.
        MethodDescriptor<String, String> price = MethodDescriptor.<String, String>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("orders.Prices/Find")
                .setRequestMarshaller(new Utf8()).setResponseMarshaller(new Utf8()).build();
        ServerServiceDefinition service = ServerServiceDefinition.builder("orders.Prices")
                .addMethod(price, ServerCalls.asyncUnaryCall((order, response) -> {
                    response.onNext(WebServersApplication.Prices.find(order));
                    response.onCompleted();
                })).build();
        try {
            // The server and the channel find each other by the in-process name orders; start can
            // throw the IOException caught below.
            Server server = InProcessServerBuilder.forName("orders").directExecutor().addService(service).build().start();
            ManagedChannel channel = InProcessChannelBuilder.forName("orders").build();
            // Blocks until the single response arrives; the response itself is not used.
            ClientCalls.blockingUnaryCall(channel, price, CallOptions.DEFAULT, ORDER);
            channel.shutdownNow();
            server.shutdownNow();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Strings as UTF-8 bytes. */
    static class Utf8 implements MethodDescriptor.Marshaller<String> {
        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            try {
                // available sizes the array to the bytes the stream reports; read may fill fewer,
                // so the string uses its count. An empty string gives a zero-length array, read
                // returns 0 and the result is empty.
                byte[] bytes = new byte[stream.available()];
                return new String(bytes, 0, stream.read(bytes), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
