// Stand-in for the Daum map balloon adapter (net.daum.mf.map.api.CalloutBalloonAdapter): the app supplies the POI balloon views.
package net.daum.mf.map.api;

import android.view.View;

public interface CalloutBalloonAdapter {
    View getCalloutBalloon(MapPOIItem poiItem);
    View getPressedCalloutBalloon(MapPOIItem poiItem);
}
