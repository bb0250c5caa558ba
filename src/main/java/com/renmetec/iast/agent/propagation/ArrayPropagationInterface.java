/*
 * Defines how taint is recorded when additional text is appended into a result at a given index.
 */
package com.renmetec.iast.agent.propagation;

import com.renmetec.iast.common.model.agent.MethodInvocationData;

public interface ArrayPropagationInterface {
    void propagateAppend(Object result, int index, CharSequence additional,
                                     MethodInvocationData methodInvocationData);
}
