/*
 * Duplicates everything written through it into a second PrintWriter, so the text reaching the
 * real output can also be read elsewhere. Each override calls the parent first and then the copy.
 * PrintWriter's print and format methods end in these write methods, so their text is copied too.
 */
package com.renmetec.iast.agent.utils.http;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes to its own writer and copies every character, line break and flush to a second
 * PrintWriter.
 */
public class CopyPrintWriter extends PrintWriter {
    /**
     * Must not be null, since every method calls it without a check.
     */
    private PrintWriter copy;

    public CopyPrintWriter(Writer out, boolean autoFlush, PrintWriter copy) {
        super(out, autoFlush);
        this.copy = copy;
    }

    @Override
    public void write(int c) {
        super.write(c);
        copy.write(c);
    }

    @Override
    public void write(char[] buf, int off, int len) {
        super.write(buf, off, len);
        copy.write(buf, off, len);
    }

    @Override
    public void write(String s, int off, int len) {
        super.write(s, off, len);
        copy.write(s, off, len);
    }

    /**
     * PrintWriter writes the line separator straight to its writer, so it is copied here.
     */
    @Override
    public void println() {
        super.println();
        copy.println();
    }

    @Override
    public void flush() {
        super.flush();
        copy.flush();
    }

    @Override
    public void close() {
        super.close();
        copy.close();
    }
}
