// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate: a camera move,
// worked out from the current camera and the map view's size when the map applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Move {
        CameraPosition apply(CameraPosition current, int width, int height);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    public CameraPosition applyTo(CameraPosition current, int width, int height) {
        return move.apply(current, width, height);
    }
}
