/*
 * Builds taint propagators bound to the trackers held by the container from
 * TraceContextFactory.factory.container.get(). Each propagator getter creates a new object on
 * every call. The tracker getters return the tracker instances themselves, so propagators built
 * from one container share its tracker state. The writer and global propagators are built without
 * any tracker.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.propagation.CommonPropagatorsPropagation;
import com.renmetec.iast.agent.propagation.GlobalPropagation;
import com.renmetec.iast.agent.propagation.TaintBuilderPropagation;
import com.renmetec.iast.agent.propagation.TaintByteArrayPropagation;
import com.renmetec.iast.agent.propagation.TaintCharArrayPropagation;
import com.renmetec.iast.agent.propagation.TaintJoinerPropagation;
import com.renmetec.iast.agent.propagation.TaintStringPropagation;
import com.renmetec.iast.agent.propagation.TaintWriterPropagation;
import com.renmetec.iast.agent.propagation.trackers.ThreadBuilderTracker;

public class TrackerUtils {
    public static CommonPropagatorsPropagation getCommonPropagator() {
        // Shares the string tracker with the string propagators.
        return new CommonPropagatorsPropagation(TraceContextFactory.factory.container.get().threadStringTracker);
    }

    public static TaintWriterPropagation getWriterPropagator() {
        return new TaintWriterPropagation();
    }

    public static GlobalPropagation getGlobalPropagation() {
        return new GlobalPropagation();
    }

    /**
     * Builds the same kind of object as getStringPropagator, both wrapping the string tracker.
     */
    public static TaintStringPropagation getTaintStringPropagator() {
        return new TaintStringPropagation(TraceContextFactory.factory.container.get().threadStringTracker);
    }

    public static ThreadBuilderTracker getStringBuilderTracker() {
        return TraceContextFactory.factory.container.get().threadStringBuilderTracker;
    }

    public static ThreadBuilderTracker getStringBufferTracker() {
        return TraceContextFactory.factory.container.get().threadStringBufferTracker;
    }

    public static TaintStringPropagation getStringPropagator() {
        return new TaintStringPropagation(TraceContextFactory.factory.container.get().threadStringTracker);
    }

    public static TaintByteArrayPropagation getByteArrPropagator(){
        return new TaintByteArrayPropagation(TraceContextFactory.factory.container.get().threadByteArrayTracker);
    }

    public static TaintCharArrayPropagation getCharArrPropagator() {
        return new TaintCharArrayPropagation(TraceContextFactory.factory.container.get().threadCharArrayTracker);
    }

    /**
     * Buffer and builder propagators share one class and differ only in the tracker they wrap.
     */
    public static TaintBuilderPropagation getStringBufferPropagator() {
        return new TaintBuilderPropagation(getStringBufferTracker());
    }

    public static TaintBuilderPropagation getStringBuilderPropagator() {
        return new TaintBuilderPropagation(getStringBuilderTracker());
    }

    /**
     * The joiner propagator reuses the StringBuilder tracker; no separate joiner tracker is read.
     */
    public static TaintJoinerPropagation getStringJoinerPropagator() {
        return new TaintJoinerPropagation(getStringBuilderTracker());
    }

}
