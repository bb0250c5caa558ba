/*
 * Marks fields as confidential; runtime retention and field-only targeting let reflection find
 * marked fields.
 */
package com.renmetec.iast.agent.configuration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfidentialProperty {
}
