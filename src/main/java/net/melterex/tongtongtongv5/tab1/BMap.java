/*
 * Shows one store on a Baidu map and plans routes to it from the current position. onCreate loads
 * the store record, centres the map on it, drops the pin through addPin and opens the pin's info
 * window through showInfo. The four buttons share one handler: one recentres on the user, and the
 * others clear the map and start a walking, driving or transit search. Its result arrives in
 * listener, which either draws the first route or falls back to addPin. mCur and mSearching carry
 * the route state between the handler, listener and the pin's click listener.
 */
package net.melterex.tongtongtongv5.tab1;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;

import net.melterex.tongtongtongv5.BaseActivity;
import net.melterex.tongtongtongv5.MainActivity;
import net.melterex.tongtongtongv5.R;
import net.melterex.tongtongtongv5.utils.Api;
import net.melterex.tongtongtongv5.utils.Device;
import net.melterex.tongtongtongv5.utils.StringUtil;
import net.melterex.tongtongtongv5.views.Navigation;
import net.melterex.tongtongtongv5.views.NetImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class BMap extends BaseActivity {
    MapView vMapView;
    /**
     * Created in onCreate and released in onDestroy; its results are delivered to listener.
     */
    RoutePlanSearch mSearch;
    /**
     * The store record; lat and lng are read in every map step, and img, name and original fill
     * the info window.
     */
    JSONObject mData;
    /**
     * Set when a route button clears the map. A failed search or a repeat press resets it; after a
     * successful search it stays true while the route is shown.
     */
    boolean mSearching = false;
    /**
     * 0 means no route is shown, and 1, 2 and 3 mean a walking, driving or transit route; addPin
     * sets it back to 0.
     */
    int mCur = 0;
    BaiduMap.OnMarkerClickListener mPinClick; // the pin's own; a route overlay takes its place while the route shows

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 在使用SDK各组件之前初始化context信息，传入ApplicationContext
        // 注意该方法要再setContentView方法之前实现
        SDKInitializer.initialize(getApplicationContext());
        // 初始化搜索实例
        mSearch = RoutePlanSearch.newInstance();
        // listener is a field initializer, so it already exists when onCreate registers it here.
        mSearch.setOnGetRoutePlanResultListener(listener);

        setContentView(R.layout.activity_bmap);
        Navigation navigation = (Navigation) findViewById(R.id.navigation);
        navigation.title.setText(R.string.map_title);
        vMapView = (MapView) findViewById(R.id.bmapView);

        // 取資料
        String data_key = getIntent().getStringExtra("data_key");
        // Every later map step reads lat and lng from this record.
        mData = (JSONObject) MainActivity.params(BMap.this).get(data_key);

        // 隱藏預设的地图缩放控件
        vMapView.showZoomControls(false);

        // 顯示目前位置
        vMapView.getMap().setMyLocationEnabled(true);
        // The current-position marker is only fed data when a location is already known; otherwise
        // the map just has the layer enabled.
        if (MainActivity.location() != null) {
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(MainActivity.location().getAccuracy())
                    .direction(100f) // 此处设置开发者获取到的方向信息，顺时针0-360
                    .latitude(MainActivity.location().getLatitude())
                    .longitude(MainActivity.location().getLongitude())
                    .build();
            vMapView.getMap().setMyLocationData(locData);
        }

        // 地图 click 事件
        vMapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }

            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping anywhere on the map closes the store's info window.
                vMapView.getMap().hideInfoWindow();
            }
        });

        // 泡泡 click 事件
        vMapView.getMap().setOnMarkerClickListener(mPinClick = new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // While a search is in progress or a route is shown, the tap is not consumed and
                // no info window opens.
                if(mSearching) return false;
                showInfo();
                return true;
            }
        });

        // 定位到指定位置
        try {
            // Centres on the store at zoom 18; if lat or lng is missing, the map keeps its default
            // view.
            LatLng point = new LatLng(mData.getDouble("lat"), mData.getDouble("lng"));
            MapStatus mMapStatus = new MapStatus.Builder().target(point).zoom(18).build();
            MapStatusUpdate status = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            vMapView.getMap().setMapStatus(status);
        } catch (JSONException e) {e.printStackTrace();}

        // 按鈕
        View.OnClickListener btnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.location() != null) {
                    // 现在位置
                    LatLng now = new LatLng(MainActivity.location().getLatitude(), MainActivity.location().getLongitude());
                    // 店舖位置
                    LatLng destination = null;
                    try {destination = new LatLng(mData.getDouble("lat"), mData.getDouble("lng"));} catch (JSONException e) {e.printStackTrace();}
                    // Without the store's coordinates no route can be planned, so the press is
                    // ignored.
                    if(destination == null) return;

                    if (v.getId() == R.id.btn_0) {
                        if (MainActivity.location() != null) {
                            MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(now);
                            vMapView.getMap().animateMapStatus(status);
                        }
                    }
                    else{
                        // 清除泡泡
                        mSearching = true;
                        PlanNode stNode = PlanNode.withLocation(now);
                        PlanNode enNode = PlanNode.withLocation(destination);
                        vMapView.getMap().hideInfoWindow();
                        // Removes the pin and any earlier route in every route case, including the
                        // repeat-press case that only re-adds the pin.
                        vMapView.getMap().clear();

                        if(v.getId() == R.id.btn_1){
                            if(mCur == 1) {
                                // 已顯示步行地图
                                addPin();
                                mSearching = false;
                                return;
                            }
                            mCur = 1;
                            // 步行
                            mSearch.walkingSearch((new WalkingRoutePlanOption())
                                    .from(stNode)
                                    .to(enNode));
                        }
                        if(v.getId() == R.id.btn_2){
                            if(mCur == 2) {
                                // 已顯示驾车地图
                                addPin();
                                mSearching = false;
                                return;
                            }

                            mCur = 2;
                            // 驾车
                            mSearch.drivingSearch((new DrivingRoutePlanOption())
                                    .from(stNode)
                                    .to(enNode));
                        }
                        if(v.getId() == R.id.btn_3){
                            if(mCur == 3) {
                                // 已顯示公交地图
                                addPin();
                                mSearching = false;
                            }
                            else{
                                mCur = 3;
                                // 公交
                                mSearch.transitSearch((new TransitRoutePlanOption())
                                        .from(stNode)
                                        .city("i dont know")
                                        .to(enNode));
                            }
                        }
                    }
                }
            }
        };
        findViewById(R.id.btn_0).setOnClickListener(btnClick);
        findViewById(R.id.btn_1).setOnClickListener(btnClick);
        findViewById(R.id.btn_2).setOnClickListener(btnClick);
        findViewById(R.id.btn_3).setOnClickListener(btnClick);

        // The screen opens with the pin placed and its info window already showing.
        addPin();
        showInfo();
    }
    /**
     * Sets mCur back to 0 and swaps the pin's own click listener back in place of any route
     * overlay's. It then adds the store marker; callers clear the map first, so only one pin is
     * shown.
     */
    private void addPin(){
        mCur = 0;
        vMapView.getMap().setOnMarkerClickListener(mPinClick);
        try {
            LatLng point = new LatLng(mData.getDouble("lat"), mData.getDouble("lng"));
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.map_pin);
            OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
            vMapView.getMap().addOverlay(option);
        }
        catch (JSONException e) {e.printStackTrace();}
    }
    /**
     * Builds the store's info window from the map_info layout and shows it above the store's
     * coordinates. If lat, lng, img, name or original is missing, no window is shown at all.
     */
    private void showInfo(){
        try {
            LatLng point = new LatLng(mData.getDouble("lat"), mData.getDouble("lng"));

            // Info window
            View v = View.inflate(this, R.layout.map_info, null);
            ((NetImageView) v.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(mData.getString("img")), R.drawable.store_list_noimage);
            ((TextView) v.findViewById(R.id.tv_title)).setText(mData.getString("name"));
            ((TextView) v.findViewById(R.id.tv_subtitle)).setText(mData.getString("original"));

            if (MainActivity.location() != null) {
                float[] results = new float[1];
                // results[0] receives the straight-line distance in metres; for example, 1234.7
                // becomes 1234 once cast to int for StringUtil.areaFormat.
                Location.distanceBetween(
                        mData.getDouble("lat"), mData.getDouble("lng"),
                        MainActivity.location().getLatitude(), MainActivity.location().getLongitude(),
                        results);
                float d = results[0];
                ((TextView) v.findViewById(R.id.tv_area)).setText(StringUtil.areaFormat((int) d));
            } else {
                // With no known location, the distance row is removed instead of being left blank.
                v.findViewById(R.id.tv_area).setVisibility(View.GONE);
            }

            LinearLayout.LayoutParams imgParam = (LinearLayout.LayoutParams) v.findViewById(R.id.image).getLayoutParams();
            // Caps the text width so the window fits the screen. For example, a 1080 px screen, a
            // 240 px image and 50 dp that converts to 150 px give a cap of 690 px.
            int maxw = Device.width(BMap.this) - imgParam.width - Device.dip2px(BMap.this, 50);
            ((TextView) v.findViewById(R.id.tv_title)).setMaxWidth(maxw);
            ((TextView) v.findViewById(R.id.tv_subtitle)).setMaxWidth(maxw);
            ((TextView) v.findViewById(R.id.tv_area)).setMaxWidth(maxw);

            // -40 is the window's vertical offset from the store's point.
            InfoWindow window = new InfoWindow(v, point, -40);
            vMapView.getMap().showInfoWindow(window);
        } catch (JSONException e) {e.printStackTrace();}
    }
    /**
     * Each route callback treats a null result or any error as no route: it restores the pin,
     * clears mSearching and shows the no-result toast. On success it builds the matching overlay
     * and makes it the map's marker click listener in place of the pin's. It then draws only the
     * first route line and zooms to fit it.
     */
    OnGetRoutePlanResultListener listener = new OnGetRoutePlanResultListener() {
        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
            if (walkingRouteResult == null || walkingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
                addPin();
                mSearching = false;
                Toast.makeText(BMap.this, R.string.map_noresult, 2000).show();
                return;
            }
            if (walkingRouteResult.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                //起终点或途经点地址有岐义
                return;
            }
            if (walkingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
                WalkingRouteOverlay overlay = new WalkingRouteOverlay(vMapView.getMap(), BMap.this);
                vMapView.getMap().setOnMarkerClickListener(overlay);
                overlay.setData(walkingRouteResult.getRouteLines().get(0));
                overlay.addToMap();
                overlay.zoomToSpan();
            }
        }

        @Override
        public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
            if (transitRouteResult == null || transitRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
                addPin();
                mSearching = false;
                Toast.makeText(BMap.this, R.string.map_noresult, 2000).show();
                return;
            }
            if (transitRouteResult.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                //起终点或途经点地址有岐义
                return;
            }
            if (transitRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
                TransitRouteOverlay overlay = new TransitRouteOverlay(vMapView.getMap(), BMap.this);
                vMapView.getMap().setOnMarkerClickListener(overlay);
                overlay.setData(transitRouteResult.getRouteLines().get(0));
                overlay.addToMap();
                overlay.zoomToSpan();
            }
        }

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
            if (drivingRouteResult == null || drivingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
                //未找到结果
                addPin();
                mSearching = false;
                Toast.makeText(BMap.this, R.string.map_noresult, 2000).show();
                return;
            }

            if (drivingRouteResult.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                //起终点或途经点地址有岐义
                return;
            }

            if (drivingRouteResult.error == SearchResult.ERRORNO.NO_ERROR) {
                DrivingRouteOverlay overlay = new DrivingRouteOverlay(vMapView.getMap(), BMap.this);
                vMapView.getMap().setOnMarkerClickListener(overlay);
                overlay.setData(drivingRouteResult.getRouteLines().get(0));
                overlay.addToMap();
                overlay.zoomToSpan();
            }
        }
        // No biking search is ever started here, so this callback has nothing to do.
        @Override
        public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {}
    };

    /**
     * The map view is paused, resumed and destroyed together with the activity, and onDestroy also
     * releases the route search.
     */
    @Override
    protected void onPause() {
        super.onPause();
        vMapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        vMapView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        vMapView.onDestroy();
        mSearch.destroy();
    }
}
