/*
 * Adapter that takes weaving messages from the repackaged AspectJ bridge and forwards each to the
 * class logger at a level matched to its kind: WEAVEINFO to trace, DEBUG, INFO and WARNING to
 * their own levels, ERROR and ABORT to error. handleMessage also counts every message it receives
 * and logs that count every thousandth call, while isIgnoring tells the weaver which kinds the
 * current logger levels would drop.
 */
package com.renmetec.iast.agent.utils.logger;

import com.cx.repack.aspectj.bridge.IMessage;
import com.cx.repack.aspectj.bridge.IMessageHandler;

public class SLF4JBridgeMessageHandler implements IMessageHandler {

    private static Logger logger = LoggerFactory.getLogger(SLF4JBridgeMessageHandler.class);

    /**
     * Counts every call to handleMessage, whether or not the message is logged; read through
     * getWeavingCnt.
     */
    private static long weavingCnt;

    public static long getWeavingCnt(){
        return weavingCnt;
    }

    public boolean handleMessage(final IMessage message) {
        SLF4JBridgeMessageHandler.weavingCnt++;

        // Resets to 1 rather than 0; the increment has already run, so the counter reads 1 for
        // this call.
        if (SLF4JBridgeMessageHandler.weavingCnt == Long.MAX_VALUE){
            SLF4JBridgeMessageHandler.weavingCnt = 1;
        }

        // For example, the 1000th and 2000th calls log the counter.
        if (SLF4JBridgeMessageHandler.weavingCnt % 1000 == 0){
            logger.info("Weaving counter is " + SLF4JBridgeMessageHandler.weavingCnt);
        }

        final IMessage.Kind messageKind = message.getKind();
        if (messageKind == IMessage.WEAVEINFO) {
            if (logger.isTraceEnabled()) {
                logger.trace(message.toString());
                // True is returned only when the message was written; a disabled level or an
                // unlisted kind falls through to false.
                return true;
            }
        } else if (messageKind == IMessage.DEBUG) {
            if (logger.isDebugEnabled()) {
                logger.debug(message.toString());
                return true;
            }
        } else if (messageKind == IMessage.INFO) {
            if (logger.isInfoEnabled()) {
                logger.info(message.toString());
                return true;
            }
        } else if (messageKind == IMessage.WARNING) {
            if (logger.isWarnEnabled()) {
                logger.warn(message.toString());
                return true;
            }
        } else if (messageKind == IMessage.ERROR
                || messageKind == IMessage.ABORT) {
            if (logger.isErrorEnabled()) {
                logger.error(message.toString());
                return true;
            }
        }

        return false;

    }

    public boolean isIgnoring(final IMessage.Kind messageKind) {

        if (messageKind == IMessage.WEAVEINFO) {
            return !logger.isTraceEnabled();
        } else if (messageKind == IMessage.DEBUG) {
            return !logger.isDebugEnabled();
        } else if (messageKind == IMessage.INFO) {
            return !logger.isInfoEnabled();
        } else if (messageKind == IMessage.WARNING) {
            return !logger.isWarnEnabled();
        } else if (messageKind == IMessage.ERROR
                || messageKind == IMessage.ABORT) {
            return !logger.isErrorEnabled();
        }

        // Kinds not listed above are reported as not ignored.
        return false;
    }

    public void dontIgnore(final IMessage.Kind messageKind) {
        //Not Implement
    }

    public void ignore(final IMessage.Kind messageKind) {
        //Not Implement
    }
}
