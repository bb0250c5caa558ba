/*
 * Built with its channel type, then given details one at a time through addSinkMetaData; Lombok
 * adds only getters and toString. The map's getter hands out the live map, so changes made through
 * it show up in the breadcrumb.
 */
package com.renmetec.iast.common.model.dto.manager.breadcrumbs;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * One source or sink of a ServiceBreadcrumb: the channel and its details, such as the URL and
 * method of an HTTP call. Sent to the manager as JSON inside the breadcrumb.
 */
@Getter
@ToString
public class Media implements Serializable {
    private final MediaType mediaType;
    /**
     * Kept in insertion order. A second value under the same key replaces the first, and null
     * values are kept.
     */
    private final Map<MediaMetaDataType, String> sinkMetaData = new LinkedHashMap<>();

    public Media(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void addSinkMetaData(MediaMetaDataType type, String value) {
        // An existing key keeps its place in insertion order while its value is replaced.
        sinkMetaData.put(type, value);
    }
}
