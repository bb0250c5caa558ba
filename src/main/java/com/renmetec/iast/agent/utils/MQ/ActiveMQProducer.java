/*
 * Sends Serializable objects as JMS object messages to named ActiveMQ queues, keeping one producer
 * per queue name in a static map. getInstance builds a producer on the first request for a name,
 * and its constructor runs initMQ to read the agent configuration and open the connection,
 * session, queue and producer. send wraps each object in an ObjectMessage. The static isMQEnabled
 * flag is shared by every instance, and initMQ, close, the send failure path and the static
 * isMQEnabled() all read or write it.
 */
package com.renmetec.iast.agent.utils.MQ;

import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.repackaged.apache.activemq.ActiveMQConnection;
import com.renmetec.repackaged.apache.activemq.ActiveMQConnectionFactory;
import com.renmetec.repackaged.javax.jms.Destination;
import com.renmetec.repackaged.javax.jms.MessageProducer;
import com.renmetec.repackaged.javax.jms.ObjectMessage;
import com.renmetec.repackaged.javax.jms.Session;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Helper class for sending objects over ActiveMQ
 */
public class ActiveMQProducer {

    /**
     * Static and shared: overwritten on each initMQ, or loaded lazily by isMQEnabled() if no
     * instance has been built yet.
     */
    private static AgentConfig agentConfig = null;
    /**
     * One flag for all queues; initMQ, close and repeated send failures can set it false for every
     * instance at once.
     */
    private static boolean isMQEnabled = false;
    /**
     * Keyed by queue name; close removes an entry, so the next getInstance for that name connects
     * again.
     */
    private static HashMap<String, ActiveMQProducer> instanceArr = new HashMap<>();

    private ActiveMQConnectionFactory connectionFactory = null;
    private ActiveMQConnection connection = null;            
    private Session session = null;
    private Destination destination = null;
    private MessageProducer producer = null;
    private String queueName;
    private String MQUser;
    private String MQPass;
    /**
     * Counts failed sends over the instance's life; a successful send never resets it.
     */
    private int numberOfFailures = 0;
    private final static int MAX_NUMBER_OF_FAILURES = 10;

    public static class MQConstants {
        public static final String MANAGER_REQUEST_QUEUE = "MANAGER.REQUEST";
        public static final String SECURITY_HANDLER_TAINT_QUEUE = "SECURITY_HANDLER.TAINT";
    }

    private ActiveMQProducer(String nameOfQueue) {
        this.queueName = nameOfQueue;
        initMQ();
    }


    /**
     * The first call for a name connects in the constructor; later calls return the cached
     * instance, even if its connection has failed.
     */
    public static ActiveMQProducer getInstance(String queueName) {
        ActiveMQProducer instance;
        if (!instanceArr.containsKey(queueName)) {
            instance = new ActiveMQProducer(queueName);
            instanceArr.put(queueName, instance);
        } else {
            instance = instanceArr.get(queueName);
        }
        return instance;
    }

    private void initMQ() {
        try {
            // Configuration is re-read on every init, replacing the shared static value.
            agentConfig = ConfigurationSetup.getConfig().getAgentConfig();
            isMQEnabled = agentConfig.isMQEnabled();
            LoggerWrapper.info("com.renmetec.repackaged.MQ Agent initialization for Queue " + queueName + ", enabled=" + isMQEnabled);

            if(isMQEnabled){
                MQUser = agentConfig.getMQUser();
                MQPass = agentConfig.getMQPass();
                connectionFactory = new ActiveMQConnectionFactory(agentConfig.getMQAddress());
                // Credentials are applied only when the user name is non-blank; the password is
                // passed as it is.
                if(MQUser != null && MQUser.trim().length() > 0){
                    connectionFactory.setUserName(MQUser);
                    connectionFactory.setPassword(MQPass);
                }

                LoggerWrapper.info("com.renmetec.repackaged.MQ Agent Address: " + agentConfig.getMQAddress());
                // Objects are built in dependency order: connection, start, a non-transacted
                // auto-acknowledge session, the queue, then a producer bound to that queue.
                connection = (ActiveMQConnection)connectionFactory.createConnection();
                connection.start();
                session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                destination = session.createQueue(queueName);
                producer = session.createProducer(destination);
                // non-persistent delivery
                producer.setDeliveryMode(1);
            }
        } catch (Exception e) {
            // The flag may still be true here, so close releases whatever was created before the
            // failure; the flag is then forced false.
            close();
            LoggerWrapper.error("com.renmetec.repackaged.MQ Agent initialization error", e);
            LoggerWrapper.error("com.renmetec.repackaged.MQ Agent initialization - shutting down...");
            isMQEnabled = false;
        }
    }


    /**
     * Returns 200 on success and 500 on failure. If init was skipped or failed, session is null,
     * the call throws, and the catch returns 500.
     */
    public int send(Serializable sentObject) {
        try {
            ObjectMessage message = session.createObjectMessage();
            message.setObject(sentObject);
            producer.send(message);
            return 200;
        } catch (Exception e) {
            LoggerWrapper.error("com.renmetec.repackaged.MQ Agent send error", e);
            // The counter starts at 0 and is incremented on failures 1 through 11 until it reaches
            // 11. Failure 12 sees 11 > 10 and shuts the producer down.
            if(numberOfFailures > MAX_NUMBER_OF_FAILURES) {
                close();
                isMQEnabled = false;
                LoggerWrapper.error("com.renmetec.repackaged.MQ Agent has many errors, shutting it down...");
            }
            else {
                numberOfFailures ++;
            }
            return 500;
        }
        
    }

    public void close() {
        try {
            // Acts only while the shared flag is true and clears it first, so a second close call
            // does nothing.
            if(isMQEnabled) {
                isMQEnabled = false;
                if (producer != null) {
                    producer.close();
                }
                if (session != null) {
                    session.close();
                }
                if (connection != null) {
                    // The session task runner is shut down before the connection is stopped and
                    // closed.
                    connection.getSessionTaskRunner().shutdown();
                    connection.stop();
                    connection.close();
                }
                if(instanceArr.containsKey(queueName)){
                    instanceArr.remove(queueName);
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error("com.renmetec.repackaged.MQ close error", e);
        }
    }

    public static boolean isMQEnabled() {
        if(agentConfig == null) {
            agentConfig = ConfigurationSetup.getConfig().getAgentConfig();
            isMQEnabled = agentConfig.isMQEnabled();
            LoggerWrapper.info("com.renmetec.repackaged.MQ Agent Enabled: " + isMQEnabled);
        }
        return isMQEnabled;
    }
}
