/*
 * Each constant has matching detail keys in MediaMetaDataType.
 */
package com.renmetec.iast.common.model.dto.manager.breadcrumbs;

/**
 * The channel a breadcrumb source or sink goes through.
 */
public enum MediaType {
    DB,
    HTTP,
    KAFKA,
    RABBITMQ
}
