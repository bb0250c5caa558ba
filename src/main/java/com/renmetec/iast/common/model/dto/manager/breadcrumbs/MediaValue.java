/*
 * Maps each vendor to the lower-case text used in JDBC URLs, so a vendor can be found by matching
 * a URL's sub-protocol against getValue.
 */
package com.renmetec.iast.common.model.dto.manager.breadcrumbs;

/**
 * Database vendors. Each value is the vendor's JDBC sub-protocol, so a MySQL URL starts with
 * "jdbc:" + MYSQL.getValue() + ":".
 */
public enum MediaValue {
    H2("h2"),
    MYSQL("mysql"),
    SQLSERVER("sqlserver");

    private final String value;

    MediaValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
