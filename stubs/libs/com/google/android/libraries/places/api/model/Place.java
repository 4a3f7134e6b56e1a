/*
 * Stand-in for the Places SDK's com.google.android.libraries.places.api.model.Place (the served versions
 * lack this API): a place's name and, when known, its coordinates. Written from this app's calls.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    /** The details a caller can ask for. */
    public enum Field {
        LAT_LNG
    }

    private final String mName;
    private final LatLng mLatLng;

    public Place(String name, LatLng latLng) {
        mName = name;
        mLatLng = latLng;
    }

    public String getName() {
        return mName;
    }

    /** Null when no coordinates are known or they were not asked for. */
    public LatLng getLatLng() {
        return mLatLng;
    }
}
