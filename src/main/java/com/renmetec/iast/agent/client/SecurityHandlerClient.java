package com.renmetec.iast.agent.client;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.MQ.ActiveMQProducer;
import com.renmetec.iast.agent.utils.httpclient.ContentType;
import com.renmetec.iast.agent.utils.httpclient.CxHttpClient;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.ProgrammingLanguage;
import com.renmetec.iast.common.model.agent.RequestData;
import com.renmetec.iast.common.model.enums.HttpMethod;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Client for sending taint results to the Security Handler, through REST API
 * or through the MQ class {@link ActiveMQProducer} when MQ is enabled.
 */
public class SecurityHandlerClient extends RestClient {
    private static final String API_ROOT = "securityhandler";

    private static final AtomicInteger count = new AtomicInteger(0);
    private static final String TAINT_ROOT = "taint";
    private static final String CHECK_CONNECTION = "checkConnection";
    /**
     * Created during class initialization, so the network probe in RestClient runs the first time
     * this class is used.
     */
    private static final SecurityHandlerClient securityHandlerClient = new SecurityHandlerClient();

    private SecurityHandlerClient(){
        super();
    }

    @Override
    protected String getServerUrl(){
        return ConfigurationSetup.getConfig().getAgentConfig().getSecurityHandlerUrl();
    }

    @Override
    protected String getName() {
        return "Security Handler";
    }

    @Override
    protected String getCheckConnectionUri() {
        return CHECK_CONNECTION;
    }

    @Override
    protected String getApiRoot() {
        return API_ROOT;
    }

    /**
     * Retrieve the instance of {@link SecurityHandlerClient}
     * @return Singleton instance of Security Handler Client
     */
    public static SecurityHandlerClient getInstance(){
        return securityHandlerClient;
    }

    /**
     * Post tainted object to the Security Handler
     *
     * @param requestTaintData Taint data to send
     */
    public void postSinkEvent(RequestData requestTaintData) {
        int result;
        try {
            // With the network disabled, events are dropped without any log.
            if(connectNetwork){
                requestTaintData.setLanguageId(ProgrammingLanguage.JAVA);
                String api = getRoot() + "/" + TAINT_ROOT;

                result = sendPost(requestTaintData, api);
                // Only a status below 300 counts as delivered. Finish-scan events are excluded so
                // the expected result count reflects sink events alone.
                if (result < 300) {
                    if (!requestTaintData.isFinishScan())
                        TraceContextFactory.factory.incrementSinkEventCounter(requestTaintData.getProjectId());
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
    }

    /**
     * PRIVATE FUNCTION - post tainted object to request URI
     *
     * @param reqDataPojo Taint data to send
     * @param api URI of API
     * @return The status code that was given
     */
    private int sendPost(RequestData reqDataPojo, String api) {
        int postTaintStatus;
        try {
            // Without MQ the event goes over HTTP; with MQ the producer's send result is used as
            // the status.
            if(!ActiveMQProducer.isMQEnabled()) {   //HTTP
                if (LoggerWrapper.isDebugEnabled()) {
                    LoggerWrapper.debug("*** Sending data to Security Handler: ***\n" + reqDataPojo.toString() );
                }
                CxHttpClient client = new CxHttpClient(api, HttpMethod.POST);
                client.setContentType(ContentType.APP_JSON);
                client.write(reqDataPojo);

                processResponse(api, client.getStatus());
                postTaintStatus = client.getStatus();

                LoggerWrapper.debug("Request completed with status " + client.getStatus()
                        + ", global counter: " + count.incrementAndGet());
                return postTaintStatus;
            } else { //MQ
                return ActiveMQProducer.getInstance("SECURITY_HANDLER.TAINT").send(reqDataPojo);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
            // 500 makes the caller's below-300 check treat any exception as a failed delivery.
            return 500;
        }
    }
}
