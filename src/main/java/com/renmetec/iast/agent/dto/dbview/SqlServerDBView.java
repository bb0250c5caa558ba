/*
 * Parses a SQL Server connection string in init: the text before the first ';' becomes the URL,
 * and each later ';' segment a name=value entry read for databaseName.
 */
package com.renmetec.iast.agent.dto.dbview;

import com.renmetec.iast.common.model.dto.manager.breadcrumbs.MediaValue;

import java.util.HashMap;
import java.util.Map;

public class SqlServerDBView extends DBView {

    private Map<String, String> propertiesMap;
    public SqlServerDBView(String connectionString) {
        super(connectionString);
    }

    @Override
    public void init() {
        setPropertiesMap(connectionString);
        vendor = MediaValue.SQLSERVER.getValue();
        dbName = propertiesMap.get("databaseName");
        url = propertiesMap.get("url");
    }


    private void setPropertiesMap(String connectionString) {
        propertiesMap = new HashMap<>();

        //jdbc:sqlserver://[serverName[\instanceName][:portNumber]][;property=value[;property=value]]
        int connectionUrlSplitIndex = connectionString.indexOf(";");
        String prefix = connectionUrlSplitIndex < 0 ? connectionString : connectionString.substring(0, connectionUrlSplitIndex);
        // Removes the jdbc:<vendor value>: prefix, leaving the server, instance and port part.
        String url = prefix.replace("jdbc:" + MediaValue.SQLSERVER.getValue() + ":", "");
        propertiesMap.put("url", url);
        // Without properties the map holds only url, so getDbName returns null.
        if (connectionUrlSplitIndex < 0) {
            return;
        }

        //;prop1=val1;prop2=val2
        String queryString = connectionString.substring(connectionUrlSplitIndex + 1);
        String[] splitProps = queryString.split(";");
        for (int i = 0; i < splitProps.length; i++) {
            String[] splitField = splitProps[i].split("=");
            // Keys are matched exactly, so "databaseName=shop" gives the name "shop" but
            // "DatabaseName=shop" leaves it null; a segment without '=' maps to an empty string.
            propertiesMap.put(splitField[0], splitField.length > 1 ? splitField[1] : "");
        }
    }
}
