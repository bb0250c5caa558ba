/*
 * Sends one HTTP request per instance. The choice between two clients is made once, when the class
 * loads: a per-instance Apache HttpClient is used when java.vendor is exactly "IBM Corporation",
 * and HttpURLConnection on every other JVM. Timeouts, the proxy and the SSL-validation flag are
 * read from the agent configuration in the static initializer, and every instance shares them. A
 * caller constructs the client with a URL and method, sets headers, writes a body at most once,
 * and then calls getStatus, readStream or readEntity. The first of those calls executes the
 * request, and later calls reuse its response.
 */
package com.renmetec.iast.agent.utils.httpclient;

import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.utils.logger.LoggerFactory;
import com.renmetec.iast.common.model.enums.HttpMethod;
import com.renmetec.repackaged.apache.http.HttpHost;
import com.renmetec.repackaged.apache.http.HttpResponse;
import com.renmetec.repackaged.apache.http.client.HttpClient;
import com.renmetec.repackaged.apache.http.client.config.RequestConfig;
import com.renmetec.repackaged.apache.http.client.methods.HttpDelete;
import com.renmetec.repackaged.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.renmetec.repackaged.apache.http.client.methods.HttpGet;
import com.renmetec.repackaged.apache.http.client.methods.HttpHead;
import com.renmetec.repackaged.apache.http.client.methods.HttpOptions;
import com.renmetec.repackaged.apache.http.client.methods.HttpPost;
import com.renmetec.repackaged.apache.http.client.methods.HttpPut;
import com.renmetec.repackaged.apache.http.client.methods.HttpRequestBase;
import com.renmetec.repackaged.apache.http.client.methods.HttpTrace;
import com.renmetec.repackaged.apache.http.entity.ByteArrayEntity;
import com.renmetec.repackaged.apache.http.entity.InputStreamEntity;
import com.renmetec.repackaged.apache.http.impl.client.HttpClients;
import com.renmetec.repackaged.fasterxml.jackson.core.type.TypeReference;
import com.renmetec.repackaged.fasterxml.jackson.databind.ObjectMapper;
import com.cx.util.httpclient.CxHttpsUrlHandler;
import com.cx.util.httpclient.CxSSLContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;

/**
 * A very simplified HttpClient thin wrapper that uses the apache client on IBM JVMs
 * and java.net.HttpUrlConnection otherwise.
 */
public class CxHttpClient {

	/**
	 * A single Jackson mapper is shared by every instance. It serializes the bodies passed to
	 * write(Object) and parses the responses in readEntity.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final boolean useApacheClient;

	/**
	 * Only one of the two paths is set up for an instance. Either javaNetConnection, or
	 * apacheClient together with apacheRequestObj, is assigned in the constructor, depending on
	 * useApacheClient.
	 */
	private HttpURLConnection javaNetConnection;	// set iff we need to use fallback
	private HttpClient apacheClient;
	private HttpRequestBase apacheRequestObj;
	private HttpResponse apacheResopnseObj;
	/**
	 * Guards the one-time body write in both write overloads, on both client paths.
	 */
	private final Object apacheWriteLock = new Object();
	private boolean apacheAlreadyWrote = false; // for single writer
	/**
	 * These four settings are loaded once at class initialization, so configuration changes made
	 * after that are not seen.
	 */
	private static int connectionTimeout;
	private static int readTimeout;
	private static Proxy proxy;
	private static boolean skipSSLValidation;

	static {

		// Lets HttpURLConnection pass JDK-restricted headers, such as Content-Length or Host,
		// given to setRequestProperty instead of dropping them.
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");

		AgentConfig agentConfig = ConfigurationSetup.getConfig().getAgentConfig();
		connectionTimeout = agentConfig.getAgentRestConnectionTimeout();
		readTimeout = agentConfig.getAgentRestReadTimeout();

		String proxyUri = agentConfig.getProxyURI();
		skipSSLValidation = agentConfig.getSkipSSLValidation();
		// A null or empty proxy URI leaves proxy null, so requests connect directly.
		if (proxyUri != null && !proxyUri.isEmpty()) {
			try {
				URI uri = new URI(proxyUri);
				String proxyHost = uri.getHost();
				int proxyPort = uri.getPort();
				// URI.getPort returns -1 when no port is written, so a proxy URI without an
				// explicit port is rejected here.
				if (proxyHost == null || proxyHost.isEmpty() || proxyPort == -1) {
					throw new Exception("Invalid proxy uri '" + proxyUri + "'. Must include host and port");
				}
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
			} catch (Exception e) {
				// Any parse or validation failure is only logged, and the proxy is cleared, so
				// class loading still succeeds and traffic goes direct.
				LoggerFactory.getLogger(CxHttpClient.class).error("CxHttpClient::static error: ", e);
				proxy = null;
			}
		}

		// The match is exact and case-sensitive, so any other vendor string selects the java.net
		// path.
		useApacheClient = "IBM Corporation".equals(System.getProperty("java.vendor"));
		LoggerFactory.getLogger(CxHttpClient.class).info("CxHttpClient: using " + (useApacheClient ? "apache" : "java.net") + " client");
		LoggerFactory.getLogger(CxHttpClient.class).info("CxHttpClient: " + (proxy != null ? "using" : "not using") + " proxy");
	}


