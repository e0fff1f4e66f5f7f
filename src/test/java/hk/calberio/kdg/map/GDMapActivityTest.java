/*
 * Starts the map screen with a title and a latitude/longitude pair in its intent, then checks the
 * title view's text and the position of the first marker on the map.
 */
package hk.calberio.kdg.map;

import android.content.Intent;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import hk.calberio.kdg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GDMapActivityTest {
    /** Job 10: the map screen shows its title and pins the place it was given. */
    @Test
    public void placeIsPinned() {
        Intent intent = new Intent().putExtra("title", "School hall").putExtra("lat", 22.3).putExtra("lng", 114.2);
        GDMapActivity page = Robolectric.buildActivity(GDMapActivity.class, intent).setup().get();
        assertEquals("School hall", ((TextView) page.findViewById(R.id.title)).getText().toString());
        LatLng pin = ((MapView) page.findViewById(R.id.map)).getMap().getMapScreenMarkers().get(0).getPosition();
        // Only the longitude is compared, within 1e-9; the latitude 22.3 is passed in but never
        // checked.
        assertEquals(114.2, pin.longitude, 1e-9);
    }
}
