/*
 * Forwards every written byte to an underlying stream and appends the same output, decoded with
 * the given charset, to an in-memory StringBuilder that callers read through getCopy.
 */
package com.renmetec.iast.agent.utils.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CopyServletOutputStream extends OutputStream {
    private DataOutputStream stream;
    private String characterEncoding = "UTF-8";
    private StringBuilder copy = new StringBuilder();

    public CopyServletOutputStream(OutputStream output, String characterEncoding) {
        this.characterEncoding = characterEncoding;
        this.stream = new DataOutputStream(output);
    }

    public void write(int b) throws IOException {
        stream.write(b);
        // A single byte is cast straight to a char rather than decoded, so a character written
        // byte by byte is stored as several chars.
        copy.append((char)b);
    }

    public void write(byte[] b) throws IOException {
        String input = new String(b, characterEncoding);
        stream.write(b);
        copy.append(input);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        // Only the slice from off to off plus len is decoded, and each call is decoded separately.
        String input = new String(b, off, len, characterEncoding);

        stream.write(b, off, len);
        copy.append(input);
    }

    /**
     * Returns the live builder, so text from later writes keeps appearing in it.
     */
    protected StringBuilder getCopy() {
        return copy;
    }
}
