/*
 * Base class for agent REST clients. The constructor works out the API root URL once, and
 * getRoot() tries again while that value is null. Subclasses supply the server URL, display name,
 * root path and check-connection path. connect() uses these to choose between the configured URL,
 * a localhost rewrite and the ConnectionFallBackUtil fallback, and it also sets connectNetwork.
 * processResponse logs a status and returns it unchanged for subclasses.
 */
package com.renmetec.iast.agent.client;

import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;

import java.net.URI;

/**
 * Client framework for connecting to services with REST API.
 *
 */
abstract class RestClient {


    /**
     * Invoked when a request to REST is being sent to validate success.
     *
     * @param api The API being sent to
     * @param responseStatus Response code from REST
     * @return The status code that was given
     */
    protected int processResponse(String api, int responseStatus) {
        try {
            // Any status of 300 or above, redirects included, is logged as an error; lower codes
            // are logged at trace level.
            if (responseStatus >= 300) {
                LoggerWrapper.error("An error occurred while sending request to {} Response: {}", api, responseStatus);
            } else {
                LoggerWrapper.trace("Request to " + api + " completed with status " + responseStatus);
            }
        } catch (Exception e) {
            LoggerWrapper.error(e);
        }
        return responseStatus;
    }

    protected RestClient(){
        // The abstract getters are called here, during construction, so a subclass must answer
        // them without relying on its own instance fields.
        apiRoot = connect();
    }

    /**
     * The initializer runs before the constructor body, so connect() overwrites this default.
     */
    protected boolean connectNetwork = true;

    /**
     * Attempt to connect to server
     *
     */
    private String connect() {
        String apiRoot = null;
        try {
            String serverUrl = getServerUrl();
            LoggerWrapper.info("Connecting to " + getName() + " on: " + serverUrl);
            apiRoot = serverUrl + "/" + getApiRoot();

            connectNetwork = !"no".equals(ConfigurationSetup.getConfig().getAgentConfig().getConnectNetwork());
            if (connectNetwork) {
                String postfix = getApiRoot();
                // When the server host is one of this machine's addresses, the URL is rewritten to
                // localhost without any connection check; otherwise the fallback runs only if the
                // check fails.
                if (ConnectionFallBackUtil.isThisMyIpAddress(new URI(serverUrl).getHost())) {
                    apiRoot = ConnectionFallBackUtil.changeUrlToLocalhost(serverUrl, postfix);
                } else if (!ConnectionFallBackUtil.checkConnection(apiRoot, getCheckConnectionUri())) {
                    apiRoot = ConnectionFallBackUtil.doConnectionFallBack(serverUrl, postfix, getCheckConnectionUri());
                }
            }
        } catch (Exception e) {
            LoggerWrapper.error("Error connecting to server", e);
        }

        return apiRoot;
    }

    protected String apiRoot;

    protected String getRoot() {
        // A null root, for example after connect() threw before building it, makes each call try
        // connect() again until a value is produced.
        if (apiRoot == null){
            apiRoot = connect();
        }
        return apiRoot;
    }

    protected abstract String getServerUrl();

    protected abstract String getName();

    protected abstract String getCheckConnectionUri();

    protected abstract String getApiRoot();
}
