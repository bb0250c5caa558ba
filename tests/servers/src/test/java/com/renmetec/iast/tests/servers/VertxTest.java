package com.renmetec.iast.tests.servers;

import com.renmetec.iast.tests.AgentHarness;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A Vert.x 3.9 application in one JVM with the agent.
 */
class VertxTest {

    private static AgentHarness harness;
    private static File tmp;

    @BeforeAll
    static void start() throws Exception {
        tmp = new File(System.getProperty("workDir"), "vertx-tmp");
        tmp.mkdirs();
        harness = AgentHarness.start("vertx", "testapp.servers.VertxApplication", new String[]{"-Xmx1g", "-Djava.io.tmpdir=" + tmp + File.separator});
    }

    @AfterAll
    static void stop() throws InterruptedException {
        harness.stop();
    }

    @Test
    void registersTheVerticleWhenItsServerListens() throws Exception {
        harness.awaitCall("CALL POST /iast/agents/registration .*\"name\":\"testapp.servers.VertxApplication\\$ShopVerticle\",.*\"serverPort\":[1-9]");
    }

    @Test
    void writesOutTheVerticleCompiledFromItsSource() throws Exception {
        File compiled = new File(tmp, "Vertx/verticles/HelloVerticle.class");
        for (int i = 0; i < 1000 && !compiled.isFile(); i++) {
            Thread.sleep(300);
        }
        assertTrue(compiled.isFile());
    }
}
