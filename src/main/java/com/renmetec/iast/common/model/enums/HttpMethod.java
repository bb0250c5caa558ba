/*
 * Lists the method names and turns the text of a mapping's method list into one normalized string.
 */
package com.renmetec.iast.common.model.enums;

import java.util.Locale;

/**
 * HTTP methods, plus ANY for an endpoint that accepts every method.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    PATCH,
    HEAD,
    TRACE,
    DELETE,
    OPTIONS,
    ANY;

    /**
     * Removes square brackets and surrounding blanks and upper-cases the rest, e.g. "[GET]" becomes
     * "GET" and "[GET || POST]" becomes "GET || POST". A mapping with no method, such as "[]" or
     * "", becomes "ANY".
     */
    public static String normalizeHttpMethodString(String httpMethod) {
        // Locale.ROOT keeps upper-casing the same in every locale, so "options" becomes "OPTIONS"
        // even under a Turkish default; a null argument throws NullPointerException.
        String normalized = httpMethod.replaceAll("[\\[\\]]", "").trim().toUpperCase(Locale.ROOT);
        return normalized.isEmpty() ? ANY.toString() : normalized;
    }
}
