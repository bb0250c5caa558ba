/*
 * Fallback view that records only the raw vendor field, leaving dbName and url null.
 */
package com.renmetec.iast.agent.dto.dbview;

public class DummyDBView extends DBView {
    public DummyDBView(String connectionString) {
        super(connectionString);
    }

    @Override
    protected void init() {
        vendor = DBViewFactory.getVendorName(connectionString);
    }
}
