/*
 * Used as Media.sinkMetaData keys, which keep the order in which they were added, not this
 * declaration order.
 */
package com.renmetec.iast.common.model.dto.manager.breadcrumbs;

/**
 * Keys of the details recorded on a Media: DB_* for MediaType.DB, HTTP_* for HTTP, and one key
 * each for KAFKA and RABBITMQ.
 */
public enum MediaMetaDataType {
    DB_VENDOR,
    DB_NAME,
    DB_URL,
    HTTP_METHOD,
    HTTP_URL,
    KAFKA_TOPIC,
    RABBITMQ_ROUTING_KEY
}
