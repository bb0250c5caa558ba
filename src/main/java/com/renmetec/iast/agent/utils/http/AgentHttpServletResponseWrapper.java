/*
 * Wraps a servlet response that is reached only through reflection, so that text written through
 * getWriter goes to the real response output stream and is also captured in a
 * CopyServletOutputStream. The constructor looks up the response's own PrintWriter field.
 * getWriter builds the copier and a single cached writer on first use, and chains in that field's
 * writer when one was found. getCopy and getOutputWriterStringBuilderCopy read the captured text
 * later, so they return null or an empty list until getWriter has run. The other getters forward
 * to the response, and some retry on an inner field named response when the first call throws.
 */
package com.renmetec.iast.agent.utils.http;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.utils.ReflectUtils;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AgentHttpServletResponseWrapper {

    private Object outputStream;
    private PrintWriter writer;
    /**
     * Created on the first getWriter call and kept afterwards, so every captured character passes
     * through this one instance.
     */
    private CopyServletOutputStream copier;
    /**
     * Set by the first flushBuffer call, which makes later calls do nothing.
     */
    private boolean wasFlushed = false;
    /**
     * The response's own PrintWriter found by the constructor, or null when its class declares
     * none or reading the field failed.
     */
    private PrintWriter wrappedWriter;
    private Object response;

    public AgentHttpServletResponseWrapper(Object response) {
        this.response = response;

        // Only fields declared directly on the response's runtime class are searched, not
        // inherited ones; the first PrintWriter-typed field wins and the constructor returns at
        // once.
        Field[] fields = response.getClass().getDeclaredFields();
        if(fields != null) {
            for(Field field: fields) {
                try {
                    if(field.getType() == PrintWriter.class) {
                        field.setAccessible(true);
                        wrappedWriter = (PrintWriter) field.get(response);
                        return;
                    }
                }
                catch (IllegalAccessException ex) {

                }
            }
        }
    }

    public String getCharacterEncoding() {
        return (String) ReflectUtils.invokeMethod(response.getClass(), "getCharacterEncoding", new Class<?>[0], response);
    }

    public PrintWriter getWriter() throws java.io.IOException {
        if (outputStream != null) {
            throw new IllegalStateException("getOutputStream() has already been called on this response.");
        }

        // The writer is built once and reused, so repeated calls return the same instance backed
        // by the same copier.
        if (writer == null) {
            if (copier == null) {
                try {
                    OutputStream stream = (OutputStream) ReflectUtils.invokeMethod(response.getClass(), "getOutputStream", new Class<?>[0],response);
                    String enc =(String) ReflectUtils.invokeMethod(response.getClass(), "getCharacterEncoding", new Class<?>[0],response);
                    copier = new CopyServletOutputStream(stream, enc);
                }
                catch (IllegalStateException ex) {
                    // When obtaining the response's output stream throws IllegalStateException,
                    // bytes go to an in-memory sink instead, so text is still captured but does
                    // not reach the response.
                    ObjectOutputStream oos = new ObjectOutputStream(new ByteArrayOutputStream());
                    String enc =(String) ReflectUtils.invokeMethod(response.getClass(), "getCharacterEncoding", new Class<?>[0],response);
                    copier = new CopyServletOutputStream(oos, enc);
                }
            }

            if (wrappedWriter == null) {
                String enc = (String) ReflectUtils.invokeMethod(response.getClass(), "getCharacterEncoding", new Class<?>[0],response);
                // Auto-flush is on, so println and similar calls push their bytes through the
                // copier immediately.
                writer = new PrintWriter(new OutputStreamWriter(copier, enc), true);
            }
            else {
                String enc = (String) ReflectUtils.invokeMethod(response.getClass(), "getCharacterEncoding", new Class<?>[0],response);
                // When a writer field was found, the CopyPrintWriter is also handed that existing
                // writer of the response.
                writer = new CopyPrintWriter(new OutputStreamWriter(copier, enc), true, wrappedWriter);
            }
        }

        return writer;
    }



    public void flushBuffer() throws java.io.IOException {
        // Only the first call flushes, and wasFlushed is set even when neither writer nor stream
        // exists, so a flush before getWriter makes all later calls no-ops.
        if (!wasFlushed) {
            if (writer != null) {
                writer.flush();
            }
            else if (outputStream != null) {
                copier.flush();
            }
            wasFlushed = true;
        }
    }

    public boolean isCommitted() {
        return (boolean) ReflectUtils.invokeMethod(response.getClass(), "isCommitted", new Class<?>[0], response);
    }

    public Locale getLocale() {
        return (Locale) ReflectUtils.invokeMethod(response.getClass(), "getLocale", new Class<?>[0], response);
    }


    public StringBuilder getCopy() {
        if (copier != null) {
            return copier.getCopy();
        }
        else {
            return null;
        }
    }
    public List<StringBuilder> getOutputWriterStringBuilderCopy() {
        if (copier != null) {
            // Passes the captured text and the cached writer to the current thread's writer
            // tracker to get the builders that belong to that writer.
            return TraceContextFactory.factory.container.get().getThreadWriterTracker().getCurrentStringBuilderCopy(getCopy().toString(), writer);
        }
        else {
            return Collections.emptyList();
        }
    }

    public int getStatus() {
        try {
            return (Integer) ReflectUtils.invokeMethod(response.getClass(), "getStatus", new Class<?>[0], response);
        }
        catch (Exception ex) {
            LoggerWrapper.warn(ex.getMessage());
            // If the direct call throws, the same method is called on the object held in the
            // response's private field named response.
            return (Integer) ReflectUtils.invokeMethod(ReflectUtils.getPrivateFieldValue(response, "response").getClass(), "getStatus", new Class<?>[0], ReflectUtils.getPrivateFieldValue(response, "response"));
        }
    }

    public String getHeader(String name) {
        try {
            return (String) ReflectUtils.invokeMethod(response.getClass(), "getHeader", new Class<?>[]{String.class}, response, name);
        }
        catch (Exception ex) {
            LoggerWrapper.warn(ex.getMessage());
            // This uses the same fallback as getStatus: the header is read from the object in the
            // inner response field.
            return (String) ReflectUtils.invokeMethod(ReflectUtils.getPrivateFieldValue(response, "response").getClass(), "getHeader", new Class<?>[]{String.class},ReflectUtils.getPrivateFieldValue(response, "response"), name);
        }
    }

    public Collection<String> getHeaders(String name) {
        return (Collection<String>) ReflectUtils.invokeMethod(response.getClass(), "getHeaders", new Class<?>[]{String.class}, response, name);
    }

    public Collection<String> getHeaderNames() {
        try {
            return (Collection<String>) ReflectUtils.invokeMethod(response.getClass(), "getHeaderNames", new Class<?>[0], response);
        }
        catch (Exception ex) {
            LoggerWrapper.warn(ex.getMessage());
            // The fallback target returns a String array, which Arrays.asList wraps as a
            // fixed-size list.
            String[] arr = (String[]) ReflectUtils.invokeMethod(ReflectUtils.getPrivateFieldValue(response, "response").getClass(), "getHeaderNames", new Class<?>[0], ReflectUtils.getPrivateFieldValue(response, "response"));

            return Arrays.asList(arr);
        }
    }

    public String getContentType() {
        return (String) ReflectUtils.invokeMethod(response.getClass(), "getContentType", new Class<?>[0], response);
    }

    public int getBufferSize() {
        return (int) ReflectUtils.invokeMethod(response.getClass(), "getBufferSize", new Class<?>[0], response);
    }
}
