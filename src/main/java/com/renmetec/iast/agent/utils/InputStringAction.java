/*
 * Registers a string read from an input source as a tracked source in the thread's trace context,
 * then checks the source name to capture user names and passwords into the thread's credential
 * holder. An instance is built per intercepted call with the join points and source name, and
 * doAction is then called with the value that was read.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.common.model.agent.MethodInvocationData;
import com.cx.repack.aspectj.lang.JoinPoint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InputStringAction implements StringAction {

    private final JoinPoint thisJoinPoint;
    private final JoinPoint.StaticPart thisEnclosingJoinPointStaticPart;
    private final String sourceName;

    public InputStringAction(JoinPoint thisJoinPoint, JoinPoint.StaticPart thisEnclosingJoinPointStaticPart, String sourceName)
    {
        this.thisJoinPoint = thisJoinPoint;
        this.thisEnclosingJoinPointStaticPart = thisEnclosingJoinPointStaticPart;
        this.sourceName = sourceName;
    }

    /**
     * Input must be non-null. Empty strings and strings already present in propagatedObjects are
     * not registered again, but the credential check runs for every input. The stack is passed as
     * null, and the method always returns null.
     */
    @Override
    public String doAction(String input)
    {
        if (!input.isEmpty() && !TraceContextFactory.container.get().propagatedObjects.containsKey(input)){
            StackTraceElement[] stack = null;
            MethodInvocationData changeOrigin = TraceContextFactory.container.get().threadMethodInvocationDataTracker.createMethodInvocationData(thisJoinPoint, this.thisEnclosingJoinPointStaticPart, null, input, stack);
            TraceContextFactory.container.get().threadStringTracker.addSource(changeOrigin, input, this.sourceName, stack, this.thisEnclosingJoinPointStaticPart);
        }
        checkForUserOrPwdInput(this.sourceName, input);
        return null;
    }

    /**
     * The first pattern finds names containing "user", "usr" or "mail" in any case, and the second
     * finds names containing "pass" or "pwd". One name can match both, e.g. "userPassword" sets
     * both fields to the same value.
     */
    private void checkForUserOrPwdInput (String name, String returnObject) {

        Pattern pattern = Pattern.compile(".*use?r.*|.*mail.*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(name);
        if (matcher.find()) {
            TraceContextFactory.container.get().userCredentialHolder.setUserName(returnObject);
        }
        pattern = Pattern.compile(".*pass|pwd.*", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(name);
        if (matcher.find()) {
            TraceContextFactory.container.get().userCredentialHolder.setPassword(returnObject);
        }

    }
}
