/*
 * Wraps the Baidu LocationClient as a lazily created singleton implementing ILocate. The
 * constructor configures the client and registers one callback. startLocate records the listener,
 * starts the client if needed and requests a fix. Each fix inside a latitude/longitude box is
 * copied into a plain Location and passed to that listener, while a fix outside the box triggers
 * another request. stopLocate stops the client, and startLocateAddress does nothing.
 */
package com.rallefen.framework.location;

import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.rallefen.framework.app.PDWApplicationBase;
import com.rallefen.framework.util.EvtLog;

public class BaiduLocationService implements ILocate {

    private static final String TAG = "BaiduLocationService";
    
    /**
     * Created on the first instance() call, which checks and assigns it without a lock.
     */
    private static BaiduLocationService INSTANCE;
    
    /**
     * Only the listener from the latest startLocate call receives fixes, because each call
     * replaces the previous one.
     */
    private OnLocatedListener mPdwListener;
    private LocationClient mLocationClient;
    
    private BaiduLocationService(){
        mLocationClient = new LocationClient(PDWApplicationBase.CONTEXT);

        LocationClientOption option = new LocationClientOption();    
        option.setAddrType(BaiduApiParam.mAddrType);  //返回的定位结果包含地址信息    
        option.setCoorType(BaiduApiParam.mCoorType); //返回的定位结果坐标类型为gcj02    
        option.setPriority(2);//设置定位优先级    
        
        mLocationClient.setLocOption(option);
        
        mLocationClient.registerLocationListener(new BDLocationListener() {
            
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location != null) {
                    EvtLog.d(TAG, "onReceive, LocationInfo: " + " Lat: " + location.getLatitude() + 
                            " Log:" + location.getLongitude() + " Address:" + location.getAddrStr() + " times:" + location.getTime());
                    if (isLocationValid(location)){
                        // The caller of startLocate hears each valid fix, stamped with the time it arrived
                        Location loc = new Location("baidu");
                        loc.setLatitude(location.getLatitude());
                        loc.setLongitude(location.getLongitude());
                        loc.setTime(System.currentTimeMillis());
                        mPdwListener.onGetPosition(loc);
                        if (location.getAddrStr() != null){
                        }
                    }else{
                        // 位置无效时重新请求定位
                        mLocationClient.requestLocation();
                    }
                }   
            }
        });
    }

    public static BaiduLocationService instance() {
        if (INSTANCE == null) {
            INSTANCE = new BaiduLocationService();
        }

        return INSTANCE;
    }
    
    /**
     * Accepts a fix only when latitude is strictly between 3 and 54 and longitude strictly between
     * 73 and 136. For example, 22.5, 114.1 passes, while 0.0, 0.0 fails, so an empty fix at the
     * origin is rejected and re-requested.
     */
    private boolean isLocationValid(BDLocation location){
        boolean isValid=false;
        if (location != null){
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            if (latitude > 3 && latitude < 54 
                    && longitude > 73 && longitude < 136){
                isValid=true;
            }
        }
        return isValid;
    }
    
    @Override
    public void startLocate(OnLocatedListener listener) {
        mPdwListener = listener;
        try {
            // -2 is logged when the client is null, which sets that case apart from any value
            // requestLocation returns.
            int result = -2;
            if (mLocationClient != null){
                if (mLocationClient.isStarted()){
                    result = mLocationClient.requestLocation();
                }else{
                    // A stopped client is started first so the request below has a running client,
                    // and both branches request a fresh fix.
                    mLocationClient.start();
                    result = mLocationClient.requestLocation();
                }
                EvtLog.d(TAG, "requestlocation result: " + result);
            }
        }catch(Exception e) {
            EvtLog.e(TAG, e);
        }
    }

    @Override
    public void startLocateAddress(OnLocatedListener listener) {
    }

    @Override
    public void stopLocate() {
        try {
            if (mLocationClient != null){
                // The singleton stays usable after this, because the next startLocate sees a
                // client that is not started and starts it again.
                mLocationClient.stop();
            }
        }catch(Exception e) {
            EvtLog.e(TAG, e);
        }
    }
    
    /**
     * Request settings read by the constructor: the address detail level and the gcj02 coordinate
     * type.
     */
    class BaiduApiParam{
        private static final String mAddrType = "detail";
        private static final String mCoorType = "gcj02";
        
        private static final String mKeyPoint = "point";
        private static final String mKeyX = "x";
        private static final String mKeyY = "y";
        private static final String mKeyAddr = "addr";
        private static final String mKeyCity = "city";
        private static final String mKeyContent = "content";
    }
}
