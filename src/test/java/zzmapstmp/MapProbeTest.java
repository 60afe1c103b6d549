package zzmapstmp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import gazetteer.GazetteerGeocoder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GazetteerGeocoder.class)
public class MapProbeTest {
    static class Item implements ClusterItem {
        final LatLng p; Item(double a, double b) { p = new LatLng(a, b); }
        public LatLng getPosition() { return p; }
        public String getTitle() { return "t" + p; }
        public String getSnippet() { return null; }
    }

    @Test
    public void probe() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportMapFragment fragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        AtomicReference<GoogleMap> ref = new AtomicReference<>();
        fragment.getMapAsync(ref::set);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = ref.get();
        assertNotNull(map);
        View view = fragment.getView();
        System.out.println("PROBE view " + view.getWidth() + "x" + view.getHeight());
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(45.07, 7.68), 16, 0, 0)));
        LatLngBounds b = map.getProjection().getVisibleRegion().latLngBounds;
        System.out.println("PROBE bounds " + b);
        assertTrue(b.contains(new LatLng(45.07, 7.68)));
        Point p = map.getProjection().toScreenLocation(new LatLng(45.0705, 7.6805));
        LatLng back = map.getProjection().fromScreenLocation(p);
        System.out.println("PROBE roundtrip " + p + " " + back);

        ClusterManager<Item> cm = new ClusterManager<>(activity, map);
        DefaultClusterRenderer<Item> r = new DefaultClusterRenderer<>(activity, map, cm);
        cm.setRenderer(r);
        map.setOnCameraIdleListener(cm);
        map.setOnMarkerClickListener(cm);
        Item a = new Item(45.0700, 7.6800), c = new Item(45.0712, 7.6830);
        cm.addItem(a); cm.addItem(c);
        for (int i = 0; i < 20; i++) { cm.addItem(new Item(45.0600 + i * 0.00001, 7.6700)); }
        cm.cluster();
        for (int i = 0; i < 50 && r.getMarker(a) == null; i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        Marker ma = r.getMarker(a);
        System.out.println("PROBE marker a " + ma + " cluster? " + r.getMarker(c));
        assertNotNull(ma);
        AtomicReference<Item> clicked = new AtomicReference<>();
        cm.setOnClusterItemClickListener(item -> { clicked.set(item); return true; });
        Point tap = map.getProjection().toScreenLocation(a.getPosition());
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tap.x, tap.y - 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, tap.x, tap.y - 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE clicked " + clicked.get());
        assertSame(a, clicked.get());

        Geocoder g = new Geocoder(activity);
        List<Address> found = g.getFromLocationName("Piemonte, Via Roma", 5);
        System.out.println("PROBE geocode " + found);
        assertEquals(1, found.size());
        List<Address> rev = g.getFromLocation(45.0710, 7.6856, 3);
        System.out.println("PROBE reverse " + rev.get(0).getFeatureName());
    }
}
