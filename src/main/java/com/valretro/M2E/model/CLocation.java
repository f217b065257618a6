package com.valretro.M2E.model;

import android.location.Location;

/**
 * A fix whose speed is in km/h, to compare with the shoe's speed band.
 */
public class CLocation extends Location {
    public CLocation(Location location) {
        super(location);
    }

    @Override
    public float getSpeed() {
        return super.getSpeed() * 3.6f;
    }
}
