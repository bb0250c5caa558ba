/*
 * Base for parsed views of a connection string; each subclass fills vendor, dbName and url in
 * init.
 */
package com.renmetec.iast.agent.dto.dbview;

public abstract class DBView {
    protected String connectionString;
    protected String vendor;

    protected String dbName;
    protected String url;

    public DBView(String connectionString) {
        this.connectionString = connectionString;
        // Runs before subclass field initializers, so a subclass field with an initializer would
        // be reset after init.
        init();
    }

    protected abstract void init();

    public String getVendor() {
        return vendor;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getDbName() {
        return dbName;
    }

    public String getUrl() {
        return url;
    }
}
