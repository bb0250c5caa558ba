/*
 * Static helpers that put Spring API URLs and method signatures into one textual form and compare
 * an original API definition with a captured one by URL, signature and HTTP method.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.enums.HttpMethod;

public final class ApiDiscoverySpringUtils {
    public static String normalizeApiUrl(String apiUrl) {
        return apiUrl.replaceAll("[\\[\\]]", ""); // GetMapping(value = "/jspa") => @RequestMapping(value = [/jspa])
    }

    /**
     * Example: "get(String a,String b) throws IOException" becomes "get(String a, String b)". An
     * already spaced comma gains a second space, which the whitespace-free fallback in
     * apiMethodSignaturesMatch absorbs.
     */
    public static String normalizeApiMethodSignature(String apiMethodSignature) {
        if (apiMethodSignature.contains(" throws ")) { //remove " throws ..." from apiMethodSignature
            apiMethodSignature = apiMethodSignature.substring(0, apiMethodSignature.indexOf(" throws "));
        }
        if (apiMethodSignature.contains(",")) { //normalize apiMethodSignature - add space after ',' - contentType(String abc,String xyz) => contentType(String abc, String xyz)
            apiMethodSignature = apiMethodSignature.replace(",", ", ");
        }
        return apiMethodSignature;
    }

    public static boolean apiMethodSignaturesMatch(String originalSignature, String capturedSignature) {
        if (originalSignature.equalsIgnoreCase(capturedSignature)) {
            return true;
        }

        // Fallback: drops all whitespace on both sides and compares case-insensitively, so
        // "get(String a)" matches "GET( String  a )".
        return (originalSignature.replaceAll("\\s+", ""))
                .equalsIgnoreCase((capturedSignature.replaceAll("\\s+", "")));
    }

    /**
     * Only the original side may hold alternatives joined by "||". Example: original "/a || /b"
     * and captured "/B" split into "/a " and " /b"; with whitespace removed, "/b" equals "/B"
     * ignoring case, so the result is true.
     */
    public static boolean apiUrlsMatch(String originalUrl, String capturedUrl) {
        if (originalUrl.equalsIgnoreCase(capturedUrl)) {
            return true;
        }
        if (capturedUrl.contains("||")) {
            LoggerWrapper.error("Wrong usage of ApiDiscoverySpringUtils#apiUrlsMatch() - capturedUrl may not contain \"||\".");
            return false;
        }

        String[] urls = originalUrl.split("\\|\\|");
        for (String url : urls) { //originalUrl may hold several URL patterns joined by "||" suitable for the API Method.
                                  //Check if at least one of them matches. If yes, return true.
            if (url.replaceAll("\\s+", "")
                    .equalsIgnoreCase((capturedUrl.replaceAll("\\s+", "")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * An original method equal to the ANY value matches any captured method; otherwise the match
     * is exact and case-sensitive. A captured value containing ANY is rejected with an error log.
     */
    public static boolean apiHttpMethodsMatch(String originalHttpMethod, String capturedHttpMethod) {
        if (capturedHttpMethod.contains(HttpMethod.ANY.toString())) {
            LoggerWrapper.error("Wrong usage of ApiDiscoverySpringUtils#apiHttpMethodsMatch() - capturedHttpMethod may not contain \""
                    + HttpMethod.ANY.toString() + "\".");
            return false;
        }

        return originalHttpMethod.equals(HttpMethod.ANY.toString()) || originalHttpMethod.equals(capturedHttpMethod);
    }
}
