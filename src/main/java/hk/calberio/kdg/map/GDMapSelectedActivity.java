/*
 * Lets the user pick a place on an AMap map and hands it back to the calling activity. Once
 * location permission is granted, the map is set up and a location fix centres the camera. A
 * marker and a circle are then drawn at the camera target, and a nearby POI search fills the list.
 * Dragging the map, tapping a row or running a keyword search each move the camera or re-run a
 * search. Each of these waits half a second before redrawing the marker, so that it lands on the
 * settled camera target. poiItems and selectedIndex are shared by the adapter, the marker logic
 * and the final result. Confirming takes a map screenshot, stores it in the user session and
 * returns the selected POI's title and coordinates.
 */
package hk.calberio.kdg.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.prirario.AndroidUtils;

import hk.calberio.kdg.BaseActivity;
import hk.calberio.kdg.R;
import hk.calberio.kdg.widget.dialog.MsgDialog;
import hk.welrolor.UserSession;
import hk.beldelix.MsgDialogHelper;
import hk.beldelix.Logger;
import hk.beldelix.widget.BaseListAdapter;
import hk.calberio.kdg.widget.gridpassword.DensityUtils;

import java.util.List;

/**
 * The activity is itself the listener for location, geocode, POI search, map touch and screenshot
 * callbacks, so every asynchronous result arrives back on this instance through the overrides
 * below.
 */
public class GDMapSelectedActivity extends BaseActivity implements LocationSource,  AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener, AMap.OnMapTouchListener, AMap.OnMapScreenShotListener {

    private MapView mapView;
    private AMap aMap;
    private Marker marker;
    private Circle circle;
    private AMapLocation location;
    private ListView listView;
    private PoiListAdapter listAdapter;
    /**
     * Index into poiItems of the highlighted row. It is reset to 0 whenever a new result list
     * arrives, so it stays in range for that list, and onMapScreenShot returns the POI at this
     * index.
     */
    private int selectedIndex = 0;
    private PoiSearch poiSearch;
    /**
     * Rows shown by the adapter. This is null until the first search result, and each successful
     * POI or regeocode result replaces it whole.
     */
    private List<PoiItem> poiItems;
    /**
     * Set from the latest successful fix. Keyword searches are limited to this city code, so it is
     * still null if a search runs before any fix.
     */
    private String cityCode;
    /**
     * Centre of the most recent nearby search, copied from the camera target.
     */
    private double longitude = 0;   //经度
    private double latitude = 0;

