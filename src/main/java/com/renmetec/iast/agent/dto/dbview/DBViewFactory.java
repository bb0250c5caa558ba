/*
 * Picks a DBView subclass from the vendor field of a colon-separated connection string, with
 * DummyDBView for any other vendor.
 */
package com.renmetec.iast.agent.dto.dbview;

import com.renmetec.iast.common.model.dto.manager.breadcrumbs.MediaValue;

public class DBViewFactory {

    public static DBView getDBView(String connectionString) {
        String vendorName = getVendorName(connectionString);
        // Compares to the enum constant names ignoring case, so "h2" and "H2" both pick H2DBView.
        if(vendorName.equalsIgnoreCase(MediaValue.H2.name())){
            return new H2DBView(connectionString);
        }else if(vendorName.equalsIgnoreCase(MediaValue.SQLSERVER.name())){
            return new SqlServerDBView(connectionString);
        } else if(vendorName.equalsIgnoreCase(MediaValue.MYSQL.name())) {
            return new MySqlDBView(connectionString);
        }
        return new DummyDBView(connectionString);
    }


    public static String getVendorName(String connectionString) {
        String [] splitString = connectionString.split(":");
        String vendor = splitString[1];
        return vendor;
    }
}
