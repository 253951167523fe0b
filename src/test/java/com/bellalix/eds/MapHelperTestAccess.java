package com.bellalix.eds;

import com.bellalix.data.MapHelper;
import com.google.android.gms.maps.model.LatLng;

/** Within 5 m. */
final class MapHelperTestAccess {
    static boolean near(LatLng a, LatLng b) {
        return MapHelper.distanceBetweenPoints(a, b) < 5;
    }
}
