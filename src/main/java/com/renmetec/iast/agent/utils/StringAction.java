package com.renmetec.iast.agent.utils;

/**
 * Single-method callback mapping one string to another, so it can serve as a lambda target.
 */
public interface StringAction {
    /**Provides an action string parameter that should return string as result **/
    String doAction(String value);
}
