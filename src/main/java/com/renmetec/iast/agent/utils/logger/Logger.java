/*
 * Agent logger type with exactly the slf4j Logger methods and nothing added.
 */
package com.renmetec.iast.agent.utils.logger;

public interface Logger extends com.renmetec.repackaged.slf4j.Logger {

}
