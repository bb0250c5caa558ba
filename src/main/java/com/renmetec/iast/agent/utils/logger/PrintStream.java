/*
 * A PrintStream whose println(String) sends each line to the static log method of the imported
 * util Logger; other writes go to an in-memory buffer that this class never reads.
 */
package com.renmetec.iast.agent.utils.logger;

import java.io.ByteArrayOutputStream;

public class PrintStream extends java.io.PrintStream {

    public PrintStream() {
        super(new ByteArrayOutputStream());
    }

    @Override
    public void println(final String x) {
        synchronized (this) {
            com.cx.util.Logger.log(x);
        }
    }

}
