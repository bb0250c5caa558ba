/*
 * Both values are set by the generated two-argument constructor and only read afterwards.
 */
package com.renmetec.iast.common.model.dto.manager.sca;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One jar of the application, sent as JSON with its file name and SHA-1 in hex.
 */
@Getter
@ToString
@AllArgsConstructor
public class ScaDependency {
    private String fileName;
    private String sha1;
}
