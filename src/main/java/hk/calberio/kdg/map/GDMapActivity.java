/*
 * Shows one pin on an AMap map at the coordinates passed in the intent, with the screen title
 * taken from the "title" extra. onCreate records privacy consent, creates the MapView, sets up the
 * map once and moves the camera to the pin. Each later lifecycle callback is forwarded to the
 * MapView so it can pause, resume, save its state and release itself.
 */
package hk.calberio.kdg.map;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;

public class GDMapActivity extends BaseActivity {
    private MapView mapView;
    private Marker marker;
    private AMap aMap;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdmap);
        ((TextView)findViewById(R.id.title)).setText(getIntent().getStringExtra("title"));
        // Both privacy calls run before the MapView is looked up and created below.
        MapsInitializer.updatePrivacyAgree(this,true);
        MapsInitializer.updatePrivacyShow(this,true,true);
        mapView = (MapView)findViewById(R.id.map);
        // Passing savedInstanceState lets the map restore its own state.
        mapView.onCreate(savedInstanceState);
        // On a new activity instance aMap is still null here, so this block runs on every
        // onCreate.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            aMap.getUiSettings().setLogoPosition(AMapOptions.LOGO_POSITION_BOTTOM_LEFT);
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);// 矢量地图模式
            if(marker != null) {
                marker.destroy();
            }
            // A missing "lat" or "lng" extra defaults to 0 for that coordinate.
            final MarkerOptions markerOptions = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.card_map_pin))
                    .position(new LatLng(getIntent().getDoubleExtra("lat", 0),
                            getIntent().getDoubleExtra("lng", 0)));
            marker = aMap.addMarker(markerOptions);
            // The camera is first centered on the pin's coordinates, then zoomed to level 16 in a
            // second move.
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(getIntent().getDoubleExtra("lat", 0),
                    getIntent().getDoubleExtra("lng", 0))));
            CameraUpdate cu = CameraUpdateFactory.zoomTo(16);
            aMap.moveCamera(cu);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the map after the activity's own teardown.
        mapView.onDestroy();
    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute calls; it closes
     * the screen.
     */
    public void onLeftClick(View view) {
       this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
