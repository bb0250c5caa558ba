/*
 * Reads HTTP request and response data through reflection, so it works on any servlet-style object
 * without compiling against a servlet API: headers, parameters, full URL, form body, client
 * address and protocol. Each helper calls methods such as getHeaderNames, getHeader or
 * getRequestURL by name, so a missing method surfaces as whatever ReflectUtils throws unless the
 * helper catches it. getParamBasedBody prefers the parameter map already held in the thread's
 * trace context and rebuilds a form body from it. updateRequestProtocol writes into the current
 * trace context, so both need that context set up for the thread first.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.utils.IpUtils;
import com.renmetec.iast.common.utils.ReflectUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class HttpUtils extends IpUtils {
	private static final char URL_PARAM_SIGN = '?';

	/**
	 * Header names used for authentication and for finding a client address; getClientIp walks the
	 * five address headers in a fixed order.
	 */
	public enum HttpHeaderEnum {

		AUTHORIZATION("Authorization"),
		AUTHENTICATION_TYPE_BASIC("Basic"),

		X_AUTH_TOKEN("X-AUTH-TOKEN"),
		WWW_Authenticate("WWW-Authenticate"),

		X_FORWARDED_FOR("X-Forwarded-For"),
		PROXY_CLIENT_IP("Proxy-Client-IP"),
		WL_PROXY_CLIENT_IP("WL-Proxy-Client-IP"),
		HTTP_CLIENT_IP("HTTP_CLIENT_IP"),
		HTTP_X_FORWARDED_FOR("HTTP_X_FORWARDED_FOR");

		private String header;

		HttpHeaderEnum(String header) {
			this.header = header;
		}

		public String getHeaderValue() {
			return header;
		}
	}

	public static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
	private static final char EQUAL = '=';
	private static final char PARAM_AND = '&';
	private static final char PARAM_MORE = ',';
	private static final String UNKNOWN = "unknown";
	public static final String CONTENT_LEN_HEADER = "content-length";

	/**
	 * Collects request headers into a map keyed by lower-cased name and reads at most 1000 names.
	 * With names differing only in case, the later one wins, and only the value getHeader gives is
	 * kept. If getHeaderNames fails, the empty map is returned after a warning.
	 */
	public static Map<String, String> getHeadersInfo(Object request) {
		Map<String, String> map = new HashMap<String, String>();
		Enumeration headerNames = null;

		int cnt;
		try {
			headerNames = (Enumeration) (ReflectUtils.invokeMethod(request.getClass(), "getHeaderNames", new Class[0], request));
			// The loop cap: header names past the 1000th are dropped.
			cnt = 1000;
		} catch (Exception e) {
			LoggerWrapper.warn(request.getClass().getSimpleName() + " cannot run method: getHeaderNames, error: " + e.getMessage());
			return map;
		}
		while (cnt > 0 && headerNames.hasMoreElements()) {
			cnt--;
			String key = (String) headerNames.nextElement();
			String value = (String) ReflectUtils.invokeMethod(request.getClass(), "getHeader", new Class[]{String.class}, request, key);
			map.put(key.toLowerCase(), value);
		}

		return map;
	}

	public static Enumeration<String> getParameterNames(Object original) {
		Enumeration<String> result = (Enumeration<String>) ReflectUtils.invokeMethod(original.getClass(), "getParameterNames", new Class[0], original);
		return result;
	}

	public static Enumeration<String> getHeaderNames(Object original) {
		Enumeration<String> result = (Enumeration<String>) ReflectUtils.invokeMethod(original.getClass(), "getHeaderNames", new Class[0], original);
		return result;
	}

	public static Enumeration<String> getHeaders(Object original, String name) {
		Enumeration<String> result = (Enumeration<String>) ReflectUtils.invokeMethod(original.getClass(), "getHeaders", new Class[]{String.class}, original, name);
		return result;
	}

	/**
	 * On the response side, getHeaderNames yields a Collection rather than an Enumeration. A null
	 * response gives an empty map, and a reflective failure gives a partly filled map with the
	 * error logged.
	 */
	public static Map<String, String> getHeadersInfoResp(Object response) {
		Map<String, String> map = new HashMap<String, String>();

		try {
			if (response != null) {
				Collection<String> headerNames = (Collection) (ReflectUtils.invokeMethod(response.getClass(), "getHeaderNames", new Class[0], response));
				for (String key : headerNames) {
					String value = (String) (ReflectUtils.invokeMethod(response.getClass(), "getHeader", new Class[]{String.class}, response, key));
					map.put(key.toLowerCase(), value);
				}
			}
		} catch (Exception e) {
			LoggerWrapper.error(e);
		}

		return map;
	}

	public static String getFullURL(Object request) {
		StringBuffer requestURL = ReflectUtils.invokeMethod(request.getClass(), "getRequestURL", new Class[0], request);
		String queryString = ReflectUtils.invokeMethod(request.getClass(), "getQueryString", new Class[0], request);

		String result;
		if (queryString == null) {
			result = requestURL.toString();
		} else {
			result = requestURL.append(URL_PARAM_SIGN).append(queryString).toString();
		}

		return result;
	}

	/**
	 * Rebuilds a form body only for application/x-www-form-urlencoded requests and returns null
	 * otherwise. Values are joined raw, not re-encoded, and entry order follows the map's
	 * iteration.
	 */
	public static String getParamBasedBody(Object req) {
		String requestBody = null;
		String contentType = ReflectUtils.invokeMethod(req.getClass(), "getContentType", new Class[0], req);
		if (contentType != null && contentType.contains(APPLICATION_X_WWW_FORM_URLENCODED)) {

			// The parameter map held in the thread's trace context is used first; the servlet
			// request is only asked when that map is null.
			Map<String, String[]> map = TraceContextFactory.container.get().getRequestParameterMap();
			if (map == null) {
				// fallback, get parameter map via servlet request object
				map = (Map<String, String[]>) ReflectUtils.invokeMethod(req.getClass(), "getParameterMap", new Class[0], req);
			}

			StringBuilder strBuf = new StringBuilder();
			String[] strArr;
			for (Map.Entry<String, String[]> stringEntry : map.entrySet()) {
				if (strBuf.length() > 0)
					strBuf.append(PARAM_AND);
				strArr = stringEntry.getValue();
				// Example: {a=[1,2], b=[3]} becomes "a=1,2&b=3".
				strBuf.append(stringEntry.getKey()).append(EQUAL).append(arrayToString(strArr));
			}
			requestBody = strBuf.toString();
			LoggerWrapper.debug("Request body for URL " + getFullURL(req) + "is: " + requestBody);
		}
		return requestBody;
	}


	/**
	 * getRemoteAddr wins whenever it is non-null, and the proxy headers are tried only when it is
	 * null. The first non-null header value is returned as is, so a comma-separated forwarding
	 * chain stays whole. With nothing found the result is "unknown".
	 */
	public static String getClientIp(Object req) {

		String ipAddress = ReflectUtils.invokeMethod(req.getClass(), "getRemoteAddr", new Class[0], req);
		if (ipAddress == null) {
			for (HttpHeaderEnum headerEnum : new HttpHeaderEnum[]{HttpHeaderEnum.X_FORWARDED_FOR, HttpHeaderEnum.PROXY_CLIENT_IP, HttpHeaderEnum.WL_PROXY_CLIENT_IP, HttpHeaderEnum.HTTP_CLIENT_IP, HttpHeaderEnum.HTTP_X_FORWARDED_FOR}) {
				ipAddress = ReflectUtils.invokeMethod(req.getClass(), "getHeader", new Class[]{String.class}, req, headerEnum.getHeaderValue());
				if (ipAddress != null) {
					return ipAddress;
				}
			}
			ipAddress = UNKNOWN;
		}
		return ipAddress;
	}

	/**
	 * Joins values with commas, e.g. ["1","2","3"] gives "1,2,3" and an empty array gives "";
	 * strArr must not be null.
	 */
	public static String arrayToString(String[] strArr) {
		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < strArr.length; i++) {
			strBuilder.append(strArr[i]);
			if (i < strArr.length - 1) {
				strBuilder.append(PARAM_MORE);
			}
		}
		return strBuilder.toString();
	}

	/**
	 * Returns the path's text from its last dot, e.g. "/a/app.min.js?v=2" gives ".js". A null or
	 * unparsable URI, or a path without a dot, gives "".
	 */
	public static String getUrlExtension(String uri) {
		if (uri == null) {
			return "";
		}
		try {
			URI javaUri = new URI(uri);
			String uriPath = javaUri.getPath();
			return uriPath.contains(".") ? uriPath.substring(uriPath.lastIndexOf('.')) : "";

		} catch (URISyntaxException e) {
			return "";
		}
	}

	/**
	 * Stores "http" or "https" in the current trace context, taken from the first five characters
	 * of the request URL, which must therefore be at least five characters long.
	 */
	public static void updateRequestProtocol(Object request) {
		StringBuffer requestURL = ReflectUtils.invokeMethod(request.getClass(), "getRequestURL", new Class[0], request);
		String protocol = requestURL.substring(0, 5); // "http:" or "https"; the trailing ':' is dropped below
		if (protocol.equals("http:")) {
			protocol = protocol.substring(0, 4);
		}
		TraceContextFactory.getFactory().getContext().setRequestProtocol(protocol);
	}
}
