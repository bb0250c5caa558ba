/*
 * Mutable pair of an elapsed time and a counter for aspect calls; toString reports the time in
 * milliseconds, treating elapsedTime as nanoseconds.
 */
package com.renmetec.iast.agent.utils;

public class AspectStatistics {
    public long elapsedTime = 0;
    public long counter = 0;

    public AspectStatistics(long elapsedTime, long counter) {
        this.elapsedTime = elapsedTime;
        this.counter = counter;
    }

    public AspectStatistics() {
    }

    public long getElapsedTime() {
        return elapsedTime;
    }


    public long getCounter() {
        return counter;
    }

    @Override
    public String toString() {
        // Integer division truncates, for example elapsedTime 2,500,000 prints "Elapsed Time 2
        // ms".
        return "Elapsed Time " +(elapsedTime /1000000)+" ms, Counter " + counter+"; ";
    }
}
