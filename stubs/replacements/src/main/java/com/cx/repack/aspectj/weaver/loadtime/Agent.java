/*
 * Stand-in for the relocated AspectJ load-time weaver's Agent class, which the agent's weaver build
 * extended with openModule: it installs the (real, relocated) AspectJ class pre-processor as a
 * transformer, keeps the Instrumentation, and opens module packages through it.
 */
package com.cx.repack.aspectj.weaver.loadtime;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class Agent {

    private static Instrumentation instrumentation;

    private static final ClassFileTransformer transformer = new ClassPreProcessorAgentAdapter();

    public static void premain(String options, Instrumentation instrumentation) {
        agentmain(options, instrumentation);
    }

    public static synchronized void agentmain(String options, Instrumentation instrumentation) {
        if (Agent.instrumentation == null) {
            Agent.instrumentation = instrumentation;
            instrumentation.addTransformer(transformer);
        }
    }

    public static Instrumentation getInstrumentation() {
        if (instrumentation == null) {
            throw new UnsupportedOperationException("The weaver agent was not started");
        }
        return instrumentation;
    }

    /** Opens the package of target, in its module, to the module of reader. */
    public static void openModule(Class<?> target, Class<?> reader) {
        Module module = target.getModule();
        String packageName = target.getPackageName();
        if (!module.isOpen(packageName, reader.getModule())) {
            getInstrumentation().redefineModule(module, Collections.emptySet(), Collections.emptyMap(),
                    Map.of(packageName, Set.of(reader.getModule())), Collections.emptySet(), Collections.emptyMap());
        }
    }
}
