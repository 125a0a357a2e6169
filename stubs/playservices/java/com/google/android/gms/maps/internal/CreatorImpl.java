/*
 * Stand-in for Google Play services, the phone's services app, which is not on these machines:
 * the entry point of the map's implementation that play-services-maps loads by this name from
 * Play services' class loader. The maps it makes are stubplay.StandInMap.
 */
package com.google.android.gms.maps.internal;

import android.os.Binder;

import stubplay.StandInMap;

public class CreatorImpl extends Binder {
    public CreatorImpl() {
        attachInterface(StandInMap.creator(), "com.google.android.gms.maps.internal.ICreator");
    }
}