    /**
     * Created in startLocation after permission is granted. Until then it is null, which
     * onMyLocationClick and onStop check before using it.
     */
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdmap_selected);
        // The list and search box are wired before the map exists. The adapter reports 0 rows
        // while poiItems is null.
        initViews();

        //设置隐私权限
        MapsInitializer.updatePrivacyAgree(this,true);
        MapsInitializer.updatePrivacyShow(this,true,true);

        mapView =  findViewById(R.id.map);
        // The MapView must be fed the activity lifecycle, so onResume, onPause,
        // onSaveInstanceState and onDestroy below forward to it as well.
        mapView.onCreate(savedInstanceState);
        //判断是否已经拿到授权
        if (!XXPermissions.isGranted(this, Permission.ACCESS_FINE_LOCATION)) {
            MsgDialogHelper.showConfirmDialog(activityContext, getString(R.string.permission_tips9),
                    new MsgDialog.ConfirmCallback() {
                        @Override
                        public void onClick() {
                            requestPermission();
                        }
                    },
                    new MsgDialog.CancelCallback() {
                        @Override
                        public void onClick() {
                            finish();
                        }
                    });
        } else {
            requestPermission();
        }
    }


    /**
     * Uses the camera target rather than the GPS fix as the centre, so after a drag the search
     * covers what is now in the middle of the map. An empty keyword, type and city query bounded
     * to 1000 m returns the first page of 15, delivered to onPoiSearched. Nothing happens before
     * initMap has set aMap.
     */
    private void searchNearby() {
        if (aMap != null) {
            latitude = aMap.getCameraPosition().target.latitude;
            longitude = aMap.getCameraPosition().target.longitude;
            //周边搜索中心点坐标，设置周边搜索的中心点以及区域
            LatLonPoint centerPoint = new LatLonPoint(latitude, longitude);

            PoiSearch.Query query = new PoiSearch.Query("", "", "");
            query.setPageSize(15);
            query.setPageNum(0);

            try {
                poiSearch = new PoiSearch(this, query);
            } catch (AMapException e) {
                e.printStackTrace();
            }
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.setBound(new PoiSearch.SearchBound(centerPoint, 1000, true));
            poiSearch.searchPOIAsyn();
        }
    }

    /**
     * Shows the loading dialog, which onPoiSearched removes. The query asks for page 0 with 15
     * results, matching strKey within cityCode.
     */
    private void searchKeyword(String strKey)
    {
        showLoadingDialog(DIALOG_LOADING);

        // The pipe-separated string lists the POI type codes the keyword search is restricted to.
        PoiSearch.Query query = new PoiSearch.Query(strKey, "010000|020000|030000|050000|060000|070000|080000|090000|100000|110000|120000|130000|140000|170000|190000|200000", cityCode);
        query.setPageSize(15);
        query.setPageNum(0);
        PoiSearch poiSearch = null;
        try {
            poiSearch = new PoiSearch(this, query);
        } catch (AMapException e) {
            e.printStackTrace();
        }
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    private void initViews()
    {
        listView = (ListView) findViewById(R.id.listview);
        refreshList();

        // Taps are ignored while there are no results, and tapping the row that is already
        // selected does nothing. Otherwise the camera animates to that POI. After 500 ms the list
        // is redrawn to move the selection tag and the marker is rebuilt, because updateMarker
        // reads the camera target and the animation needs time to finish.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //if not any POI data
                if(poiItems == null || poiItems.size() == 0)
                    return;
                if (selectedIndex != position) {
                    selectedIndex = position;

                    aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(poiItems.get(selectedIndex).getLatLonPoint().getLatitude(),
                            poiItems.get(selectedIndex).getLatLonPoint().getLongitude())));

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                            updateMarker();
                        }
                    }, 500);
                }
            }
        });

        EditText et = (EditText) findViewById(R.id.editview);
        et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Accepts both the keyboard search action and a hardware Enter key,
                            // and returns true only when a search was started. Input like "  " has
                            // length 0 once spaces are stripped, so it shows a hint toast instead.
                            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                EditText et = (EditText) findViewById(R.id.editview);
                                String searchKey = et.getText().toString();
                                if (searchKey != null && searchKey.replaceAll(" ", "").length() > 0) {
                                    searchKeyword(searchKey);
                                    return true;
                                } else {
                                    Toast.makeText(GDMapSelectedActivity.this, getResources().getString(R.string.addnew_map_searchkey), Toast.LENGTH_SHORT).show();
                                }
                            }

                            return false;
                        }
                    });
    }

    /**
     * Creates the adapter on first use and afterwards only notifies it. The adapter reads poiItems
     * directly, so callers assign poiItems before calling this.
     */
    private void refreshList() {
        if (listAdapter == null) {
            listAdapter = new PoiListAdapter();
            listView.setAdapter(listAdapter);
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Guarded so repeated calls keep the first configuration. This step shows the location layer
     * with the custom pin, hides the built-in locate and zoom buttons, and registers the touch
     * listener that drives nearby searches.
     */
    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
            myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.card_map_pin));
            myLocationStyle.showMyLocation(true);
            aMap.setMyLocationStyle(myLocationStyle);
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            aMap.setMyLocationEnabled(true);
            aMap.setMapType(AMap.MAP_TYPE_NORMAL);

            aMap.getUiSettings().setZoomControlsEnabled(false);

            aMap.setLocationSource(this);// 设置定位监听
            aMap.setOnMapTouchListener(this);
        }
    }


    /**
     * Asks for fine and coarse location together. initMap must run before startLocation, because
     * onLocationChanged moves aMap's camera.
     */
    private void requestPermission() {
        XXPermissions.with(this)
                .permission(Permission.ACCESS_FINE_LOCATION, Permission.ACCESS_COARSE_LOCATION)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {
                        initMap();
                        startLocation();
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        OnPermissionCallback.super.onDenied(permissions, never);
                        // On denial the user can open the system permission page or leave; both
                        // choices close this screen.
                        showMsgDialog(getString(R.string.permission_tips6), new MsgDialog.ConfirmCallback() {
                                    @Override
                                    public void onClick() {
                                        XXPermissions.startPermissionActivity(GDMapSelectedActivity.this);
                                        finish();
                                    }
                                },
                                new MsgDialog.CancelCallback() {
                                    @Override
                                    public void onClick() {
                                        finish();
                                    }
                                });
                    }
                });
    }
    //drag map
    private void updateMarker() {
        // Destroys the previous marker so only one pin exists, then places a new one at the
        // current camera target. The 200 m circle is created once and afterwards only re-centred.
        if (marker != null) marker.destroy();
        MarkerOptions markerOption = new MarkerOptions().icon(BitmapDescriptorFactory
                .fromResource(R.drawable.card_map_pin))
                .position(new LatLng(aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude));
        marker = aMap.addMarker(markerOption);

        LatLng latlng = new LatLng(aMap.getCameraPosition().target.latitude, aMap.getCameraPosition().target.longitude);
        if (circle != null) {
            circle.setCenter(latlng);
        }
        else
        {
            CircleOptions cOption = new CircleOptions().center(latlng).radius(200).strokeWidth(1).fillColor(Color.parseColor("#201B32AF")).strokeColor(Color.parseColor("#FF2779F4"));
            circle = aMap.addCircle(cOption);
        }
    }



    /**
     * 开始定位。
     */
    private void startLocation() {
        //初始化client
        try {
            // The application context is used so the client does not hold this activity.
            locationClient = new AMapLocationClient(getApplicationContext());
        } catch (Exception e) {
            Log.e("fang","fang="+e.getMessage());
            e.printStackTrace();
        }
        //设置定位参数
        locationClient.setLocationListener(this);
        locationOption = new AMapLocationClientOption();
        // 签到场景，只有单次定位
        AMapLocationClientOption option = new AMapLocationClientOption();
        AMapLocationClientOption.AMapLocationPurpose locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn;
        option.setLocationPurpose(locationPurpose);
        //启动定位
        if (null != locationOption) {
            // 设置定位参数
            locationClient.setLocationOption(option);
            // 停止定位后，本地定位服务并不会被销毁
            locationClient.stopLocation();
            locationClient.startLocation();
            // The dialog stays up until onLocationChanged removes it.
            showLoadingDialog(DIALOG_LOADING);
        }
    }


    /**
     * Closes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    public void onLeftClick(View v) {
        finish();
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
    }


    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
    }


    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // The dialog is removed on every callback. A failed or null fix is otherwise ignored and
        // leaves the map where it was.
        removeDialog(DIALOG_LOADING);
        if (aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            location = aMapLocation;
            CameraUpdate cu = CameraUpdateFactory.zoomTo(16);
            aMap.moveCamera(cu);

            // Saved so later keyword searches are limited to the city of this fix.
            cityCode = aMapLocation.getCityCode();

            LatLng myLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
            // Centres on the fix at zoom 16; the zoomTo above uses the same level.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 16));

            // The 500 ms wait lets the camera settle on the fix before the marker is drawn and the
            // nearby search is centred there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateMarker();
                    searchNearby();
                    Logger.debug("fang",aMapLocation.toString());
                }
            }, 500);
        }
    }

    /**
     * getCount returns 0 when poiItems is null or empty, so getView only runs with a valid
     * position. Row 0 shows the hint view with snippet followed by title. Other rows show the
     * title, with city name plus snippet below. Each branch sets the visibility of every view it
     * touches, so a recycled convertView never keeps the state of another row.
     */
    class PoiListAdapter extends BaseListAdapter {

        @Override
        public int getCount() {
            if (poiItems != null && poiItems.size() > 0) {
                return poiItems.size();
            } else
                return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(GDMapSelectedActivity.this, R.layout.listcell_mapselected, null);
                // Rows are given a fixed height of 55 dp, converted to pixels for this screen.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(GDMapSelectedActivity.this, 55)));
            }

            PoiItem poi = poiItems.get(position);

            if (position == 0) {
                convertView.findViewById(R.id.map_current_hint).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.map_current).setVisibility(View.INVISIBLE);
                ((TextView) (convertView.findViewById(R.id.map_details))).setText(poi.getSnippet() + poi.getTitle());
            } else {
                convertView.findViewById(R.id.map_current_hint).setVisibility(View.GONE);
                convertView.findViewById(R.id.map_current).setVisibility(View.VISIBLE);
                ((TextView) (convertView.findViewById(R.id.map_current))).setText(poi.getTitle());
                ((TextView) (convertView.findViewById(R.id.map_details))).setText(poi.getCityName() + poi.getSnippet());
            }

            // The view_tag marker is shown only on the row at selectedIndex.
            if (selectedIndex == position) {
                convertView.findViewById(R.id.view_tag).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.view_tag).setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the map and the location client; both may still be null if permission was never
        // granted.
        super.onDestroy();
        if ( mapView != null) {
            mapView.onDestroy();
        }
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    /**
     * Replaces the list with the POIs of the reverse-geocoded address, selects the first, hides
     * the keyboard and redraws the marker at the camera target.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        removeDialog(DIALOG_LOADING);
        poiItems = regeocodeResult.getRegeocodeAddress().getPois();
        selectedIndex = 0;
        refreshList();
        AndroidUtils.hideSoftInput(GDMapSelectedActivity.this);

        updateMarker();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded so the map resumes rendering along with the activity.
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();

        mapView.onPause();

    }

    /**
     * Stops location requests while the activity is not visible; onMyLocationClick starts them
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }


    /**
     * Only works once both the map and the client exist. The new fix arrives in onLocationChanged,
     * which re-centres the map and runs a nearby search.
     */
    public void onMyLocationClick(View v)
    {
        if (aMap != null) {
            if (locationClient != null) {
                showLoadingDialog(DIALOG_LOADING);
                locationClient.stopLocation();
                locationClient.startLocation();
            }
        }
    }


    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }


    /**
     * Handles results of both nearby and keyword searches. A non-success code or an empty list
     * shows a toast and keeps the previous list. On success the list is replaced, the first POI is
     * selected, the camera animates to it and the keyboard is hidden. 500 ms later the marker is
     * rebuilt at the settled camera target.
     */
    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {
        removeDialog(DIALOG_LOADING);
        if(i != AMapException.CODE_AMAP_SUCCESS)
        {
            Toast.makeText(GDMapSelectedActivity.this, getResources().getString(R.string.addnew_map_resultnull), Toast.LENGTH_SHORT).show();
            return;
        }

        if (poiResult.getPois() != null && poiResult.getPois().size() != 0 ) {
            poiItems = poiResult.getPois();
            selectedIndex = 0;
            if (aMap != null && poiItems != null) {
                aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(poiItems.get(selectedIndex).getLatLonPoint().getLatitude(),
                        poiItems.get(selectedIndex).getLatLonPoint().getLongitude())));
            }

            refreshList();
            AndroidUtils.hideSoftInput(GDMapSelectedActivity.this);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateMarker();
                }
            }, 500);

        } else
        {
            Toast.makeText(GDMapSelectedActivity.this, getResources().getString(R.string.addnew_map_resultnull), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onTouch(MotionEvent motionEvent) {
        // Only the finger lift counts, so one drag triggers one marker redraw and one nearby
        // search at the new centre. onPoiSearched removes the dialog shown here.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            showLoadingDialog(DIALOG_LOADING);
            updateMarker();
            searchNearby();
        }
    }

    /**
     * Confirming requires at least one result. The screenshot is taken asynchronously and the flow
     * continues in onMapScreenShot(Bitmap).
     */
    public void onAddNewClick(View v) {
        if (poiItems == null || poiItems.size() == 0) {
            Toast.makeText(this, "not result", Toast.LENGTH_SHORT).show();
        } else {
            showLoadingDialog(DIALOG_LOADING);
            aMap.getMapScreenShot(this);
        }
    }


    /**
     * Stores the map image in the user session and returns the selected POI as "address", "lat"
     * and "lng" with RESULT_OK. If the bitmap is null, the dialog is removed and the screen stays
     * open.
     */
    @Override
    public void onMapScreenShot(Bitmap bitmap) {
        removeDialog(DIALOG_LOADING);
        if (bitmap != null && poiItems != null) {
            UserSession.getInstance(this).setAvatar(bitmap);
            Intent intent = new Intent();
            intent.putExtra("address", poiItems.get(selectedIndex).getTitle());
            intent.putExtra("lat", poiItems.get(selectedIndex).getLatLonPoint().getLatitude());
            intent.putExtra("lng", poiItems.get(selectedIndex).getLatLonPoint().getLongitude());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Left empty; the screenshot result is handled by the one-argument overload above.
     */
    @Override
    public void onMapScreenShot(Bitmap bitmap, int i) {

    }
}
