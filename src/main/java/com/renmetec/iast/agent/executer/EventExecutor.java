/*
 * Runs agent I/O tasks on one shared thread pool with a bounded queue, whose sizes come from the
 * agent configuration. The only instance is built when the class loads; getExecutor returns it,
 * execute hands tasks to the pool, and shutdown drains it. Tasks that find both the pool and the
 * queue full are dropped with a log entry, rather than run on the caller's thread or thrown back
 * to it.
 */
package com.renmetec.iast.agent.executer;

import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({"unused", "NullableProblems", "ResultOfMethodCallIgnored"})
public class EventExecutor implements Executor {

    private static final String IAST_TERMINATED_BEFORE_ALL_DATA_WAS_SENT = "IAST terminated before all data was sent.";
    private static final EventExecutor eventExecutorInstance = new EventExecutor();
    // Static, but assigned only in the private constructor, which runs once for the singleton
    // instance.
    private static ThreadPoolExecutor exeService;
    private final BlockingQueue<Runnable> queue;

    private EventExecutor() {
        // Threads are daemons so pending work does not keep the JVM alive, and their context class
        // loader is the one that loaded AgentConfig; if setting these fails, the error is logged
        // and the thread is still returned.
        ThreadFactory threadFactory = new ThreadFactory() {
            private final AtomicInteger poolNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(final Runnable runnable) {
                Thread thread = Executors.defaultThreadFactory().newThread(runnable);
                try {
                    thread.setName("IAST Agent I/O " + poolNumber.getAndIncrement());
                    thread.setContextClassLoader(AgentConfig.class.getClassLoader());
                    thread.setDaemon(true);
                } catch (Exception e) {
                    LoggerWrapper.error(e);
                }
                return thread;
            }
        };

        AgentConfig agentConfig = ConfigurationSetup.getConfig().getAgentConfig();
        queue = new ArrayBlockingQueue<>(agentConfig.getExecutorQueueCapacity());
        // Threads above the core size are created only once the queue is full, and end after 120
        // seconds idle; when both the pool and the queue are full, the handler below drops the
        // task.
        exeService = new ThreadPoolExecutor(
                agentConfig.getExecutorCorePoolSize(),
                agentConfig.getExecutorMaxPoolSize(),
                120,
                TimeUnit.SECONDS,
                queue,
                threadFactory,
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        try {
                            LoggerWrapper.error("I/O queue is full. Dropping " + r);
                            LoggerWrapper.error("Queue size - " + queue.remainingCapacity());
                        } catch (Exception ignored) {
                            // failures while logging a rejected task are ignored
                        }

                    }
                });
    }

    public static EventExecutor getExecutor() {
        return eventExecutorInstance;
    }

    @Override
    public void execute(Runnable event) {
        try {
            // Warns when less than 20% of the configured capacity is free; with a capacity of
            // 1000, the warning starts once remaining capacity falls below 200, that is, with more
            // than 800 tasks queued.
            if (queue.remainingCapacity() <
                    ((float) ConfigurationSetup.getConfig().getAgentConfig().getExecutorQueueCapacity() * 0.2)) {
                LoggerWrapper.warn("I/O queue is over 80% capacity.");
            }
            exeService.execute(event);
        } catch (Throwable t) {
            LoggerWrapper.error("Failed to execute the request", t);
        }
    }

    // Stops new submissions, then waits at most 30 seconds for queued and running tasks; a timeout
    // or an interruption logs that not all data was sent, and tasks still pending are not
    // cancelled.
    public void shutdown() {
        try {
            if (exeService != null) {
                exeService.shutdown();
                boolean finished = false;

                LoggerWrapper.debug("Sent total of " + exeService.getCompletedTaskCount() + " events.");

                try {
                    finished = exeService.awaitTermination(30, TimeUnit.SECONDS);
                    if (!finished) {
                        LoggerWrapper.warn(IAST_TERMINATED_BEFORE_ALL_DATA_WAS_SENT);
                    }
                } catch (InterruptedException e) {
                    if (!finished) {
                        LoggerWrapper.warn(IAST_TERMINATED_BEFORE_ALL_DATA_WAS_SENT);
                    }

                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }
}
