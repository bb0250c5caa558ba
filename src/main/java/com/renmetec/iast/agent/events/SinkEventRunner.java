/*
 * Sends one request's sink events on a worker thread after trimming them to configured size
 * limits. The constructor raises a per-project thread counter and run lowers it in its finally
 * block, so the two stay balanced only when every constructed runner is actually run. run caps the
 * number of sinks, then caps each kept sink's taint history, posts the whole RequestData, and
 * finally empties the sink list.
 */
package com.renmetec.iast.agent.events;

import com.renmetec.iast.agent.client.SecurityHandlerClient;
import com.renmetec.iast.agent.configuration.AgentConfig;
import com.renmetec.iast.agent.configuration.ConfigurationSetup;
import com.renmetec.iast.agent.context.TraceContextFactory;
import com.renmetec.iast.agent.utils.logger.LoggerWrapper;
import com.renmetec.iast.common.model.agent.RequestData;
import com.renmetec.iast.common.model.agent.SinkData;
import com.renmetec.iast.common.model.agent.TaintedRange;

import java.util.List;
import java.util.ListIterator;

@SuppressWarnings("unused")
public class SinkEventRunner implements Runnable {

    /**
     * Both limits are read once in the static initializer when the class is first loaded, so later
     * configuration changes do not reach them.
     */
    private static int maxSinks;
    private static int maxTaintedRangesPerSink;
    private RequestData requestData;

    static {
        AgentConfig agentConfig = ConfigurationSetup.getConfig().getAgentConfig();
        maxSinks = agentConfig.getMaxSinksPerRequest();
        maxTaintedRangesPerSink = agentConfig.getMaxTaintedRangesPerSink();
    }

    public SinkEventRunner(RequestData requestData) {
        this.requestData = requestData;
        TraceContextFactory.getFactory().incrementThreadCounter(requestData.getProjectId());
    }

    @Override
    public void run() {
        List<SinkData> sinkDataList = null;
        try {
            sinkDataList = requestData.getSinkDataList();
            if (sinkDataList != null) {
                limitSinkDataSize(sinkDataList);
            }
            SecurityHandlerClient.getInstance().postSinkEvent(requestData);
        } catch (Exception e) {
            LoggerWrapper.error(e);
        } finally {
            TraceContextFactory.getFactory().decrementThreadCounter(requestData.getProjectId());
            if (sinkDataList != null) {
                // Clearing happens after posting, whether the post succeeded or failed, so the
                // list held by requestData is empty once run returns.
                sinkDataList.clear();
            }
        }
    }

    /**
     * Keeps the first maxSinks entries in list order and removes every later one through the
     * iterator, so the list must support removal; only kept sinks have their taint history
     * trimmed. With maxSinks 3 and 5 sinks, the last 2 are removed and the log reads "Shrunk from
     * 5 to 3".
     */
    private void limitSinkDataSize(List<SinkData> sinkDataList) {
        int originalSize = sinkDataList.size();
        ListIterator<SinkData> sinkDataListIterator = sinkDataList.listIterator();
        int sinkDataListCounter = 0;
        while (sinkDataListIterator.hasNext()) {
            SinkData sinkData = sinkDataListIterator.next();
            if (sinkDataListCounter >= maxSinks) {
                sinkDataListIterator.remove();
                continue;
            }
            List<TaintedRange> taintHistory = sinkData.getTaintHistory();
            if (taintHistory != null) {
                limitTaintedRangeSize(taintHistory);
            }
            sinkDataListCounter++;
        }
        if (originalSize != sinkDataList.size()) {
            LoggerWrapper.info("**** Too many SinkData's. Shrunk from " + originalSize + " to " + sinkDataList.size());
        }
    }

    private void limitTaintedRangeSize(List<TaintedRange> list) {
        int originalSize = list.size();
        // Lists shorter than the limit skip the loop, and at exactly the limit the loop runs but
        // removes nothing. With a limit of 10 and 12 ranges, the first 10 stay and 2 are removed.
        if(originalSize >= maxTaintedRangesPerSink) {
            ListIterator<TaintedRange> taintedRangeListIterator = list.listIterator();
            int taintedRangeListCounter = 0;
            while (taintedRangeListIterator.hasNext()) {
                taintedRangeListIterator.next();
                if (taintedRangeListCounter >= maxTaintedRangesPerSink) {
                    taintedRangeListIterator.remove();
                    continue;
                }
                taintedRangeListCounter++;
            }
        }
        if (originalSize != list.size()) {
            LoggerWrapper.info("**** Too many TaintedRange's. Shrunk from " + originalSize + " to " + list.size());
        }
    }
}
