/*
 * Keeps, for each writer object, a StringBuilder copy of the text that is tracked as passing
 * through it, so taint can be followed from writers to output. Builders are created lazily on
 * lookup and can be shared between writers: a wrapping writer is mapped to the same instance as
 * the writer it wraps. Removing or resetting a writer's copy also drops the old builder from the
 * current trace context's propagatedObjects. Lookups pick copies by writer class, by matching
 * content against a result string, by taint recorded in the context's threadStringBuilderTracker,
 * or by the OutputStream an OutputStreamWriter writes to.
 */
package com.renmetec.iast.agent.propagation.trackers;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.model.PropagationInfo;
import com.renmetec.iast.agent.utils.WeakIdentityHashMap;
import com.renmetec.iast.common.utils.ReflectUtils;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ThreadWriterTracker {

    private final WeakIdentityHashMap<Object , StringBuilder> propagatedWriters = new WeakIdentityHashMap<Object , StringBuilder>();

    public StringBuilder getStringBuilder(Object writer){
        return propagatedWriters.get(writer);
    }

    /**
     * Empty or missing builders do not count, so a map that still holds writers whose copies have
     * no text reports true.
     */
    public boolean isPropagatedWritersMapEmpty(){
        for (StringBuilder builder:propagatedWriters.values()){
            if (builder != null && builder.length() > 0){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the writer's existing builder, or registers a new empty one for it. A null writer
     * gets a fresh builder that is not stored, so two calls with null return different instances.
     */
    public StringBuilder getCurrentStringBuilderCopy(Object writer){
            StringBuilder currentStringBuilderCopy = propagatedWriters.get(writer);
            if (currentStringBuilderCopy != null) {
                return currentStringBuilderCopy;
            }
            currentStringBuilderCopy = new StringBuilder();
            if (writer != null) {
                propagatedWriters.put(writer, currentStringBuilderCopy);
            }
            return currentStringBuilderCopy;
    }

    /**
     * Unmapping alone would leave the builder tracked in the trace context, so it is also removed
     * from propagatedObjects there.
     */
    public void cleanCopy(Object writer){
        StringBuilder currentStringBuilder = propagatedWriters.remove(writer);
        if (currentStringBuilder != null) {
            TraceContextFactory.getFactory().getContext().propagatedObjects.remove(currentStringBuilder);
        }
    }

    /**
     * Same cleanup as cleanCopy, followed by a fresh empty builder mapped to the writer; returned
     * builders from earlier calls no longer belong to the writer.
     */
    public StringBuilder resetStringBuilderCopy(Object writer){
        StringBuilder currentStringBuilder = propagatedWriters.remove(writer);
        if (currentStringBuilder != null) {
            TraceContextFactory.getFactory().getContext().propagatedObjects.remove(currentStringBuilder);
        }
        currentStringBuilder = new StringBuilder();
        if (writer != null) {
            propagatedWriters.put(writer, currentStringBuilder);
        }
        return currentStringBuilder;
    }

    /**
     * The child is mapped to the parent's own builder instance, created for the parent if needed,
     * so text recorded through either writer lands in one copy. Because the instance is shared,
     * cleanCopy or resetStringBuilderCopy on one writer takes the builder out of propagatedObjects
     * while the other writer still maps to it.
     */
    public void linkChildToParentWriter(Writer parent, Writer child) {
        if (parent != null && child != null) {
            StringBuilder parentStringBuilder = getCurrentStringBuilderCopy(parent);
            if (child != null) {
                propagatedWriters.put(child, parentStringBuilder);
            }
        }
    }

    /**
     * Every copy held by a writer whose class name ends in "JspWriterImpl" is returned. Only when
     * there are none does the method fall back to a single plain PrintWriter or OutputStreamWriter
     * copy whose text equals result.
     */
    public List<StringBuilder> getCurrentStringBuilderCopy(String result, Writer... filteredWriters){
        List<StringBuilder> stringBuilders = new ArrayList<StringBuilder>();
        StringBuilder stringBuilder = null;
        for (Map.Entry<Object, StringBuilder> propagatedObjectsEntry :  propagatedWriters.entrySet()) {
            Object propagatedObject = propagatedObjectsEntry.getKey();
            StringBuilder currentStringBuilderCopy = propagatedObjectsEntry.getValue();
            if (propagatedObject.getClass().getName().endsWith("JspWriterImpl")){
                stringBuilders.add(currentStringBuilderCopy);
            }
            // Exact class comparison, so subclasses of PrintWriter or OutputStreamWriter are never
            // content-matched here.
            if (propagatedObject.getClass().equals(PrintWriter.class) || propagatedObject.getClass().equals(OutputStreamWriter.class)){
               // Both sides go through the same character-removing regex before comparison, so
               // they match when they differ only in removed characters. With several matches, the
               // one seen last in iteration wins.
               if (currentStringBuilderCopy.toString().replaceAll("[^\\x00-\\x7F[\\?]]", "").equals(result.replaceAll("[^\\x00-\\x7F[\\?]]", ""))){
                   stringBuilder = currentStringBuilderCopy;
               }
            }
        }
        if (stringBuilders.isEmpty() && stringBuilder != null){
            stringBuilders.add(stringBuilder);
        }
        return stringBuilders;
    }

    public Collection<StringBuilder> getTaintedWritersStringBuilderCopies(){
        List<StringBuilder> result = new ArrayList<StringBuilder>();
        for (StringBuilder stringBuilderCopy : propagatedWriters.values()) {
            // A copy is returned only when the context's string builder tracker holds propagation
            // info for that instance and its taint info reports tainted; untracked copies are
            // skipped.
            PropagationInfo stringBuilderCopyPropagationInfo = TraceContextFactory.getFactory().getContext().threadStringBuilderTracker.getPropagationInfo(stringBuilderCopy);
            if (stringBuilderCopyPropagationInfo != null && stringBuilderCopyPropagationInfo.getTaintInfo().isTainted()) {
                result.add(stringBuilderCopy);
            }
        }
        return result;
    }

    /**
     * Follows OutputStreamWriter's private "se" field to its StreamEncoder and that encoder's
     * "out" field. The copy is returned when that stream is the same instance as outputStream;
     * otherwise the result is null.
     */
    public StringBuilder findOutputStreamInWriter (OutputStream outputStream) throws IllegalAccessException, ClassNotFoundException{
        for (Map.Entry<Object, StringBuilder> entry : propagatedWriters.entrySet()) {
            if (entry.getKey() instanceof OutputStreamWriter) {
                Field outField = ReflectUtils.findFieldInHierarchy(OutputStreamWriter.class, "se");
                outField.setAccessible(true);
                Object streamEncoder = outField.get(entry.getKey());
                // Accessibility is switched back off after each read.
                outField.setAccessible(false);
                Class streamEncoderCls = Class.forName("sun.nio.cs.StreamEncoder");
                outField = ReflectUtils.findFieldInHierarchy(streamEncoderCls, "out");
                outField.setAccessible(true);
                OutputStream outputStreamForMap = (OutputStream) outField.get(streamEncoder);
                outField.setAccessible(false);
                if (outputStream == outputStreamForMap) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public List<StringBuilder> getJspWriterImplStringBuilderCopies() {
        List<StringBuilder> stringBuilders = new ArrayList<StringBuilder>();
        for (Map.Entry<Object, StringBuilder> propagatedObjectsEntry :  propagatedWriters.entrySet()) {
            Object propagatedObject = propagatedObjectsEntry.getKey();
            StringBuilder currentStringBuilderCopy = propagatedObjectsEntry.getValue();
            if (propagatedObject != null && propagatedObject.getClass().getName().endsWith("JspWriterImpl")) {
                stringBuilders.add(currentStringBuilderCopy);
            }
        }
        return stringBuilders;
    }

}
