/*
 * Unlike the SDK, which throws IllegalStateException when a map method is called off the main
 * thread, this stub takes calls from any thread; only the camera reports are posted to the main
 * thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.OverlayHost;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Google Maps SDK's GoogleMap (the SDK draws through Google Play services, which
 * this host lacks). It keeps the markers, polylines, camera, padding and listeners, and draws them
 * on a plain view (no tiles): lines, pins (their pictures, or a red dot) and the open info window,
 * built by the info window adapter as the SDK does. A tap on the view opens a pin (marker click,
 * else the pin's info window and the camera on it), clicks the open info window, or clicks the
 * map; a long press long-clicks the map; a drag pans the camera. Camera changes are reported to
 * the camera-change and camera-idle listeners on the main thread right after the move.
 */
public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final MapSurface surface;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Map<BitmapDescriptor, Bitmap> pictures = new WeakHashMap<>();
    private final Host host = new Host();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private volatile int[] padding = new int[4];
    private int markerCount;
    private int polylineCount;
    private boolean cameraEventPending;
    private volatile Marker infoWindowMarker;
    private View infoWindowView;
    /**
     * These three flags are stored but nothing reads them, so traffic, indoor maps and 3D
     * buildings are never drawn, unlike the SDK.
     */
    private boolean trafficEnabled;
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;
    private LocationSource locationSource;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(MapSurface surface) {
        this.surface = surface;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        // The zoom of the new camera is kept as given, with no clamping, unlike the SDK, which
        // keeps the camera within its minimum and maximum zoom.
        camera = update.move.apply(getProjection());
        surface.postInvalidate();
        if (!cameraEventPending) {
            cameraEventPending = true;
            mainHandler.post(this::reportCamera);
        }
    }

    private void reportCamera() {
        cameraEventPending = false;
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    /** The stand-in does not animate: the camera is where the animation would end. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(host, "pl" + polylineCount++, options);
        polylines.add(polyline);
        surface.postInvalidate();
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position");
        Marker marker = new Marker(host, "m" + markerCount++, options);
        markers.add(marker);
        surface.postInvalidate();
        return marker;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
        infoWindowMarker = null;
        surface.postInvalidate();
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /**
     * Always returns true here, while the SDK returns false when indoor maps could not be enabled
     * on this map.
     */
    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /** Kept for the my-location layer, which the stand-in does not draw, so it is never activated. */
    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, surface.mapWidth(), surface.mapHeight(), padding, surface.getResources().getDisplayMetrics().density);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[]{left, top, right, bottom};
        surface.postInvalidate();
    }

    // ---- the plain view's side: taps, drags and drawing ----

    void onTap(int x, int y) {
        Projection projection = getProjection();
        Marker open = infoWindowMarker;
        if (open != null && infoWindowBounds(open, projection).contains(x, y)) {
            if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(open);
            return;
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.isVisible() && pinBounds(marker, projection).contains(x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        infoWindowMarker = null;
        surface.postInvalidate();
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
    }

    /**
     * A long press always goes to the map listener; the SDK starts a drag on a draggable marker
     * under it, which this stub never does, so OnMarkerDragListener is never called.
     */
    void onLongPress(int x, int y) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point(x, y)));
    }

    /**
     * Pans whatever the UiSettings say, unlike the SDK, where disabled scroll gestures stop a drag
     * from moving the camera.
     */
    void onDrag(float dx, float dy) {
        Projection projection = getProjection();
        LatLng target = projection.fromScreenLocation(new Point((int) Math.round(projection.centerX() + dx), (int) Math.round(projection.centerY() + dy)));
        moveCamera(CameraUpdateFactory.newLatLng(target));
    }

    private Bitmap picture(Marker marker) {
        BitmapDescriptor icon = marker.getIcon();
        if (icon == null) return null;
        synchronized (pictures) {
            Bitmap bitmap = pictures.get(icon);
            if (bitmap == null) {
                bitmap = icon.toBitmap(surface.getResources());
                if (bitmap != null) pictures.put(icon, bitmap);
            }
            return bitmap;
        }
    }

    /** A pin stands on its point: its picture is centred above it. */
    private Rect pinBounds(Marker marker, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Bitmap bitmap = picture(marker);
        int w = bitmap != null ? bitmap.getWidth() : (int) (24 * projection.density);
        int h = bitmap != null ? bitmap.getHeight() : (int) (24 * projection.density);
        // Its point belongs to it too: a tap right on the point selects it.
        return new Rect(p.x - w / 2, p.y - h, p.x + w - w / 2, p.y + 1);
    }

    void draw(Canvas canvas) {
        Projection projection = getProjection();
        canvas.drawColor(Color.rgb(236, 232, 222));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : polylines) {
            Path path = new Path();
            boolean first = true;
            for (LatLng point : polyline.getPoints()) {
                Point p = projection.toScreenLocation(point);
                if (first) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
                first = false;
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : markers) {
            if (!marker.isVisible()) continue;
            Rect pin = pinBounds(marker, projection);
            Bitmap bitmap = picture(marker);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, pin.left, pin.top, null);
            } else {
                paint.setColor(Color.rgb(211, 47, 47));
                canvas.drawCircle(pin.exactCenterX(), pin.exactCenterY(), pin.width() / 2f, paint);
            }
        }
        Marker open = infoWindowMarker;
        View window = infoWindowView;
        if (open != null && window != null) {
            Rect bounds = infoWindowBounds(open, projection);
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            window.draw(canvas);
            canvas.restore();
        }
    }

    /** The open info window stands centred above its pin. */
    private Rect infoWindowBounds(Marker marker, Projection projection) {
        View window = infoWindowView;
        Rect pin = pinBounds(marker, projection);
        int left = pin.centerX() - window.getMeasuredWidth() / 2;
        return new Rect(left, pin.top - window.getMeasuredHeight(), left + window.getMeasuredWidth(), pin.top);
    }

    /** The window the SDK would draw: the adapter's window, or its contents in a white frame, or title and snippet. */
    private View buildInfoWindow(Marker marker) {
        View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
            Context context = surface.getContext();
            if (contents == null) {
                if (marker.getTitle() == null) return null;
                LinearLayout texts = new LinearLayout(context);
                texts.setOrientation(LinearLayout.VERTICAL);
                TextView title = new TextView(context);
                title.setText(marker.getTitle());
                title.setTextColor(Color.BLACK);
                texts.addView(title);
                if (marker.getSnippet() != null) {
                    TextView snippet = new TextView(context);
                    snippet.setText(marker.getSnippet());
                    snippet.setTextColor(Color.DKGRAY);
                    texts.addView(snippet);
                }
                contents = texts;
            }
            if (contents.getParent() instanceof ViewGroup) ((ViewGroup) contents.getParent()).removeView(contents);
            FrameLayout frame = new FrameLayout(context);
            int inset = (int) (8 * context.getResources().getDisplayMetrics().density);
            frame.setPadding(inset, inset, inset, inset);
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents);
            window = frame;
        }
        window.measure(View.MeasureSpec.makeMeasureSpec(surface.mapWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        return window;
    }

    private final class Host implements OverlayHost {
        @Override
        public void remove(Object overlay) {
            markers.remove(overlay);
            polylines.remove(overlay);
            if (overlay == infoWindowMarker) infoWindowMarker = null;
            surface.postInvalidate();
        }

        @Override
        public void redraw() {
            surface.postInvalidate();
        }

        @Override
        public void showInfoWindow(Marker marker) {
            if (!markers.contains(marker) || !marker.isVisible()) return;
            View window = buildInfoWindow(marker);
            if (window == null) return;
            infoWindowView = window;
            infoWindowMarker = marker;
            surface.postInvalidate();
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
                surface.postInvalidate();
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    }
}
