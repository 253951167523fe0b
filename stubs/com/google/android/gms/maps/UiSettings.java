// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings: the map's controls and
// gestures; the stand-in map view draws no controls and honours the scroll gestures.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean scrollGestures = true;

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    /**
     * Only scrolling is switched here.
     */
    public void setAllGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGestures;
    }
}
