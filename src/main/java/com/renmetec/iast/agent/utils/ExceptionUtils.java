/*
 * Walks an exception's cause chain and returns the deepest cause.
 */
package com.renmetec.iast.agent.utils;

import java.util.ArrayList;
import java.util.List;

public class ExceptionUtils {

    /**
     * With no cause, returns the argument itself. The walk stops as soon as a cause repeats, so
     * cause cycles end.
     */
    public static Throwable getRootCause(Throwable throwable) {

        List<Throwable> list = new ArrayList<>();
        Throwable cause;

        while((cause = throwable.getCause()) != null && !list.contains(cause)) {
            list.add(cause);
            throwable = cause;
        }

        return throwable;
    }
}
