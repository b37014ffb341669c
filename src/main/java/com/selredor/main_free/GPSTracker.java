/*
 * Gets a device position from the network and GPS providers and turns each usable fix into
 * shared-preference state: a status line, the distance travelled, and flags for being at home, at
 * the sport start point, or inside up to three user places. The constructor runs getLocation,
 * which reads the last network fix. If that fix is fresh and within 100 m, getLocation stops
 * updates and evaluates the fix at once. Otherwise it keeps listening, usually adding GPS updates,
 * and starts a one-second Handler timer that gives up after about 29 s. Every later fix reaches
 * onLocationChanged, which refreshes the cached fields read by the getters, passes fixes with
 * non-zero coordinates to checkLocChange, and stops updates and timer once accuracy is under 100
 * m. All state lives in the "SelreDor_SP_V1" preferences, which checkLocChange reads and rewrites,
 * so each accepted fix sets the reference point the next fix is judged against.
 */
package com.selredor.main_free;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Although it extends Service, it is given a Context in its constructor and reaches every system
 * service and the preferences through mContext; the object registers itself as the
 * LocationListener for both providers.
 */
public class GPSTracker extends Service implements LocationListener {
    private SharedPreferences sharedpreferences;
    private final Context mContext;
    private boolean disableNetwork = false; //true = using only gps.

    // flag for GPS status
    protected boolean isGPSEnabled = false;

    // flag for network status
    protected boolean isNetworkEnabled = false;

    // flag for location availability
    protected boolean canGetLocation = false;

    /**
     * Most recent fix: the last known network location read in getLocation, then each fix passed
     * to onLocationChanged. The getters prefer its values over the cached fields below.
     */
    private Location location;
    /**
     * Cached copies returned by the getters while location is null; getLocation sets accuracy to
     * 9999 so that a missing fix never passes a 100 m test.
     */
    private double latitude;
    private double longitude;
    private float accuracy;
    private String provider;
    private long locTime;
    private String criteriaProvider;
    // The minimum distance to change Updates in meters
    private long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    // The minimum time between updates in milliseconds
    private long MIN_TIME_BW_UPDATES = 0;
    // Declaring a Location Manager
    protected LocationManager locationManager;
    // Declare Handler, counter for timer
    private Handler mHandler;
    /**
     * Number of timer ticks since startRepeatingTask; the 30th tick ends the request.
     */
    private int counter=0;