	/**
	 *
	 * @param url target url
	 * @param method HTTP Method
	 */
	public CxHttpClient(String url, HttpMethod method) throws URISyntaxException, IOException {

		// Throws URISyntaxException for malformed text. Beyond that, only http and https URLs with
		// a host are accepted below.
		URI uri = new URI(url);
		String protocol = uri.getScheme();
		String host = uri.getHost();
		int port = uri.getPort();
		String file = uri.getPath();
		String query = uri.getRawQuery();
		if(protocol == null || (!protocol.equals("http") && !protocol.equals("https")) ||
		   host == null || file == null){
			throw new URISyntaxException(url, "Invalid URL");
		}

		boolean isHttps = protocol.equals("https");
		// The raw query keeps its percent-encoding, so re-attaching it to the path does not decode
		// or re-encode it.
		if (query != null) {
			file += "?" + query;
		}

		if(useApacheClient){
			// A new Apache client is built for every instance. The SSL context and hostname
			// verifier are supplied only for https, and the verifier only when SSL validation is
			// skipped.
			apacheClient = HttpClients.custom()
                    .setDefaultRequestConfig(
                                  RequestConfig.custom()
                                          .setConnectTimeout(connectionTimeout)
                                          .setSocketTimeout(readTimeout)
                                          .build()
                            )
                    .setSSLContext(isHttps ? CxSSLContext.getSSLContext() : null)
					.setSSLHostnameVerifier(isHttps && skipSSLValidation ? CxSSLContext.getHostnameVerifier() : null)
					.setProxy(proxy == null ? null : new HttpHost(((InetSocketAddress) proxy.address()).getHostName(), ((InetSocketAddress) proxy.address()).getPort()))
					.build();
			// The apache client uses the same proxy field as the java.net path.
			apacheRequestObj = apacheHttpMethodFromString(method.name());
			// The full URI, including the query, becomes the request target. An unsupported method
			// has already thrown IOException in apacheHttpMethodFromString.
			apacheRequestObj.setURI(uri);
		}else{
			// A port of -1 makes URL use the scheme's default port. The custom handler is attached
			// only for https.
			URL connectionUrl = new URL(protocol, host, port, file, isHttps ? (URLStreamHandler) new CxHttpsUrlHandler() : null);
			javaNetConnection = (HttpURLConnection) (proxy == null ? connectionUrl.openConnection() : connectionUrl.openConnection(proxy));
			javaNetConnection.setConnectTimeout(connectionTimeout);
			javaNetConnection.setReadTimeout(readTimeout);
			// HttpURLConnection throws ProtocolException, an IOException, for a method name it
			// does not accept.
			javaNetConnection.setRequestMethod(method.name());
		}

	}


	/**
	 * set an individual header value to use for this request
	 */
	public void setHeader(String key, String value){
		if (useApacheClient) {

			// Content-Length is left for the apache client to set
			if (key.equals("Content-Length")) {
				return;
			}

			apacheRequestObj.setHeader(key, value);
		}else{
			// On this path the header must be set before the connection opens. After write or
			// getStatus, HttpURLConnection throws IllegalStateException.
			javaNetConnection.setRequestProperty(key, value);
		}
	}


	/**
	 * shortcut for set the Content-Type header
	 */
	public void setContentType(ContentType type){
		setHeader("Content-Type", type.get());
	}


