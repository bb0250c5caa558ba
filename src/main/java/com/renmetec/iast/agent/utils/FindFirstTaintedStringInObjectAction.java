/*
 * Returns the string when StringUtils.isBasedOnInput accepts it, and otherwise returns null.
 */
package com.renmetec.iast.agent.utils;

public class FindFirstTaintedStringInObjectAction implements StringAction {

    @Override
    public String doAction(String obj) {
        if (StringUtils.isBasedOnInput(obj)) {
            return obj;
        }

        return null;
    }
}
