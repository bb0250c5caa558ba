/*
 * Supplies logback with a random integer fixed at class load. The same value appears in scan log
 * file names.
 */
package com.renmetec.iast.agent.utils.logger;

import com.renmetec.repackaged.logback.core.PropertyDefinerBase;

import java.util.Random;

public class LogbackFileIdPropertyDefiner extends PropertyDefinerBase {

    /**
     * Seeded from the current time, this value can be negative, which puts a leading minus sign in
     * file names.
     */
    public static final int LOG_ID = new Random(System.currentTimeMillis()).nextInt();

    @Override
    public String getPropertyValue() {
        return String.valueOf(LOG_ID);
    }

}
