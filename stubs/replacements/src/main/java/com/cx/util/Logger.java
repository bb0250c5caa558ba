/*
 * Stand-in for com.cx.util.Logger, outside code that can't be had: the sink of the agent's
 * PrintStream, which writes each line it is given to standard output.
 */
package com.cx.util;

public class Logger {

    public static void log(String message) {
        System.out.println(message);
    }
}
