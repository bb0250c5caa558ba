/*
 * Wraps a servlet request held as a plain Object and forwards calls to it through ReflectUtils, so
 * the class needs no compile-time servlet types. The body is copied once from the underlying input
 * stream into cachedBytes. getInputStream, getReader, getBody and the POST parameter parsing all
 * replay that buffer, so the body can be read more than once. getParameterMap uses the container's
 * own map when it has entries; otherwise it builds one by URL-decoding the query string and the
 * cached body. The remaining getters call the method of the same name and cast the result.
 */
package com.renmetec.iast.agent.utils.http;

import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.utils.ReflectUtils;
import com.renmetec.repackaged.apache.commons.io.IOUtils;
import com.renmetec.repackaged.apache.http.NameValuePair;
import com.renmetec.repackaged.apache.http.client.utils.URLEncodedUtils;
import com.renmetec.repackaged.apache.http.entity.ContentType;
import com.renmetec.repackaged.google.common.collect.Iterables;
import com.renmetec.repackaged.google.common.collect.ObjectArrays;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AgentHttpServletRequestWrapper {

	private static final String UTF8 = "UTF-8";
	private static final Charset UTF8_CHARSET = Charset.forName(UTF8);

	/**
	 * Typed as Object and reached only by reflection.
	 */
	private Object request;
	/**
	 * Null until the body is first needed; once set it is never refilled, so later reads all see
	 * the same bytes.
	 */
	private ByteArrayOutputStream cachedBytes;
	/**
	 * Replaced on every getParameterMap call rather than reused.
	 */
	private Map<String, String[]> parameterMap;

	public AgentHttpServletRequestWrapper(Object request) {
		this.request = request;
	}

	public Object getUnderlyingRequest() {
		return request;
	}

	/**
	 * InputStreamReader is given no charset, so the body bytes are decoded with the platform
	 * default charset.
	 */
	public BufferedReader getReader() throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return new BufferedReader(new InputStreamReader(getInputStream()));
	}

	/**
	 * Each call returns a new stream positioned at the first cached byte, so earlier reads do not
	 * consume the body.
	 */
	public InputStream getInputStream() throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (cachedBytes == null) {
			cacheInputStream();
		}
		return new CachedServletInputStream();
	}

	/**
	 * Asks the container first. Only when its map is null or empty is a LinkedHashMap built here
	 * from the query string and body and then exposed read-only.
	 */
	public Map<String, String[]> getParameterMap() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		parameterMap = (Map<String, String[]>) ReflectUtils.invokeMethod(request.getClass(), "getParameterMap", new Class[0], request);
		try {
			if (parameterMap == null || parameterMap.isEmpty()) {
				Map<String, String[]> result = new LinkedHashMap<>();
				ReflectUtils.invokeMethod(request.getClass(), "getQueryString", new Class[0], request);
				String queryString = (String) ReflectUtils.invokeMethod(request.getClass(), "getQueryString", new Class[0], request);
				// A null query string is decoded as an empty one, which adds no entries.
				this.decode(queryString == null ? "" : queryString, result);
				String cts = getContentType();
				// The body is decoded here only when the content type is missing or not
				// form-urlencoded. Form bodies are already appended inside decodeParams, so this
				// check stops them being added twice. Example: query "a=1" with form body
				// "a=2&b=3" gives a=[1,2], b=[3].
				if (cts == null || !ContentType.parse(cts).getMimeType().equals(ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
					this.decode(getPostBodyAsString(), result);
				}
				parameterMap = Collections.unmodifiableMap(result);
			}
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}
		return parameterMap;
	}

	public Enumeration<String> getParameterNames() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Map<String, String[]> parameterMap = getParameterMap();
		return Collections.enumeration(parameterMap.keySet());
	}

	public String getParameter(String key) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Map<String, String[]> parameterMap = getParameterMap();
		String[] values = parameterMap.get(key);
		// Returns only the first value, or null when the name is absent or maps to an empty array.
		return (values != null && values.length > 0) ? values[0] : null;
	}

	public String[] getParameterValues(String key) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Map<String, String[]> parameterMap = getParameterMap();
		return parameterMap.get(key);
	}

	/**
	 * Fills the cache on first use; toByteArray hands back a fresh array on each call.
	 */
	public byte[] getBody() throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (cachedBytes == null) {
			this.cacheInputStream();
		}
		return cachedBytes.toByteArray();
	}

	private void decode(String queryString, Map<String, String[]> result) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Reached with null when getPostBodyAsString fails, and then adds nothing.
		if (queryString == null) {
			return;
		}
		toMap(this.decodeParams(queryString), result);
	}

	private Iterable<NameValuePair> decodeParams(String body) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		
		// Pairs with no '=' at all, such as "flag" in "flag&a=1", have a null value and are
		// dropped here.
		Iterable<NameValuePair> params = URLEncodedUtils.parse(body, UTF8_CHARSET);
		Iterator <NameValuePair> itr = params.iterator();
		
		//Remove name-value pairs with null as value
		while (itr.hasNext()) {	    	
			NameValuePair nameValuePair = itr.next();
			if (nameValuePair.getValue() == null) itr.remove();
		}		
			
		try {
            // Read directly from the wrapped request. When it is form-urlencoded, the body pairs
            // are appended after the pairs parsed from the argument.
            String cts = (String)ReflectUtils.invokeMethod(request.getClass(), "getContentType", new Class[0], request);
			if (cts != null) {
				ContentType ct = ContentType.parse(cts);
				if (ct.getMimeType().equals(ContentType.APPLICATION_FORM_URLENCODED.getMimeType())) {
					// Reads through getReader, so the body comes from cachedBytes and the
					// underlying stream is consumed at most once.
					List<NameValuePair> postParams = URLEncodedUtils.parse(IOUtils.toString(this.getReader()), UTF8_CHARSET);
					// concat returns a lazy view over both sources in order: argument pairs first,
					// then body pairs.
					params = Iterables.concat(params, postParams);
				}
			}
			return params;
		} catch (IOException e) {
			// Wrapped unchecked, so getParameterMap's catch logs it.
			throw new IllegalStateException(e);
		}
	}

	private void cacheInputStream() throws IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Set before reading. If the reflective call or copy fails, an empty or partial buffer
		// remains and later calls will not read again.
		this.cachedBytes = new ByteArrayOutputStream();
		InputStream inputStream = (InputStream) ReflectUtils.invokeMethod(request.getClass(), "getInputStream", new Class[0], request);
		IOUtils.copy(inputStream, cachedBytes);
	}

	private String getPostBodyAsString() {
		try {
			if (cachedBytes == null) {
				cacheInputStream();
			}
			// Decoded as UTF-8 whatever encoding the request declares.
			return this.cachedBytes.toString(UTF8);
		} catch (Exception e) {
			// Logged only at debug level. The null return makes decode skip the body.
			LoggerWrapper.debug("Failed to get post body as string. message: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Merges pairs into name to value arrays, keeping values in order of appearance.
	 * Remove-then-put moves a repeated name to the end of the LinkedHashMap order: "a=1&b=2&a=3"
	 * yields b=[2] then a=[1,3].
	 */
	private static void toMap(Iterable<NameValuePair> inputParams, Map<String, String[]> toMap) {

		for (NameValuePair e : inputParams) {
			String key = e.getName();
			String value = e.getValue();
			if (toMap.containsKey(key)) {
				String[] newValue = ObjectArrays.concat(toMap.get(key), value);
				toMap.remove(key);
				toMap.put(key, newValue);
			} 
			else {
				toMap.put(key, new String[] { value });
			}
		}
	}

	/**
	 * This and the accessors below share one pattern. Each passes the same method name,
	 * String.class as the parameter type where the method takes an argument, and the wrapped
	 * request to ReflectUtils.
	 */
	public String getAuthType() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getAuthType", new Class[0], request);
		return ret;
	}

	public long getDateHeader(String name) {
		// Reflection returns primitives boxed; the cast to Long unboxes to the long result. The
		// int and boolean getters below do the same with Integer and Boolean.
		long ret = (Long) ReflectUtils.invokeMethod(request.getClass(), "getDateHeader", new Class[] { String.class }, request, name);
		return ret;
	}

	public String getHeader(String name) {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getHeader", new Class[] { String.class }, request, name);
		return ret;
	}

	public Enumeration<String> getHeaders(String name) {
		@SuppressWarnings("unchecked")
		Enumeration<String> ret = (Enumeration<String>) ReflectUtils.invokeMethod(request.getClass(), "getHeaders", new Class[] { String.class }, request, name);
		return ret;
	}

	public Enumeration<String> getHeaderNames() {
		@SuppressWarnings("unchecked")
		Enumeration<String> ret = (Enumeration<String>) ReflectUtils.invokeMethod(request.getClass(), "getHeaderNames", new Class[0], request);
		return ret;
	}

	public int getIntHeader(String name) {
		int ret = (Integer) ReflectUtils.invokeMethod(request.getClass(), "getIntHeader", new Class[] { String.class }, request, name);
		return ret;
	}

	public String getMethod() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getMethod", new Class[0], request);
		return ret;
	}

	public String getPathInfo() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getPathInfo", new Class[0], request);
		return ret;
	}

	public String getPathTranslated() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getPathTranslated", new Class[0], request);
		return ret;
	}

	public String getContextPath() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getContextPath", new Class[0], request);
		return ret;
	}

	public String getQueryString() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getQueryString", new Class[0], request);
		return ret;
	}

	public String getRemoteUser() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getRemoteUser", new Class[0], request);
		return ret;
	}

	public boolean isUserInRole(String role) {
		boolean ret = (Boolean) ReflectUtils.invokeMethod(request.getClass(), "isUserInRole", new Class[] { String.class }, request, role);
		return ret;
	}

	public String getRequestedSessionId() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getRequestedSessionId", new Class[0], request);
		return ret;
	}

	public String getContentType() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getContentType", new Class[0], request);
		return ret;
	}

	public String getRemoteAddr() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getRemoteAddr", new Class[0], request);
		return ret;
	}

	public String getRemoteHost() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getRemoteHost", new Class[0], request);
		return ret;
	}

	public Locale getLocale() {
		Locale ret = (Locale) ReflectUtils.invokeMethod(request.getClass(), "getLocale", new Class[0], request);
		return ret;
	}

	public Enumeration<Locale> getLocales() {
		@SuppressWarnings("unchecked")
		Enumeration<Locale> ret = (Enumeration<Locale>) ReflectUtils.invokeMethod(request.getClass(), "getLocales", new Class[0], request);
		return ret;
	}

	public boolean isSecure() {
		boolean ret = (Boolean) ReflectUtils.invokeMethod(request.getClass(), "isSecure", new Class[0], request);
		return ret;
	}

	public Object getAttribute(String name) {
		Object ret = ReflectUtils.invokeMethod(request.getClass(), "getAttribute", new Class[] { String.class }, request, name);
		return ret;
	}

	public Enumeration<String> getAttributeNames() {
		@SuppressWarnings("unchecked")
		Enumeration<String> ret = (Enumeration<String>) ReflectUtils.invokeMethod(request.getClass(), "getAttributeNames", new Class[0], request);
		return ret;
	}

	public String getCharacterEncoding() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getCharacterEncoding", new Class[0], request);
		return ret;
	}

	public void setCharacterEncoding(String enc) {
		// Forwarded with no return value.
		ReflectUtils.invokeMethod(request.getClass(), "setCharacterEncoding", new Class[] { String.class }, request, enc);
	}

	public int getContentLength() {
		int ret = (Integer) ReflectUtils.invokeMethod(request.getClass(), "getContentLength", new Class[0], request);
		return ret;
	}

	public String getProtocol() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getProtocol", new Class[0], request);
		return ret;
	}

	public String getScheme() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getScheme", new Class[0], request);
		return ret;
	}

	public String getServerName() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getServerName", new Class[0], request);
		return ret;
	}

	public int getServerPort() {
		int ret = (Integer) ReflectUtils.invokeMethod(request.getClass(), "getServerPort", new Class[0], request);
		return ret;
	}

	public String getRealPath(String path) {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getRealPath", new Class[] { String.class }, request, path);
		return ret;
	}

	public int getRemotePort() {
		int ret = (Integer) ReflectUtils.invokeMethod(request.getClass(), "getRemotePort", new Class[0], request);
		return ret;
	}

	public String getLocalName() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getLocalName", new Class[0], request);
		return ret;
	}

	public String getLocalAddr() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getLocalAddr", new Class[0], request);
		return ret;
	}

	public int getLocalPort() {
		int ret = (Integer) ReflectUtils.invokeMethod(request.getClass(), "getLocalPort", new Class[0], request);
		return ret;
	}

	/**
	 * Returned as Object because the servlet context type is not compiled against here.
	 */
	public Object getServletContext() {
		Object ret = ReflectUtils.invokeMethod(request.getClass(), "getServletContext", new Class[0], request);
		return ret;
	}

	public String getRequestURI() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getRequestURI", new Class[0], request);
		return ret;
	}

	public StringBuffer getRequestURL() {
		StringBuffer ret = (StringBuffer) ReflectUtils.invokeMethod(request.getClass(), "getRequestURL", new Class[0], request);
		return ret;
	}

	public String getServletPath() {
		String ret = (String) ReflectUtils.invokeMethod(request.getClass(), "getServletPath", new Class[0], request);
		return ret;
	}

	public boolean isRequestedSessionIdValid() {
		boolean ret = (Boolean) ReflectUtils.invokeMethod(request.getClass(), "isRequestedSessionIdValid", new Class[0], request);
		return ret;
	}

	public boolean isRequestedSessionIdFromCookie() {
		boolean ret = (Boolean) ReflectUtils.invokeMethod(request.getClass(), "isRequestedSessionIdFromCookie", new Class[0], request);
		return ret;
	}

	public boolean isRequestedSessionIdFromURL() {
		boolean ret = (Boolean) ReflectUtils.invokeMethod(request.getClass(), "isRequestedSessionIdFromURL", new Class[0], request);
		return ret;
	}

	/**
	 * Replays a snapshot of cachedBytes taken when the stream is created. Only single-byte read is
	 * overridden, so bulk reads go through InputStream's default byte-by-byte loops.
	 */
	private class CachedServletInputStream extends InputStream {

		private ByteArrayInputStream input;

		public CachedServletInputStream() {
			/* create a new input stream from the cached request body */
			input = new ByteArrayInputStream(cachedBytes.toByteArray());
		}

		@Override
		public int read() throws IOException {
			// Returns -1 once the snapshot is exhausted.
			return input.read();
		}
	}
}
