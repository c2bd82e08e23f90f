// Stand-in for the HERE Android SDK 3.x (com.here.android.mpa): touch gestures on the map view. Taps
// select markers near the finger, drags pan the map, double taps zoom in.
package com.here.android.mpa.mapping;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Only single taps, double taps, one-finger drags and long presses are recognised. Pinch, rotate,
 * tilt and two-finger taps never reach listeners, and neither do the multi-finger and lock
 * callbacks, whereas the SDK reports all of them.
 */
public class MapGesture {
    public interface OnGestureListener {
        void onPanStart();

        void onPanEnd();

        void onMultiFingerManipulationStart();

        void onMultiFingerManipulationEnd();

        boolean onMapObjectsSelected(List<ViewObject> objects);

        boolean onTapEvent(PointF point);

        boolean onDoubleTapEvent(PointF point);

        void onPinchLocked();

        boolean onPinchZoomEvent(float scaleFactor, PointF point);

        void onRotateLocked();

        boolean onRotateEvent(float rotateAngle);

        boolean onTiltEvent(float angle);

        boolean onLongPressEvent(PointF point);

        void onLongPressRelease();

        boolean onTwoFingerTapEvent(PointF point);

        /** Does nothing on every event and handles none; override what is needed. */
        class OnGestureListenerAdapter implements OnGestureListener {
            @Override public void onPanStart() { }
            @Override public void onPanEnd() { }
            @Override public void onMultiFingerManipulationStart() { }
            @Override public void onMultiFingerManipulationEnd() { }
            @Override public boolean onMapObjectsSelected(List<ViewObject> objects) { return false; }
            @Override public boolean onTapEvent(PointF point) { return false; }
            @Override public boolean onDoubleTapEvent(PointF point) { return false; }
            @Override public void onPinchLocked() { }
            @Override public boolean onPinchZoomEvent(float scaleFactor, PointF point) { return false; }
            @Override public void onRotateLocked() { }
            @Override public boolean onRotateEvent(float rotateAngle) { return false; }
            @Override public boolean onTiltEvent(float angle) { return false; }
            @Override public boolean onLongPressEvent(PointF point) { return false; }
            @Override public void onLongPressRelease() { }
            @Override public boolean onTwoFingerTapEvent(PointF point) { return false; }
        }
    }

    private interface Event {
        boolean send(OnGestureListener listener);
    }

    private static final class Entry {
        final OnGestureListener listener;
        final int priority;
        final boolean afterHandled;

        Entry(OnGestureListener listener, int priority, boolean afterHandled) {
            this.listener = listener;
            this.priority = priority;
            this.afterHandled = afterHandled;
        }
    }

    private static final float SELECT_RADIUS_PX = 48;

    private final Map map;
    private final List<Entry> entries = new ArrayList<>();
    private GestureDetector detector;
    private boolean panning;
    private boolean longPressing;

    MapGesture(Map map) {
        this.map = map;
    }

    /**
     * Higher priorities hear events first. Once a listener handles an event, later ones hear it only
     * if they were added with receiveHandled true.
     */
    public void addOnGestureListener(OnGestureListener listener, int priority, boolean receiveHandled) {
        removeOnGestureListener(listener);
        int i = 0;
        while (i < entries.size() && entries.get(i).priority >= priority) {
            i++;
        }
        entries.add(i, new Entry(listener, priority, receiveHandled));
    }

    public void removeOnGestureListener(OnGestureListener listener) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).listener == listener) {
                entries.remove(i);
            }
        }
    }

    private boolean dispatch(Event event) {
        boolean handled = false;
        for (Entry entry : new ArrayList<>(entries)) {
            if (!handled || entry.afterHandled) {
                handled |= event.send(entry.listener);
            }
        }
        return handled;
    }

    /** Visible markers within reach of the point, nearest first. */
    List<ViewObject> objectsAt(PointF point) {
        List<ViewObject> found = new ArrayList<>();
        List<Float> distances = new ArrayList<>();
        // Only visible MapMarker objects can be selected here; the SDK also selects other kinds of
        // map objects, such as polylines.
        for (MapObject object : map.getMapObjects()) {
            GeoCoordinate c = object instanceof MapMarker ? ((MapMarker) object).getCoordinate() : null;
            if (c == null || !object.isVisible()) {
                continue;
            }
            PointF p = map.toPixel(c);
            float d = (float) Math.hypot(p.x - point.x, p.y - point.y);
            if (d <= SELECT_RADIUS_PX) {
                int i = 0;
                while (i < distances.size() && distances.get(i) <= d) {
                    i++;
                }
                found.add(i, object);
                distances.add(i, d);
            }
        }
        return found;
    }

    boolean onTouchEvent(Context context, MotionEvent event) {
        if (detector == null) {
            detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    final PointF point = new PointF(e.getX(), e.getY());
                    final List<ViewObject> objects = objectsAt(point);
                    if (!objects.isEmpty() && dispatch(new Event() {
                        @Override
                        public boolean send(OnGestureListener l) {
                            return l.onMapObjectsSelected(new ArrayList<>(objects));
                        }
                    })) {
                        return true;
                    }
                    return dispatch(new Event() {
                        @Override
                        public boolean send(OnGestureListener l) {
                            return l.onTapEvent(point);
                        }
                    });
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    final PointF point = new PointF(e.getX(), e.getY());
                    if (!dispatch(new Event() {
                        @Override
                        public boolean send(OnGestureListener l) {
                            return l.onDoubleTapEvent(point);
                        }
                    })) {
                        map.setCenter(map.fromPixel(point.x, point.y), Map.Animation.NONE);
                        map.setZoomLevel(map.getZoomLevel() + 1);
                    }
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    if (!panning) {
                        panning = true;
                        dispatch(new Event() {
                            @Override
                            public boolean send(OnGestureListener l) {
                                l.onPanStart();
                                return false;
                            }
                        });
                    }
                    PointF c = map.getTransformCenter();
                    map.setCenter(map.fromPixel(c.x + dx, c.y + dy), Map.Animation.NONE);
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    final PointF point = new PointF(e.getX(), e.getY());
                    longPressing = true;
                    dispatch(new Event() {
                        @Override
                        public boolean send(OnGestureListener l) {
                            return l.onLongPressEvent(point);
                        }
                    });
                }
            });
        }
        boolean result = detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (panning) {
                panning = false;
                dispatch(new Event() {
                    @Override
                    public boolean send(OnGestureListener l) {
                        l.onPanEnd();
                        return false;
                    }
                });
            }
            if (longPressing) {
                longPressing = false;
                dispatch(new Event() {
                    @Override
                    public boolean send(OnGestureListener l) {
                        l.onLongPressRelease();
                        return false;
                    }
                });
            }
        }
        return result;
    }
}
