/*
 * Stand-in for the Baidu Location SDK: BDLocationListener, the callback LocationClient calls
 * (on the main thread) with each fix. It keeps the old two-method form the app implements.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation poiLocation);
}