	/**
	 * writes the supplied data to the socket as body
	 * @param data write data
	 */
	public void write(byte[] data) throws IOException {
		// The flag is set before the body is handed over, so even a write that fails leaves the
		// request unwritable. A second call on either write overload throws.
		synchronized (apacheWriteLock) {
			if (apacheAlreadyWrote) {
				throw new IOException("You can only write to this request once");
			} else {
				apacheAlreadyWrote = true;
			}
		}
		if (useApacheClient) {
            // Of the requests built by apacheHttpMethodFromString, only POST and PUT extend
            // HttpEntityEnclosingRequestBase. GET, HEAD, TRACE, DELETE and OPTIONS therefore
            // reject a body.
            if(!(apacheRequestObj instanceof HttpEntityEnclosingRequestBase)) {
                throw new IOException("Cannot write data to non httpEntityEnclosingRequestBase");
            }
			HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase = (HttpEntityEnclosingRequestBase)apacheRequestObj;
			httpEntityEnclosingRequestBase.setEntity(new ByteArrayEntity(data));
		}else{
			javaNetConnection.setDoOutput(true);

			// The stream is not closed here. HttpURLConnection buffers the bytes and sends them
			// when getResponseCode is called in getStatus.
			javaNetConnection.getOutputStream().write(data);
		}
	}


	/**
	 * shortcut for directly sending data objects as json
	 * @param data to json and write
	 */
	public void write(Object data) throws IOException {
		// Serialization runs before the one-write guard, so a Jackson failure leaves the request
		// still writable.
		byte[] bytesData = mapper.writeValueAsBytes(data);
		write(bytesData);
	}

	public void write(InputStream stream) throws IOException {
		synchronized (apacheWriteLock){
			if (apacheAlreadyWrote){
				throw new IOException("You can only write to this request once");
			}else{
				apacheAlreadyWrote = true;
			}
		}
		if (useApacheClient){

			// The body is handed over as an InputStreamEntity of unknown length, which the Apache
			// client sends chunked. The stream is read when getStatus executes the request, not
			// here.
			HttpPost apachePostRequest = (HttpPost)apacheRequestObj;
			apachePostRequest.setEntity(new InputStreamEntity(stream));
		}else{
			// Chunk length 0 selects the default chunk size. This call must come before
			// getOutputStream, or HttpURLConnection rejects it.
			javaNetConnection.setChunkedStreamingMode(0);
			javaNetConnection.setDoOutput(true);
			OutputStream outputStream = javaNetConnection.getOutputStream();

			byte[] buffer = new byte[8192];
			int len;

			// Copies in 8 KB pieces until read reports the end of the stream. The source stream
			// and the output stream are both left open.
			while ((len = stream.read(buffer)) > 0){
				outputStream.write(buffer, 0 , len);
			}

		}
	}


	/**
	 * @return returns status code from the http server, executing the request if needed
	 */
	public int getStatus() throws IOException {
		if (useApacheClient){
			// Locking on the client ensures concurrent callers execute the request only once.
			// Every later call returns the cached response's status.
			synchronized (apacheClient){
				if (apacheResopnseObj == null){
					apacheResopnseObj = apacheClient.execute(apacheRequestObj);
				}
			}

			return apacheResopnseObj.getStatusLine().getStatusCode();
		}else{
			// Opens the connection if needed, sends any buffered body, and returns the status.
			// HttpURLConnection caches it for repeated calls.
			return javaNetConnection.getResponseCode();
		}
	}


	/**
	 * Gets a response entity in the form of an InputStream.
	 * @return response body stream
	 */
	public InputStream readStream() throws IOException {

		// Called for its side effect: it makes sure the request has executed before the body is
		// read.
		getStatus();

		// On the java.net path, getInputStream throws IOException when the status is 400 or above.
		// The Apache path returns the entity content whatever the status.
		return useApacheClient ? apacheResopnseObj.getEntity().getContent() : javaNetConnection.getInputStream();
	}


	/**
	 * read response as json data
	 * @return parsed response object
	 * @param tr type reference to read as
	 */
	public <T> T readEntity(TypeReference<T> tr) throws IOException {
		// The whole response body is parsed as JSON into the type described by tr. An empty or
		// malformed body throws IOException.
		return mapper.readValue(readStream(), tr);
	}

    private HttpRequestBase apacheHttpMethodFromString(String method) throws IOException {

		// Upper-casing makes the match case-insensitive, so "post" also yields an HttpPost.
		method = method.toUpperCase();

		if (method.equals("GET")) {
			return new HttpGet();
		}

		if (method.equals("POST")) {
			return new HttpPost();
		}

		if (method.equals("HEAD")) {
			return new HttpHead();
		}

		if (method.equals("TRACE")) {
			return new HttpTrace();
		}

		if (method.equals("DELETE")) {
			return new HttpDelete();
		}

		if (method.equals("OPTIONS")) {
			return new HttpOptions();
		}

		if (method.equals("PUT")) {
			return new HttpPut();
		}

        // Any other name, such as PATCH, ends construction with this IOException.
        throw new IOException("Unsupported HTTP METHOD ;" + method + "'");
    }
}
