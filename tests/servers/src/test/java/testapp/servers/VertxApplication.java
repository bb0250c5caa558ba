/*
 * Deploys two verticles. The first is the one Vert.x compiles from verticles/HelloVerticle.java.
 * Once that deployment completes, it deploys ShopVerticle, whose start registers an event-bus
 * consumer, opens a shared H2 client and routes GET requests on localhost at the given port. Each
 * route passes the name parameter or cookie to a response, a directory, an SQL query or, through
 * the event bus, the consumer that makes a directory.
 */
package testapp.servers;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.web.Router;

/**
 * A Vert.x 3.9 application: a verticle that Vert.x compiles from its source when it is deployed,
 * then a verticle whose HTTP server listens on the given port. Its routes take the request's name
 * parameter (or cookie) to the response, a directory, an SQL query and, through the event bus, a
 * directory.
 */
public class VertxApplication {

    public static void main(String[] args) {
        Vertx vertx = Vertx.vertx();
        // The completion handler ignores its result, so ShopVerticle is deployed whether or not
        // the compilation succeeded.
        vertx.deployVerticle("verticles/HelloVerticle.java", compiled -> vertx.deployVerticle(new ShopVerticle(Integer.parseInt(args[0]))));
    }

    public static class ShopVerticle extends AbstractVerticle {
        private final int port;

        ShopVerticle(int port) {
            this.port = port;
        }

        @Override
        public void start() {
            String dir = System.getProperty("java.io.tmpdir");
            JDBCClient db = JDBCClient.createShared(vertx, new JsonObject().put("url", "jdbc:h2:mem:shop").put("driver_class", "org.h2.Driver"));
            vertx.eventBus().<String>consumer("orders", message -> {
                // The path is dir followed directly by orders/ and the message body; the reply
                // lets /order's request end its response.
                vertx.fileSystem().mkdirsBlocking(dir + "orders/" + message.body());
                message.reply("made");
            });
            Router router = Router.router(vertx);
            // A missing name parameter gives null, so the body reads Hello null.
            router.get("/greet").handler(context -> context.response().end("Hello " + context.request().getParam("name")));
            router.get("/bye").handler(context -> context.response().end("Bye " + context.request().getParam("name"), "UTF-8"));
            router.get("/shout").handler(context -> {
                // Chunked mode must be set before write, because no Content-Length is given.
                HttpServerResponse response = context.response().setChunked(true);
                // queryParam returns every value of name and the first is used, so a request
                // without it fails here.
                response.write("Hi " + context.queryParam("name").get(0));
                response.end();
            });
            router.get("/mkdir").handler(context -> {
                vertx.fileSystem().mkdirsBlocking(dir + context.request().getParam("name"));
                context.response().end();
            });
            router.get("/cookie").handler(context -> {
                vertx.fileSystem().mkdirsBlocking(dir + context.getCookie("name").getValue());
                context.response().end();
            });
            router.get("/buffer").handler(context -> {
                vertx.fileSystem().mkdirsBlocking(dir + Buffer.buffer(context.request().getParam("name")).toString());
                context.response().end();
            });
            // The query's result is ignored; the response ends when the query completes, whether
            // it failed or not.
            router.get("/price").handler(context -> db.query("SELECT 1 FROM DUAL WHERE 'apple' = '" + context.request().getParam("name") + "'",
                    result -> context.response().end()));
            router.get("/order").handler(context -> vertx.eventBus().request("orders", context.request().getParam("name"), reply -> context.response().end()));
            vertx.createHttpServer().requestHandler(router).listen(port, "localhost", server -> { });
        }
    }
}
