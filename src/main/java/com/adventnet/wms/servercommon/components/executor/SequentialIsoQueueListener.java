/*
 * Queue listener tied to one queue id. It reports every add and remove on that queue to an
 * IsolatedSequentialTaskEngine as in-queue and out-queue counts for the id.
 */
package com.adventnet.wms.servercommon.components.executor;

import com.adventnet.wms.servercommon.components.queue.QueueListener;

public class SequentialIsoQueueListener extends QueueListener {

    private int queueId;
    private IsolatedSequentialTaskEngine isolatedTE;
  
    public SequentialIsoQueueListener(String filePath, String fileName, int queueId, IsolatedSequentialTaskEngine isolatedTE) {
        super(filePath, fileName);
        this.queueId = queueId;
        this.isolatedTE = isolatedTE;
    }

    public int getQueueId() {
        return queueId;
    }

    @Override
    public void onAdd() {
        // The engine keeps its counters per queue id, so the id given at construction decides
        // which counter moves.
        isolatedTE.incrementInQueue(queueId);
    }

    @Override
    public void onRemove() {
        isolatedTE.incrementOutQueue(queueId);
    }
}
