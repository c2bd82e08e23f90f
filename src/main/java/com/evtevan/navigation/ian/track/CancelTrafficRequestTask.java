/*
 * Runnable that cancels a pending traffic request away from the calling thread, using the
 * listener's route manager.
 */
package com.evtevan.navigation.ian.track;

class CancelTrafficRequestTask implements Runnable {
    final TrafficRequestListener requestListener;

    CancelTrafficRequestTask(TrafficRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    @Override
    public void run() {
        // The request id is read from the manager when the task runs, not when it was built.
        requestListener.routeManager.trafficUpdater.cancelRequest(requestListener.routeManager.trafficRequestId);
    }
}
