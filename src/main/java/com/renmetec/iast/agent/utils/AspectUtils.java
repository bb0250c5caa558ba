/*
 * Debug tracing for AspectJ join points. When the agent configuration enables aspect tracing, it
 * writes the calling stack frames, target, arguments, return value and static part into one block
 * and logs it at info level.
 */
package com.renmetec.iast.agent.utils;

import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.cx.repack.aspectj.lang.JoinPoint;

public class AspectUtils {

    /**
     * Read once when the class initializes, so later changes to the trace flag are seen only if
     * this config object itself changes.
     */
    private static AgentConfig agentConfig = ConfigurationSetup.getConfig().getAgentConfig();

    public static void printJoinPointData(JoinPoint joinPoint, Object returnObject){
        if (!agentConfig.getTraceAspects()){
            return;
        }
        StringBuilder sb = new StringBuilder();
        // Pads each label to 30 columns so the values line up.
        String format = "%-30s %s\n";
        try{
            sb.append(getStackTraceInfo());
            String target = null;
            if (joinPoint.getTarget() != null ){
                target =  String.format(format,"target:",joinPoint.getTarget().toString());
            }else {
                target =  String.format(format,"target:","null");
            }
            sb.append('\t').append(target);
            Object[] signatureArgs = joinPoint.getArgs();
            for (int i=0; i<signatureArgs.length; i++){
                // Null arguments are skipped rather than printed, so the printed indices can have
                // gaps.
                if (signatureArgs[i] != null) {
                    String arg = String.format(format, "args[" + i + "]:", signatureArgs[i].toString());
                    sb.append('\t').append(arg);
                }
            }

            String returnObj = null;
            if (returnObject != null){
                returnObj = String.format(format,"return Object:",returnObject.toString());
            }else {
                returnObj = String.format(format,"return Object:","null");
            }
            sb.append('\t').append(returnObj);
            JoinPoint.StaticPart staticPart = joinPoint.getStaticPart();
            sb.append("Static part:").append('\n');
            String kind = String.format(format,"kind:",staticPart.getKind());
            sb.append('\t').append(kind);
            String signature = String.format(format,"signature:",staticPart.getSignature().toString());
            sb.append('\t').append(signature);
            String signatureDeclaringType = String.format(format,"signature Declaring Type:",staticPart.getSignature().getDeclaringType().toString());
            sb.append('\t').append(signatureDeclaringType);
            String sourceLocation = String.format(format,"source Location:",staticPart.getSourceLocation().toString());
            sb.append('\t').append(sourceLocation);
            String id = String.format(format,"id:",staticPart.getId());
            sb.append('\t').append(id);
            // Any exception while building the text is logged, and nothing is logged for that join
            // point.
            LoggerWrapper.info(sb.toString());
        }catch (Exception e){
            LoggerWrapper.error("AspectjUtils Exception. printJoinPointData failed", e);
        }
    }

    /**
     * Returns the thread id and two caller frames as text. If the stack is too short or a lookup
     * fails, the error is logged and whatever text was built so far is returned.
     */
    private static String getStackTraceInfo(){
        StringBuilder sb = new StringBuilder();
        String format = "%-30s %s\n";
        int lineNum = 0;
        try{
            // Fixed indices are used. Under the usual layout, frame 0 is getStackTrace itself, 1
            // this method and 2 printJoinPointData, so 3 and 4 are the frames above it.
            StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
            long threadId = Thread.currentThread().getId();
            sb.append('\n').append("Aspect Details:").append('\n');
            String currentThreadId = String.format(format,"Current thread Id:",threadId);
           sb.append('\t').append(currentThreadId);
            StackTraceElement e = stacktrace[3];//maybe this number needs to be corrected
            lineNum = e.getLineNumber();
            String fileName = e.getFileName();
            String className = e.getClassName();
            String methodName = e.getMethodName();
            String stackTraceElementInfo = className + methodName +"(" + fileName +":"+lineNum+")";
            sb.append('\t').append(stackTraceElementInfo).append('\n');
            e = stacktrace[4];//maybe this number needs to be corrected
            lineNum = e.getLineNumber();
            fileName = e.getFileName();
            className = e.getClassName();
            methodName = e.getMethodName();
            stackTraceElementInfo = className + methodName +"(" + fileName +":"+lineNum+")";
            sb.append('\t').append(stackTraceElementInfo).append('\n');

        }catch (Exception e){
            LoggerWrapper.error("AspectjUtils Exception. getStackTraceInfo failed", e);
        }
        return sb.toString();
    }


}
