/*
 * Builds a dynamic proxy that implements Logger and routes every call to a handler holding the
 * class name, which picks the real logger at call time. A logger can therefore be created before
 * the logger it writes to is known.
 */
package com.renmetec.iast.agent.utils.logger;

import java.lang.reflect.Proxy;

/**
 * Hands out agent loggers. Each one is a proxy whose calls go through a LoggerProxyInvocationHandler,
 * so the target logger is picked again on every call.
 */
public class LoggerFactory {

    private LoggerFactory() {
    }

    /**
     * The handler falls back to the logger named after the given class when the thread has no scan.
     */
    public static Logger getLogger(Class<?> clazz) {
        // Logger's own class loader defines the proxy, so the proxy can see the Logger interface.
        return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class},
                new LoggerProxyInvocationHandler(clazz.getName()));
    }
}
