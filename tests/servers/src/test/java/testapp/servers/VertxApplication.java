package testapp.servers;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;

/**
 * A Vert.x 3.9 application: a verticle whose HTTP server listens on the given port, and a second
 * verticle that Vert.x compiles from its source when it is deployed.
 */
public class VertxApplication {

    public static void main(String[] args) {
        Vertx vertx = Vertx.vertx();
        vertx.deployVerticle(new ShopVerticle(Integer.parseInt(args[0])));
        vertx.deployVerticle("verticles/HelloVerticle.java");
    }

    public static class ShopVerticle extends AbstractVerticle {
        private final int port;

        ShopVerticle(int port) {
            this.port = port;
        }

        @Override
        public void start() {
            vertx.createHttpServer().requestHandler(request -> request.response().end("ok")).listen(port, "localhost", server -> { });
        }
    }
}
