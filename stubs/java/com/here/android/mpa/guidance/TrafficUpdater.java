// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): traffic along a route. The stand-in
// has no traffic source: a request completes (online) and the route has no events.
package com.here.android.mpa.guidance;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.mapping.TrafficEvent;
import com.here.android.mpa.routing.Route;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrafficUpdater {
    public enum Error { NONE, NO_CONNECTIVITY }

    public enum RequestState { DONE, ERROR }

    public interface Listener {
        void onStatusChanged(RequestState state);
    }

    public interface GetEventsListener {
        void onComplete(List<TrafficEvent> events, Error error);
    }

    public static class RequestInfo {
        private final Error error;
        private final long requestId;

        RequestInfo(Error error, long requestId) {
            this.error = error;
            this.requestId = requestId;
        }

        public Error getError() {
            return error;
        }

        public long getRequestId() {
            return requestId;
        }
    }

    private static TrafficUpdater instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<Long, Runnable> pending = new HashMap<>();
    private long nextId = 1;

    private TrafficUpdater() {
    }

    public static synchronized TrafficUpdater getInstance() {
        if (instance == null) {
            instance = new TrafficUpdater();
        }
        return instance;
    }

    /**
     * Asks for the traffic along a route; the listener hears DONE on the main looper. The int option
     * of the request is kept by the signature only: there is no traffic data it could narrow.
     */
    public RequestInfo request(Route route, int option, final Listener listener) {
        if (!MapEngine.isOnline()) {
            return new RequestInfo(Error.NO_CONNECTIVITY, -1);
        }
        final long id = nextId++;
        Runnable done = new Runnable() {
            @Override
            public void run() {
                pending.remove(id);
                listener.onStatusChanged(RequestState.DONE);
            }
        };
        pending.put(id, done);
        handler.post(done);
        return new RequestInfo(Error.NONE, id);
    }

    /** The events on the route: none, with Error.NONE. */
    public void getEvents(Route route, final GetEventsListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(new ArrayList<TrafficEvent>(), Error.NONE);
            }
        });
    }

    public void cancelRequest(long requestId) {
        Runnable done = pending.remove(requestId);
        if (done != null) {
            handler.removeCallbacks(done);
        }
    }
}