    /**
     * Creating the object starts the lookup at once and registers it for updates. The Handler made
     * inside binds to the calling thread's Looper, so construction must happen on a thread that
     * has one, such as the main thread.
     */
    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }

    /**
     * Returns only the network provider's last known fix read here. On a new object it returns
     * null when the API level is below 16, fine location permission is missing, both providers are
     * off, no network fix is cached, or only GPS is usable; GPS results arrive later through
     * onLocationChanged.
     */
    protected Location getLocation() {
        sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Resources res = mContext.getResources();
        // Starts true so that a missing network fix is treated as stale and falls through to the
        // GPS request.
        Boolean longLocTime = true;

        Log.d("GPS Pos: ", "start getLocation");

        int sdkVersion = Build.VERSION.SDK_INT;
        // Without API 16 or a granted ACCESS_FINE_LOCATION nothing is requested and location is
        // returned unchanged.
        if (sdkVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                if (sharedpreferences.getBoolean("SportModeKey", true)) {
                    MIN_TIME_BW_UPDATES = 0;
                } else {
                    MIN_TIME_BW_UPDATES = 0;
                }

                try {
                    // 9999 m sentinel: if no network fix is found, the 100 m test below fails and
                    // GPS is requested.
                    accuracy = 9999;
                    locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);
                    // getting GPS status
                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // getting network status
                    isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    // Treating the network as off sends control to the GPS-only branch further
                    // down.
                    if (disableNetwork) { isNetworkEnabled = false; }
                    if (!isGPSEnabled && !isNetworkEnabled) {
                        // no network provider is enabled
                        Log.d("GPS Pos: ", " No location permission!");
                    } else {
                        if (isNetworkEnabled) {
                            // First get loc from network provider
                            this.canGetLocation = true;
                            // Network updates are registered before the cached fix is read, so
                            // later network fixes also reach onLocationChanged when the cached one
                            // is not good enough.
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                            if (locationManager != null) {
                                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                if (location != null) {
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                    accuracy = location.getAccuracy();
                                    locTime = location.getTime();
                                    provider = location.getProvider();
                                    // Age of the fix in whole seconds, used only in the log line.
                                    long oldTime = (System.currentTimeMillis() - locTime) / 1000;

                                    Log.d("GPS Pos: ", provider + "=" + String.valueOf(latitude) + ", " + String.valueOf(longitude) + ", accuracy=" + String.valueOf(accuracy) + ", old=" + String.valueOf(oldTime) + "sec");

                                    // A fix older than 60 s counts as stale. For example, a fix
                                    // from 90 s ago sets longLocTime true and forces the GPS
                                    // request below.
                                    if (System.currentTimeMillis() - locTime > 1 * 60 * 1000) { // 1 min.
                                        longLocTime=true;
                                    } else { longLocTime=false; }
                                }
                                // If network loc. is good, stop here.
                                if (isNetworkEnabled && !longLocTime && (accuracy <= 100 || !isGPSEnabled)) {
                                    // The outer test already requires a fresh fix, so this branch
                                    // runs only when GPS is off and accuracy is over 100 m. For
                                    // example, a 30 s old fix at 250 m: no GPS is requested,
                                    // network updates go on, and the timer ends them after about
                                    // 29 s unless a fix under 100 m arrives first.
                                    if (accuracy > 100 || longLocTime) {
                                        mHandler = new Handler();
                                        startRepeatingTask();
                                    } else {
                                        // Fresh fix within 100 m: updates are removed and the
                                        // cached fix is evaluated at once; zero coordinates are
                                        // skipped as no real position.
                                        stopUsingGPS();
                                        if (latitude != 0 && longitude != 0) { checkLocChange(location); }
                                    }
                                // else start GPS request
                                } else {
                                    // if GPS Enabled get lat/long using GPS Services
                                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                                    // Reached when the network fix is missing, stale, or worse
                                    // than 100 m with GPS on; GPS updates are added alongside the
                                    // network ones, and both run under the 30-tick timeout.
                                    mHandler = new Handler();
                                    startRepeatingTask();
                                }
                            }
                        } else {
                            // Only GPS is usable, so there is no cached fix to read; location
                            // stays as it was and the caller waits for onLocationChanged.
                            this.canGetLocation = true;
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            mHandler = new Handler();
                            startRepeatingTask();
                            if (!disableNetwork) {
                                Log.d("GPS Pos: ", " No network location permission!");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures from the location calls, such as a SecurityException, are logged
                    // and the method still returns location.
                    e.printStackTrace();
                    Log.d("GPS Pos: ", " No location permission, error:" + e.getMessage());
                }
            }
        }
        return location;
    }

    //Stop using GPS listener
    //Calling this function will stop using GPS in your app
    public void stopUsingGPS() {
        // locationManager stays null until getLocation reaches its try block; removeUpdates with
        // this listener cancels its updates from every provider.
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(GPSTracker.this);
                Log.d("GPS Pos: ", " removeUpdate done");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("GPS Pos: ", " removeUpdate error:" + e.getMessage());
            }
        }
    }

    //Return latitude
    protected double getLatitude() {
        // location holds the last known network fix from getLocation, and then each newer fix
        // that onLocationChanged receives.
        if (location != null) {
            latitude = location.getLatitude();
        }
        // return latitude
        return latitude;
    }
    //Return longitude
    protected double getLongitude() {
        // Same pattern as getLatitude: the live fix wins, otherwise the cached value, which is 0
        // before any fix.
        if (location != null) {
            longitude = location.getLongitude();
        }
        // return longitude
        return longitude;
    }
    //Return accuracy
    protected float getAccuracy() {
        // Without a fix this is 9999 after getLocation reached its try block, otherwise 0.
        if (location != null) {
            accuracy = location.getAccuracy();
        }
        // return accuracy
        return accuracy;
    }
    //Return provider
    protected String getProvider() {
        if (location != null) {
            provider = location.getProvider();
        }
        // return provider
        return provider;
    }
    //Return locTime
    protected long getTime() {
        // Time the provider stamped on the fix, in milliseconds since the epoch, not the time it
        // was received.
        if (location != null) {
            locTime = location.getTime();
        }
        // return locTime
        return locTime;
    }


    //Function to check GPS/wifi enabled
    //return boolean = true if GPS/wifi enabled
    protected boolean canGetLocation() {
        // Becomes true once a provider was found enabled and updates were requested; nothing in
        // this class sets it back to false, even stopUsingGPS.
        return this.canGetLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Resources res = mContext.getResources();

        // Storing the fix here makes the getters return its values from now on.
        this.location = location;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        locTime = location.getTime();
        provider = location.getProvider();
        long oldTime=(System.currentTimeMillis() - locTime)/1000;
        Log.d("GPS Pos: ", provider + "=" + String.valueOf(latitude) + ", " + String.valueOf(longitude) + ", accuracy=" + String.valueOf(accuracy)+ ", old=" + String.valueOf(oldTime)+"sec");

        // A latitude or longitude of exactly 0 is treated as no position and skips all preference
        // updates.
        if (latitude != 0 && longitude != 0) {
            checkLocChange(location);
        }
        // if accuracy < 100m => stop gps
        if (accuracy < 100) {
            // Strictly under 100 m ends both provider updates and the timeout: 99.5 m stops, 100 m
            // keeps listening.
            stopUsingGPS();
            stopRepeatingTask();
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
        sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Log.d("GPS Pos: ", " onProviderDisabled: " + provider);
        // Only GPS is tracked; 0 is stored, the value of LocationProvider.OUT_OF_SERVICE, so
        // readers of LocGPSstatusKey see GPS as out of service.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            editor.putInt("LocGPSstatusKey", 0);
            editor.apply();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("GPS Pos: ", " onProviderEnabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Log.d("GPS Pos: ", " onStatusChanged: " + provider + String.valueOf(status));

        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            // Stores the raw LocationProvider status for GPS only (0 out of service, 1 temporarily
            // unavailable, 2 available); network status changes are just logged.
            editor.putInt("LocGPSstatusKey", status);
            editor.apply();
        }
    }

    protected void showSettingsAlert(){}

    @Override
    public IBinder onBind(Intent intent) {
        // No binding interface is offered; the object is used directly through its methods.
        return null;
    }


    // Check loc timeouts
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // Each run is one tick. The first runs synchronously inside startRepeatingTask and
            // later ones every 1000 ms through mHandler.
            counter++;
            // Tick 30 comes about 29 s after the start (tick 1 at 0 s); updates are then removed
            // and no further run is posted.
            if (counter > 29) {
                stopUsingGPS();
                stopRepeatingTask();
                Log.d("GPS Pos: ", " location request timeout");
            } else {
                mHandler.postDelayed(mStatusChecker, 1000);
            }
            Log.d("GPS Pos: ", " timer counter= " + String.valueOf(counter));
        }
    };

    private void startRepeatingTask() {
        // Resetting the counter gives each new request a full 30-tick window; the direct run()
        // counts tick 1 on the calling thread.
        counter = 0;
        try {
            mStatusChecker.run();
        } catch (Exception e) {
            // Nothing to do
            e.printStackTrace();
        }

    }

    private void stopRepeatingTask() {
        try {
            // Drops any pending tick; any exception is printed and otherwise ignored, so stopping
            // never fails the caller.
            mHandler.removeCallbacks(mStatusChecker);
        } catch (Exception e) {
            // Nothing to do
            e.printStackTrace();
        }
    }

    /**
     * Evaluates one fix in a fixed order: status line, movement since the last saved point, home
     * area, sport start area, then three places. Each stage applies its edits before the next
     * reads preferences, so later stages see earlier writes.
     */
    protected void checkLocChange(Location location) {
        sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Resources res = mContext.getResources();
        Location netLoc = new Location("");
        PowerManager pw = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = false;
        // Screen state only decides whether the home and sport toasts are shown; isInteractive
        // exists from API 20, and older releases use isScreenOn.
        if (((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) && (pw.isInteractive())) || ((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) && (pw.isScreenOn()))) {
            screenOn = true;
        } else {
            screenOn = false;
        }

        double locNowLat = location.getLatitude();
        double locNowLong = location.getLongitude();
        double locNowAcc = location.getAccuracy();
        String locNowProv = location.getProvider();
        long locNowTime = location.getTime();
        double hLongLat;
        double hLongLong;
        float distLastLoc = 0;
        float distHomeLoc = 0;

        netLoc = new Location("");
        // Coordinates are stored as raw double bits in long preferences; a missing key yields bits
        // 0, which is 0.0 and marks no saved point.
        hLongLat = Double.longBitsToDouble(sharedpreferences.getLong("LocLatiKey", 0));
        hLongLong = Double.longBitsToDouble(sharedpreferences.getLong("LocLongKey", 0));
        // First fix ever: the current position becomes the saved point. apply updates the
        // in-memory preferences at once, so lastLocSave below reads this value and the first
        // distance is 0.
        if (hLongLat == 0) {
            hLongLat = locNowLat;
            hLongLong = locNowLong;
            editor.putLong("LocLatiKey", Double.doubleToLongBits(hLongLat));
            editor.putLong("LocLongKey", Double.doubleToLongBits(hLongLong));
            editor.apply();
        }
        netLoc.setLatitude(hLongLat);
        netLoc.setLongitude(hLongLong);

        Location lastLocSave = new Location("");
        lastLocSave.setLatitude(Double.longBitsToDouble(sharedpreferences.getLong("LocLatiKey", 0)));
        lastLocSave.setLongitude(Double.longBitsToDouble(sharedpreferences.getLong("LocLongKey", 0)));

        // Distance in meters from the last accepted point, or 0 when either side has a zero
        // coordinate.
        if (locNowLat != 0 && locNowLong != 0  && lastLocSave.getLatitude() !=0  &&  lastLocSave.getLongitude() !=0){
            distLastLoc = location.distanceTo(lastLocSave);
        } else {
            distLastLoc = 0;
        }
        String saveTime = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
        // A fix over 60 s old shows ??:?? instead of the current clock time, which would misdate
        // it.
        if ( (System.currentTimeMillis() - locNowTime) > (60 * 1000)) {
            saveTime = "??:??";
        }
        DecimalFormat locDigit10m = new DecimalFormat("###0.0");
        Log.d("GPS Pos: Loc.diff=",locDigit10m.format(distLastLoc)+"m   ");

        DecimalFormat locDigit4Dot = new DecimalFormat("00.0000");
        // Status line: prefix, time, provider, coordinates with four decimals, and accuracy with
        // one. Replacing the comma and the Unicode minus keeps the numbers dot-decimal with an
        // ASCII sign whatever the locale produces.
        String lastLocMess = res.getString(R.string.Motion_gps_status) + saveTime+":"+locNowProv+":"+(locDigit4Dot.format(locNowLat).replace(",", ".").replace("−", "-"))+", "+(locDigit4Dot.format(locNowLong).replace(",", ".").replace("−", "-"))+", "+res.getString(R.string.accuracy_short)+locDigit10m.format(locNowAcc)+"m";
        editor.putString("Status_4Key", lastLocMess);
        editor.apply();

        // A move counts when it is over 200 m with accuracy under 150 m; jumps of 10 km or more
        // count only once LocLimCounterKey exceeds 2. For example, with four 15 km fixes in a row
        // the first three raise the counter to 1, 2 and 3 through the else branch, and the fourth
        // is accepted and resets it to 0. Shorter moves are measured from the saved point, so
        // small steps add up until one passes 200 m.
        if (distLastLoc > 200 && (distLastLoc < 10000 || sharedpreferences.getInt("LocLimCounterKey", 0) > 2) && locNowAcc < 150) {
            SimpleDateFormat sdf = new SimpleDateFormat("d.MM.yyy, HH:mm");
            final String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
            final String distHomeLocStr = String.valueOf(distLastLoc);
            // The user-visible action is recorded only for GPS fixes while sensor GPS use is on
            // and sport mode has not disabled sensors; the distance totals below update either
            // way.
            if (sharedpreferences.getBoolean("SensorGpsUse_Key", true) && locNowProv.equals(LocationManager.GPS_PROVIDER) && !sharedpreferences.getBoolean("SportModeDisSensorsKey", false)) {
                editor.putString("LastActionKey", res.getString(R.string.Motion_gps_changed) + locDigit10m.format(distLastLoc) + "m   " + currentDateandTime);
                editor.putString("LastActionModeKey", "LOCATION CHANGED");
            }
            int StepDistCount = sharedpreferences.getInt("StepDistCountKey", 0);
            // The distance is cut to whole meters before it is added, so 250.7 m adds 250.
            editor.putInt("StepDistCountKey", StepDistCount+(int)distLastLoc);

            if (sharedpreferences.getBoolean("SportModeKey", true)) {
                int SportModeDistance = sharedpreferences.getInt("SportModeDistanceKey", 0);
                editor.putInt("SportModeDistanceKey", SportModeDistance+(int)distLastLoc);
            }
            // The accepted fix becomes the new reference point, so the next distance is measured
            // from here.
            editor.putLong("LocLatiKey", Double.doubleToLongBits(locNowLat));
            editor.putLong("LocLongKey", Double.doubleToLongBits(locNowLong));
            editor.putFloat("LocAccKey", (float) locNowAcc);
            editor.putLong("LocTimeKey", locNowTime);
            editor.putString("LocProviderKey", locNowProv);
            editor.putInt("LocLimCounterKey", 0);
            editor.apply();
        } else if (distLastLoc >= 10000) {
            editor.putInt("LocLimCounterKey", sharedpreferences.getInt("LocLimCounterKey", 0)+1);
            editor.apply();
        }

        // Home uses its own stored coordinates; with none saved the reference is 0,0.
        hLongLat = Double.longBitsToDouble(sharedpreferences.getLong("HomeLocLatiKey", 0));
        hLongLong = Double.longBitsToDouble(sharedpreferences.getLong("HomeLocLongKey", 0));
        netLoc.setLatitude(hLongLat);
        netLoc.setLongitude(hLongLong);
        distHomeLoc = location.distanceTo(netLoc);


        // Within 150 m of home with accuracy under 150 m. Sport mode ends only if it is on,
        // auto-stop is allowed and more than 300 m were covered, so a session that just began at
        // home keeps running.
        if (distHomeLoc < 150 && locNowAcc < 150){
            editor.putBoolean("HomeLocKey", true);

            if (sharedpreferences.getBoolean("SportModeKey", true) && sharedpreferences.getBoolean("SportModeStopKey", true)){
                if (sharedpreferences.getInt("SportModeDistanceKey", 0) > 300){
                    editor.putBoolean("SportModeKey", false);
                    editor.putBoolean("SportModeDisSensorsKey",  false);
                    // Rest time is reset from the value stored under setTimeKey.
                    editor.putInt("RestTimeSecKey", sharedpreferences.getInt("setTimeKey", 0));
                    SimpleDateFormat sdfL = new SimpleDateFormat("d.MM, HH:mm");
                    final String currentDateandTime = sdfL.format(Calendar.getInstance().getTime());
                    editor.putString("SportModeDateKey", currentDateandTime);
                    // The toast shows only while the screen is interactive; the state change is
                    // saved either way.
                    if (screenOn) { Toast.makeText(mContext, res.getString(R.string.Toast_back_home), Toast.LENGTH_LONG).show(); }
                }
            }

            Log.d("GPS Pos: HomeLoc=true","");
            editor.apply();
        } else {
            editor.putBoolean("HomeLocKey", false);
            Log.d("GPS Pos: HomeLoc=false","");
            editor.apply();
        }

        double sLongLat;
        double sLongLong;
        sLongLat = Double.longBitsToDouble(sharedpreferences.getLong("SportLocLatiKey", 0));
        sLongLong = Double.longBitsToDouble(sharedpreferences.getLong("SportLocLongKey", 0));
        netLoc.setLatitude(sLongLat);
        netLoc.setLongitude(sLongLong);
        distHomeLoc = location.distanceTo(netLoc);
        // Same logic as the home check, for the stored sport start point, with a 125 m radius and
        // a 250 m distance threshold.
        if (distHomeLoc < 125 && locNowAcc < 150){
            editor.putBoolean("SportLocKey", true);

            if (sharedpreferences.getBoolean("SportModeKey", true) && sharedpreferences.getBoolean("SportModeStopKey", true)){
                if (sharedpreferences.getInt("SportModeDistanceKey", 0) > 250){
                    editor.putBoolean("SportModeKey", false);
                    editor.putBoolean("SportModeDisSensorsKey",  false);
                    editor.putInt("RestTimeSecKey", sharedpreferences.getInt("setTimeKey", 0));
                    SimpleDateFormat sdfL = new SimpleDateFormat("d.MM, HH:mm");
                    final String currentDateandTime = sdfL.format(Calendar.getInstance().getTime());
                    editor.putString("SportModeDateKey", currentDateandTime);
                    if (screenOn) { Toast.makeText(mContext, res.getString(R.string.Toast_back_sport_start), Toast.LENGTH_LONG).show(); }
                }
            }

            Log.d("GPS Pos: SportLoc=true","");
            editor.apply();
        } else {
            editor.putBoolean("SportLocKey", false);
            Log.d("GPS Pos:SportLoc=false","");
            editor.apply();
        }


        // Check places location
        if (sharedpreferences.getBoolean("Place_MonitoringOnKey", true) && sharedpreferences.getBoolean("onOffKey", true)) {
            // Place checks run only while both switches read true; each is treated as true when
            // unset.
            SimpleDateFormat sdf = new SimpleDateFormat("d.MM.yyy, HH:mm");
            String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
            float PlaceDist=0;

            double pLocLong1;
            double pLocLat1;
            double pLocLong2;
            double pLocLat2;
            double pLocLong3;
            double pLocLat3;
            pLocLat1 = Double.longBitsToDouble(sharedpreferences.getLong("Place1LocLatiKey", 0));
            pLocLong1 = Double.longBitsToDouble(sharedpreferences.getLong("Place1LocLongKey", 0));
            pLocLat2 = Double.longBitsToDouble(sharedpreferences.getLong("Place2LocLatiKey", 0));
            pLocLong2 = Double.longBitsToDouble(sharedpreferences.getLong("Place2LocLongKey", 0));
            pLocLat3 = Double.longBitsToDouble(sharedpreferences.getLong("Place3LocLatiKey", 0));
            pLocLong3 = Double.longBitsToDouble(sharedpreferences.getLong("Place3LocLongKey", 0));

            // Place 1
            if (locNowLat != 0 && locNowLong != 0 && pLocLat1 != 0 && pLocLong1 != 0) {
                // Reached only when both the fix and place 1 have non-zero coordinates; otherwise
                // the place's stored distance and flag stay as they were.
                netLoc.setLatitude(pLocLat1);
                netLoc.setLongitude(pLocLong1);
                PlaceDist = location.distanceTo(netLoc);
                editor.putFloat("Place1DistKey", PlaceDist);

                // Entry and exit use a 50 m margin around the radius and need accuracy better than
                // half the radius. For example, with radius 200 the place is inside when closer
                // than 150 m with accuracy under 100 m, and outside beyond 250 m with accuracy
                // under 100 m or beyond 1000 m at any accuracy; between 150 and 250 m the flag is
                // left as is. With radius 0 the inside test can never pass.
                if (PlaceDist < (sharedpreferences.getFloat("Place1RadiusKey", 0) - 50)
                && locNowAcc < sharedpreferences.getFloat("Place1RadiusKey", 0) * 0.5) {
                    // The arrival text is written only on a change from outside; an unset flag
                    // counts as outside here.
                    if (!sharedpreferences.getBoolean("Place1LocKey", false)) {
                        String placeStatusStr = res.getString(R.string.Homeloc_arrive_in) + currentDateandTime;
                        editor.putString("Place1StatusKey", placeStatusStr);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_1 come in");
                    }
                    editor.putBoolean("Place1LocKey", true);
                } else if ((PlaceDist > (sharedpreferences.getFloat("Place1RadiusKey", 0) + 50)
                && locNowAcc < sharedpreferences.getFloat("Place1RadiusKey", 0) * 0.5) || PlaceDist > sharedpreferences.getFloat("Place1RadiusKey", 0) * 5) {
                    // The departure text is written only on a change from inside; an unset flag
                    // counts as inside, so the first outside result also writes a departure.
                    if (sharedpreferences.getBoolean("Place1LocKey", true)) {
                        String placeStatusStr = res.getString(R.string.Homeloc_move_off) + currentDateandTime;
                        editor.putString("Place1StatusKey", placeStatusStr);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_1 go out");
                    }
                    editor.putBoolean("Place1LocKey", false);
                }
            }

            // Place 2
            if (locNowLat != 0 && locNowLong != 0 && pLocLat2 != 0 && pLocLong2 != 0) {
                // Place 2 follows exactly the place 1 rules, using its own keys.
                netLoc.setLatitude(pLocLat2);
                netLoc.setLongitude(pLocLong2);
                PlaceDist = location.distanceTo(netLoc);
                editor.putFloat("Place2DistKey", PlaceDist);
                if (PlaceDist < (sharedpreferences.getFloat("Place2RadiusKey", 0) - 50)
                && locNowAcc < sharedpreferences.getFloat("Place2RadiusKey", 0) * 0.5) {
                    if (!sharedpreferences.getBoolean("Place2LocKey", false)) {
                        String placeStatusStr = res.getString(R.string.Homeloc_arrive_in) + currentDateandTime;
                        editor.putString("Place2StatusKey", placeStatusStr);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_2 come in");
                    }
                    editor.putBoolean("Place2LocKey", true);
                } else if ((PlaceDist > (sharedpreferences.getFloat("Place2RadiusKey", 0) + 50)
                && locNowAcc < sharedpreferences.getFloat("Place2RadiusKey", 0) * 0.5) || PlaceDist > sharedpreferences.getFloat("Place2RadiusKey", 0) * 5) {
                    if (sharedpreferences.getBoolean("Place2LocKey", true)) {
                        String placeStatusStr = res.getString(R.string.Homeloc_move_off) + currentDateandTime;
                        editor.putString("Place2StatusKey", placeStatusStr);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_2 go out");
                    }
                    editor.putBoolean("Place2LocKey", false);
                }
            }

            // Place 3
            if (locNowLat != 0 && locNowLong != 0 && pLocLat3 != 0 && pLocLong3 != 0) {
                // Place 3 follows exactly the place 1 rules, using its own keys.
                netLoc.setLatitude(pLocLat3);
                netLoc.setLongitude(pLocLong3);
                PlaceDist = location.distanceTo(netLoc);
                editor.putFloat("Place3DistKey", PlaceDist);
                if (PlaceDist < (sharedpreferences.getFloat("Place3RadiusKey", 0) - 50)
                && locNowAcc < sharedpreferences.getFloat("Place3RadiusKey", 0) * 0.5) {
                    if (!sharedpreferences.getBoolean("Place3LocKey", false)) {
                        String placeStatusStr = res.getString(R.string.Homeloc_arrive_in) + currentDateandTime;
                        editor.putString("Place3StatusKey", placeStatusStr);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_3 come in");
                    }
                    editor.putBoolean("Place3LocKey", true);
                } else if ((PlaceDist > (sharedpreferences.getFloat("Place3RadiusKey", 0) + 50)
                && locNowAcc < sharedpreferences.getFloat("Place3RadiusKey", 0) * 0.5) || PlaceDist > sharedpreferences.getFloat("Place3RadiusKey", 0) * 5) {
                    if (sharedpreferences.getBoolean("Place3LocKey", true)) {
                        String placeStatusStr = res.getString(R.string.Homeloc_move_off) + currentDateandTime;
                        editor.putString("Place3StatusKey", placeStatusStr);
                        Log.d("GPS Pos: ", "PlaceMoni:Place_3 go out");
                    }
                    editor.putBoolean("Place3LocKey", false);
                }
            }
            // One apply stores the distances, flags and status lines of all three places together.
            editor.apply();
        }

    }

}
