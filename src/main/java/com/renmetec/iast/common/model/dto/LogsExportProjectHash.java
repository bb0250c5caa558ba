/*
 * Pairs a project id with a request hash; Lombok equals and hashCode use both fields, so instances
 * work as map keys.
 */
package com.renmetec.iast.common.model.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class LogsExportProjectHash {
    Long projectId;
    int requestHash;
}
