package verticles;

import io.vertx.core.AbstractVerticle;

/** A verticle that Vert.x compiles from this source when it is deployed. */
public class HelloVerticle extends AbstractVerticle {
}
