/*
 * Singleton ILocateStrategy that gathers fixes from three concurrent network lookups and hands the
 * best one to queued listeners. locatePosition queues a listener and starts one thread per lookup.
 * Each result goes through makeUseOfNewLocation, which keeps the better fix in mBestLoc and
 * re-arms a timer, so listeners are told only after a quiet window with no better fix. The timer
 * thread drains the queue and gives each listener the fix, plus a reverse-geocoded Address once
 * locateAddress has been called. The queue has its own lock, and makeUseOfNewLocation runs under
 * the instance lock.
 */
package com.rallefen.framework.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.rallefen.framework.util.EvtLog;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DefaultLocateStrategy implements ILocateStrategy {
    private static final String TAG = "DefaultLocateStrategy";
    
    private static final float GET_LOCATION_DISTANCE_IN_METER = 0f;
    private static final int GET_LOCATION_DELAY_IN_MS = 0;
    private static final int STOP_GET_LOCATION_DELAY_IN_MS = 30 * 1000;
    
    private static DefaultLocateStrategy INSTANCE;
    
    /**
     * Quiet period after the latest better fix: 3 * 1000 = 3000 ms before listeners are notified.
     */
    private static final long TIME_NOTIFY_DELAY_MS = 3 * 1000; 
    
    private Context mContext;

    private LocationProvider mGPSProvider;
    private LocationManager mLocationManager;
    private List<OnLocatedListener> mOnLocatedListeners;
    
    /**
     * Set by locateAddress and never cleared, so after one address request every later
     * notification also fetches an address.
     */
    private boolean mIsLocateAddress;
    
    /**
     * The pending notification timer, or null when none is armed. makeUseOfNewLocation uses null
     * to decide that a fix which is not better should still schedule a notification.
     */
    private Timer mTimer;
    private Location mBestLoc;
    
    private long mStartLocTime = 0;
    /**
     * Receives updates requested by locateByGPS. A non-null fix becomes mBestLoc and is delivered
     * at once, skipping the comparison and the timer, while null starts the network lookups again.
     */
    private LocationListener mLocationListener = new LocationListener() {
        
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        
        @Override
        public void onProviderEnabled(String provider) {
        }
        
        @Override
        public void onProviderDisabled(String provider) {}
        
        @Override
        public void onLocationChanged(Location location) {
            if (mOnLocatedListeners != null){
                if (location != null) {
                    mBestLoc = location;
                    excuteLocatedListener(location);
                } else {
                    locateByNetwork();
                }
            }
        }
    };
    
    private static final int NEWER_ACCURACY_DELTA_IN_METER = 100;
    private static final int NEWER_TIME_DELTA_IN_MS = 60 * 1000;
    
    private static final int GET_ADDRESS_TIMES = 2;
    private static final int NEXT_GET_LOCATION_DELAY_IN_MS = 60 * 1000;

    private DefaultLocateStrategy(Context context) {
        mOnLocatedListeners = new LinkedList<OnLocatedListener>();
        mContext = context;

        initLocationProvider();
    }

    private void initLocationProvider() {
        mLocationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        
        // Null on a device without a GPS provider, which locateByGPS checks before requesting
        // updates.
        mGPSProvider = mLocationManager.getProvider(LocationManager.GPS_PROVIDER);
    }

    // return the shared instance of DefaultLocateStrategy
    public static DefaultLocateStrategy instance(Context context) {
        // Only the first call's context is kept, and later contexts are ignored.
        if (INSTANCE == null) {
            INSTANCE = new DefaultLocateStrategy(context);
        }

        return INSTANCE;
    }
    
    private void stopListeningForUpdates() {
        EvtLog.d(TAG, "stopListeningForUpdates");
        // If listening to gps updates, stop
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * Synchronized because the three lookup threads call it concurrently. Example: fix A is better
     * and arms the timer for 3 s, then fix B arrives 1 s later and is also better, so the timer is
     * cancelled and re-armed and listeners hear B about 4 s after A arrived.
     */
    private synchronized void makeUseOfNewLocation(Location location) {

        if (location == null) {
            EvtLog.w(TAG, "makeUseOfNewLocation, location is null");
            return;
        }
        
        EvtLog.d(TAG, "makeUseOfNewLocation, " + location.toString());
        if (LocateUtil.isBetterLocation(location, mBestLoc)) {
            mBestLoc = location;
            EvtLog.d(TAG, "makeUseOfNewLocation, better, " + (mOnLocatedListeners != null));
            notifyLaterIfNoBetter();
        }else{
            EvtLog.d(TAG, "makeUseOfNewLocation, not better, the best is lat: " 
                                + mBestLoc.toString());
            // Listeners added since the last notification still hear the best fix.
            if (mTimer == null) {
                notifyLaterIfNoBetter();
            }
        }
    }

    private void notifyLaterIfNoBetter() {
        EvtLog.d(TAG, "notifyLaterIfNoBetter");
        // A cancelled Timer cannot schedule again and drops its pending task, so each arming
        // builds a fresh Timer and only the newest arming notifies.
        if (mTimer != null) {
            mTimer.cancel();
        }
        
        final Timer timer = new Timer();
        mTimer = timer;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                EvtLog.d(TAG, "notifyLaterIfNoBetter, timeout, " + mOnLocatedListeners);
                // Runs on the timer's own thread, so listener callbacks and any address lookup
                // happen there and not on the caller's thread.
                if (mOnLocatedListeners != null && mBestLoc != null) {   
                    excuteLocatedListener(mBestLoc);
                }

                // Its thread ends, and it is cleared so the next fix starts a new timer, unless a
                // better fix has already started one.
                timer.cancel();
                synchronized (DefaultLocateStrategy.this) {
                    // The identity check stops a timer that finishes late from clearing a newer
                    // one that is already armed.
                    if (mTimer == timer) {
                        mTimer = null;
                    }
                }
            }
        };
        
        mTimer.schedule(task, TIME_NOTIFY_DELAY_MS);
    }
    
    static int doubleToIntE6(double value) {
        // Scales degrees to rounded integer micro-degrees, for example 22.543096 becomes 22543096.
        return (int)Math.round(value * 1E6);
    }

    @Override
    public void locatePosition(OnLocatedListener onLocatedListener) {
        mStartLocTime = System.currentTimeMillis();

        // Locked because timer and GPS callbacks drain this queue from other threads.
        synchronized (mOnLocatedListeners) {
            mOnLocatedListeners.add(onLocatedListener);
        }

        // Each call starts three new lookup threads, even while earlier ones are still running.
        locateByNetwork();
    }

    @Override
    public void locateAddress(OnLocatedListener onLocatedListener) {
        // The flag is set before queuing, so this listener's notification includes an address.
        mIsLocateAddress = true;
        locatePosition(onLocatedListener);
    }

    @Override
    public void stop() {
        // Removes only the GPS listener. Lookup threads already running and an armed timer carry
        // on and still notify queued listeners.
        stopListeningForUpdates();
    }

    private void locateByGPS() {
        if (mGPSProvider != null && mLocationManager != null){
            // Zero interval and zero distance ask for every update the provider produces.
            mLocationManager.requestLocationUpdates(mGPSProvider.getName(), GET_LOCATION_DELAY_IN_MS, 
                    GET_LOCATION_DISTANCE_IN_METER, mLocationListener);
        }
        
    }
    
    private void locateByNetwork() {
        if (mBestLoc != null) {
            EvtLog.d(TAG, "fastfix: " + mBestLoc.toString());
        }
        
        new Thread() {
            @Override
            public void run() {
                Location loc = LocateUtil.getWifiLocationFromAliyun(mContext);
                makeUseOfNewLocation(loc);
            }
        }.start();
        
        new Thread() {
            @Override
            public void run() {
                Location loc = LocateUtil.getBSSLocationFromGoogle(mContext);
                makeUseOfNewLocation(loc);
            }
        }.start();
        
        new Thread() {
            @Override
            public void run() {
                Location loc = LocateUtil.getWifiLocationFromGoogle(mContext);
                makeUseOfNewLocation(loc);
            }
        }.start(); 
    }

    private Address getAddressFromGoogle(Location location) {
        // A null address string from GeoUtil is stored as is, which makes hasAddress true.
        String addrString = GeoUtil.getAddress(location);

        Address addr = new Address(location);
        addr.setAddress(addrString);
        
        return addr;
    }
    
    private boolean gpsIsEnabled() {
        return mLocationManager == null
                || mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    
    /**
     * Removes each listener before calling it, so each queued listener is notified once and later
     * fixes go only to listeners added afterwards. A listener that calls locatePosition inside its
     * callback on this thread is added and drained in this same loop, because the lock is
     * reentrant.
     */
    private void excuteLocatedListener(Location loc) {
        synchronized (mOnLocatedListeners) {
            //通知所有回调函数定位成功
            while(mOnLocatedListeners.size() > 0) {
                OnLocatedListener listener = mOnLocatedListeners.remove(0);
                listener.onGetPosition(loc);
                if (mIsLocateAddress){
                    // The address comes from mBestLoc rather than loc, and one retry follows when
                    // the first result carries no address.
                    Address addr = getAddressFromGoogle(mBestLoc);
                    if (!addr.hasAddress()){
                        addr = getAddressFromGoogle(mBestLoc);
                    }
                    
                    listener.onGetAddress(addr);
                }
            }
        }
    }
}
