/*
 * Parses an H2 connection string into a map in init and reads database name and URL from it; the
 * text before the first ';' is split on ':' for in-memory, file and plain-path forms, and later
 * ';' segments add name=value entries.
 */
package com.renmetec.iast.agent.dto.dbview;

import com.renmetec.iast.common.model.dto.manager.breadcrumbs.MediaValue;

import java.util.HashMap;
import java.util.Map;

public class H2DBView extends DBView {

    /**
     * With an initializer this map would be reset after init ran.
     */
    private Map<String, String> propertiesMap;

    public H2DBView(String connectionString) {
        super(connectionString);
    }

    @Override
    public void init() {
        setPropertiesMap(connectionString);
        vendor = MediaValue.H2.getValue();
        dbName = propertiesMap.get("databaseName");
        url = propertiesMap.get("url");
    }

    private void setPropertiesMap(String connectionString) {
        propertiesMap = new HashMap<>();
        // jdbc:h2:mem:dbName
        String prefix = connectionString;
        int connectionUrlSplitIndex = this.connectionString.indexOf(";");
        if (connectionUrlSplitIndex != -1) {
            prefix = connectionString.substring(0, connectionUrlSplitIndex);
        }

        String[] spittedString = prefix.split(":");
        // Third field: "mem" for in-memory forms, else the path; fewer than three fields throws
        // here.
        propertiesMap.put("url", spittedString[2]);

        if (prefix.contains("mem:")) {
            if (spittedString.length == 4) {
                propertiesMap.put("databaseName", spittedString[3]);
            } else if (spittedString.length == 3) {
                // "jdbc:h2:mem:" splits to three fields because trailing empty strings are
                // dropped, so it gets the name "private".
                propertiesMap.put("databaseName", "private");
            }
        } else {
            //jdbc:h2:file:dbName
            if (spittedString.length > 3 && "file".equals(spittedString[2])) {
                // Rejoins everything after "file:" so paths holding colons survive:
                // "jdbc:h2:file:C:/data/test" gives "C:/data/test".
                String path = prefix.substring(prefix.indexOf("file:") + "file:".length());
                spittedString = new String[]{spittedString[0], spittedString[1], path};
                propertiesMap.put("url", path);
            }
            if (spittedString.length == 3) {
                int lastIndex = spittedString[2].lastIndexOf("/");
                if (lastIndex == -1) {
                    lastIndex = spittedString[2].lastIndexOf("//");
                }
                // Text after the last '/': "~/test" gives "test"; a path without '/' is used
                // whole.
                String dbName = spittedString[2].substring(lastIndex+1);
                propertiesMap.put("databaseName", dbName);
            }
        }

        //;prop1=val1;prop2=val2
        String queryString = connectionString.substring(connectionUrlSplitIndex + 1);
        String[] splitProps = queryString.split(";");
        for (int i = 1; i < splitProps.length; i++) {
            String[] splitField = splitProps[i].split("=");
            // Put after url and databaseName, so a segment with either key replaces them; without
            // '=' the value is empty.
            propertiesMap.put(splitField[0], splitField.length > 1 ? splitField[1] : "");
        }
    }
}
