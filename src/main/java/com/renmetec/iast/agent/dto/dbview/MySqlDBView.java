/*
 * Parses a MySQL connection string in init: the part before '?' gives the database name and URL,
 * and any query pairs join the same map.
 */
package com.renmetec.iast.agent.dto.dbview;

import com.renmetec.iast.common.model.dto.manager.breadcrumbs.MediaValue;

import java.util.HashMap;
import java.util.Map;

public class MySqlDBView extends DBView{

    private Map<String, String> propertiesMap;

    public MySqlDBView(String connectionString) {
        super(connectionString);
    }

    @Override
    protected void init() {
        setPropertiesMap(connectionString);
        vendor = MediaValue.MYSQL.getValue();
        dbName = propertiesMap.get("dbName");
        url = propertiesMap.get("url");
    }

    private void setPropertiesMap(String connectionString) {
        propertiesMap = new HashMap<>();
        // The regex escapes '?', splitting the path from the query; only the first query piece is
        // read.
        String[] splitData = connectionString.split("\\?");
        String connectionInfo = splitData[0];
        int lastIndex = connectionInfo.lastIndexOf("/");
        if (lastIndex == -1) {
            lastIndex = connectionInfo.lastIndexOf("\\");
        }
        String dbName = connectionInfo.substring(lastIndex + 1);
        propertiesMap.put("dbName", dbName);

        // Drops the jdbc:<vendor value>: prefix, keeping host and path.
        String url = connectionInfo.replace("jdbc:" + MediaValue.MYSQL.getValue() + ":", "");
        propertiesMap.put("url", url);

        // the query part after '?' is optional
        if (splitData.length > 1) {
            String[] splitProps = splitData[1].split("&");
            for (int i = 0; i < splitProps.length; i++) {
                String[] splitField = splitProps[i].split("=");
                // A pair without '=' maps to an empty string, so "a&b=1" gives a="" and b="1".
                propertiesMap.put(splitField[0], splitField.length > 1 ? splitField[1] : "");
            }
        }
    }
}
