/*
 * Shows one store on a map, taking its JSON (lat, lng, img, name, original) from
 * MainActivity.params under the intent's data_key and removing that entry. The map starts centred
 * on the store with a single custom pin, and the pin's callout is built by an inner adapter from
 * the same JSON, adding the distance from MainActivity.location() when a fix exists.
 * Current-location tracking is switched on in onCreate, set again through a posted task, and
 * switched off in onDestroy. A button re-centres the map on the device location.
 */
package net.melterex.tongtongtongv5.tab1;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.mf.map.api.CalloutBalloonAdapter;
import net.daum.mf.map.api.MapPOIItem;
import net.daum.mf.map.api.MapPoint;
import net.daum.mf.map.api.MapView;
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

public class DMap extends BaseActivity
{
    MapView mMapView;
    JSONObject mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dmap);

        String param_key = getIntent().getStringExtra("data_key");

        // The entry is removed after reading, so the data can be fetched only once; a missing
        // entry leaves mData null and the lat/lng read below throws.
        mData = (JSONObject)MainActivity.params(this).get(param_key);
        MainActivity.params(this).remove(param_key);

        Navigation navigation = (Navigation)findViewById(R.id.navigation);
        navigation.title.setText(R.string.map_title);

        mMapView = (MapView) findViewById(R.id.dmapView);
        mMapView.setDaumMapApiKey("YOUR_DAUM_MAP_API_KEY");

        mMapView.setCalloutBalloonAdapter(new CustomCalloutBalloonAdapter());

        mMapView.setCurrentLocationTrackingMode(MapView.CurrentLocationTrackingMode.TrackingModeOnWithoutHeadingWithoutMapMoving);
        mMapView.setShowCurrentLocationMarker(true);

        // The same tracking settings are applied again from the view's message queue, i.e. after
        // onCreate has returned and the view is attached.
        mMapView.post(new Runnable(){
            public void run(){
                mMapView.setCurrentLocationTrackingMode(MapView.CurrentLocationTrackingMode.TrackingModeOnWithoutHeadingWithoutMapMoving);
                mMapView.setShowCurrentLocationMarker(true);
            }
        });

        try
        {
            // Centred without animation at start, unlike the animated move from btn_0.
            mMapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(mData.getDouble("lat"), mData.getDouble("lng")), false);

            MapPOIItem customMarker = new MapPOIItem();
            customMarker.setItemName("Custom Marker");
            customMarker.setTag(1);
            customMarker.setMapPoint(MapPoint.mapPointWithGeoCoord(mData.getDouble("lat"), mData.getDouble("lng")));
            customMarker.setMarkerType(MapPOIItem.MarkerType.CustomImage); // 마커타입을 커스텀 마커로 지정.
            customMarker.setCustomImageResourceId(R.drawable.map_pin); // 마커 이미지.
            customMarker.setCustomImageAutoscale(false); // hdpi, xhdpi 등 안드로이드 플랫폼의 스케일을 사용할 경우 지도 라이브러리의 스케일 기능을 꺼줌.
            customMarker.setCustomImageAnchor(0.5f, 1.0f); // 마커 이미지중 기준이 되는 위치(앵커포인트) 지정 - 마커 이미지 좌측 상단 기준 x(0.0f ~ 1.0f), y(0.0f ~ 1.0f) 값.

            mMapView.addPOIItem(customMarker);

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        findViewById(R.id.btn_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Does nothing until a location fix exists; the fix is read three times, so the
                // null check applies only to the first read.
                if(MainActivity.location() != null)
                {
                    mMapView.setMapCenterPoint(MapPoint.mapPointWithGeoCoord(MainActivity.location().getLatitude(),
                            MainActivity.location().getLongitude()), true);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Tracking and the location marker are turned off when the screen is destroyed, so they do
        // not stay on after it closes.
        mMapView.setCurrentLocationTrackingMode(MapView.CurrentLocationTrackingMode.TrackingModeOff);
        mMapView.setShowCurrentLocationMarker(false);
    }


    /**
     * One balloon view is inflated once and reused; every call refills it from mData, so the
     * content is the same whatever poiItem is passed.
     */
    class CustomCalloutBalloonAdapter implements  CalloutBalloonAdapter
    {

        private final View v; // calloutBalloon 의 root_view

        public CustomCalloutBalloonAdapter() {
            v = getLayoutInflater().inflate(R.layout.map_info, null);
        }


        @Override
        public View getCalloutBalloon(MapPOIItem poiItem)
        {
            try
            {
                ((NetImageView)v.findViewById(R.id.image)).setImage(Api.GET_IMG_ROOT(mData.getString("img")), R.drawable.store_list_noimage);
                ((TextView)v.findViewById(R.id.tv_title)).setText(mData.getString("name"));
                ((TextView)v.findViewById(R.id.tv_subtitle)).setText(mData.getString("original"));

                if(MainActivity.location() != null)
                {
                    float[] results = new float[1];
                    // distanceBetween writes the distance in metres into results[0]; the cast
                    // truncates, e.g. 1234.7 becomes 1234 before areaFormat.
                    Location.distanceBetween(mData.getDouble("lat"), mData.getDouble("lng"),
                            MainActivity.location().getLatitude(), MainActivity.location().getLongitude(), results);
                    float d = results[0];

                    ((TextView)v.findViewById(R.id.tv_area)).setText(StringUtil.areaFormat((int)d));
                    v.findViewById(R.id.tv_area).setVisibility(View.VISIBLE);
                }
                else
                {
                    v.findViewById(R.id.tv_area).setVisibility(View.GONE);
                }

                LinearLayout.LayoutParams img_param = (LinearLayout.LayoutParams)v.findViewById(R.id.image).getLayoutParams();
                // Text width is capped at Device.width minus the image width minus 50dp; e.g. 1080
                // - 200 - 150 (50dp at density 3) gives 730 px.
                int maxw = Device.width(DMap.this) - img_param.width - Device.dip2px(DMap.this, 50);

                ((TextView)v.findViewById(R.id.tv_title)).setMaxWidth(maxw);
                ((TextView)v.findViewById(R.id.tv_subtitle)).setMaxWidth(maxw);
                ((TextView)v.findViewById(R.id.tv_area)).setMaxWidth(maxw);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return v;
        }

        @Override
        public View getPressedCalloutBalloon(MapPOIItem poiItem) {
            // No separate pressed-state view is supplied.
            return null;
        }
    }
}
