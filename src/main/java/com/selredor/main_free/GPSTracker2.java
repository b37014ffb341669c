/*
 * Obtains one location fix and saves it to shared preferences, preferring a fresh network fix and
 * falling back to GPS under a time limit. The constructor runs getLocation, which reads the last
 * known network fix and judges its age and accuracy. If the fix is not good enough, it requests
 * more updates and starts the one-second mStatusChecker timer. Later fixes arrive in
 * onLocationChanged, which saves each nonzero fix and removes all updates once accuracy is under
 * 100 m. The timer gives up on its 30th tick and saves the current fix if it is within 1000 m. The
 * latitude, longitude, accuracy, provider and time fields are shared by all these paths, so the
 * getters and the timeout report whichever fix came last.
 */
package com.selredor.main_free;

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
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Every fix that is accepted is written to the "SelreDor_SP_V1" preferences under the ...2Key
 * keys, and a readable summary goes to Status_4Key.
 */
public class GPSTracker2 extends Service implements LocationListener {

    // Note: This class uses 'Network's' location to check accuracy and get location in short time
    // but GPS listener is running for maximum 30sec and then stops

    private SharedPreferences sharedpreferences;
    /**
     * Used for preferences, resources and the location service; it must be set before getLocation,
     * because getLocation runs from the constructor.
     */
    private final Context mContext;
    /**
     * Besides gating the GPS request, it decides in getLocation whether a fresh but inaccurate
     * network fix may be accepted without GPS.
     */
    protected boolean isGPSEnabled = false;

    protected boolean isNetworkEnabled = false;

    /**
     * Becomes true once at least one provider is enabled and an update request is made; it stays
     * false if permission is missing or both providers are off.
     */
    protected boolean canGetLocation = false;

    /**
     * Holds the last known network fix read in getLocation, or the newest fix delivered to
     * onLocationChanged; it is null until either exists.
     */
    private Location location; // location
    protected LocationManager locationManager;

    /**
     * A zero in either coordinate is treated everywhere in this class as no fix, so a fix with a
     * coordinate of exactly 0 is never saved.
     */
    private double latitude; // latitude
    private double longitude; // longitude


    private String provider;
    private String criteriaProvider;
    /**
     * Meters. getLocation first sets it to 99999 so that, with no fix yet, every accuracy test
     * here (<=100, <100, <=1000) fails.
     */
    private float accuracy;
    /**
     * Epoch milliseconds from Location.getTime; the fix age is this subtracted from
     * System.currentTimeMillis.
     */
    private long locTime;


    /**
     * Zero distance and zero time let the provider deliver every fix it produces.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // 0 meters
    private long MIN_TIME_BW_UPDATES = 0; // 0 milliseconds


    /**
     * Counts ticks of mStatusChecker since startRepeatingTask reset it; the timer stops once the
     * count passes 29.
     */
    private int counter=0;

    /**
     * A new one is made before each timer start. A no-argument Handler binds to the calling
     * thread's Looper, so getLocation must run on a thread that has one.
     */
    private Handler mHandler;

    public GPSTracker2(Context context) {
        this.mContext = context;
        getLocation();
    }


   //Main function to get location
    protected Location getLocation() {



        sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Resources res = mContext.getResources();
        // Starts as true so that, when there is no last known network fix, the network fix counts
        // as old and the GPS branch is taken.
        Boolean old=true;

        Log.d("GPS2 Pos: " ,"start getLocation");

        // Below Jelly Bean, or without fine location permission, nothing is requested and null is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // check permission and return
            if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                accuracy=99999;

                try {
                    // Any exception from the location calls is caught at the end of the method and
                    // only logged.
                    locationManager = (LocationManager) mContext
                            .getSystemService(LOCATION_SERVICE);

                    // getting GPS status
                    isGPSEnabled = locationManager
                            .isProviderEnabled(LocationManager.GPS_PROVIDER);

                    // getting network status
                    isNetworkEnabled = locationManager
                            .isProviderEnabled(LocationManager.NETWORK_PROVIDER);



                    // With neither provider enabled, nothing is requested, canGetLocation stays
                    // false and the method returns null.
                    if (!isGPSEnabled && !isNetworkEnabled) {
                        // no network provider and GPS is disabled
                        Log.d("GPS2 Pos: ", " No location permission!");
                    } else if (isNetworkEnabled) {
                        // Network updates are requested before the last known fix is read; the
                        // branches below either remove that request or leave it running.
                        this.canGetLocation = true;
                        // First get location from Network Provider
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                accuracy=location.getAccuracy();
                                locTime=location.getTime();
                                // Age of the fix in milliseconds. For example, a fix taken 45,000
                                // ms ago gives old_time 45000, which is logged as "old=45sec".
                                long old_time = System.currentTimeMillis() - locTime;
                                provider=location.getProvider();
                                Log.d("GPS2 Pos: " ,provider + "=" + String.valueOf(latitude) + ", " + String.valueOf(longitude)
                                        + ", accuracy="
                                        + String.valueOf(accuracy)+ ", old="+ String.valueOf(old_time/1000) + "sec");
                                // A fix more than 60 s old counts as old; exactly 60,000 ms still
                                // counts as new.
                                if (old_time > 60000) {old = true;}
                                else { old = false;}
                            }


// NETWORK location workflow
// If NETWORK location is new and either accurate (max 100m) or GPS is disabled, use network only

                            if ((isNetworkEnabled==true && old==false)&&(accuracy<=100 || !isGPSEnabled)) {

                                // The outer test uses the network alone only when the fix is new
                                // and either within 100 m or GPS is off. A 30 s old fix at 50 m
                                // stops here and is saved. A 30 s old fix at 500 m with GPS off
                                // keeps the network listening under the timer. A 90 s old fix, or
                                // a new 500 m fix with GPS on, goes to the GPS branch.
                                if ((accuracy<=100 && old==false)){ // new location by network, accurate, stop and return
                                    // Removes this listener from every provider, including the
                                    // network request made above.
                                    stopUsingGPS();


                                    if (latitude != 0 && longitude != 0) {
                                        // SharedPreferences has no double type, so the exact bits
                                        // are stored as a long; readers must convert them back
                                        // with Double.longBitsToDouble.
                                        editor.putLong("LocLati2Key", Double.doubleToLongBits(latitude)); //  latitude
                                        editor.putLong("LocLong2Key", Double.doubleToLongBits(longitude));  // longitude
                                        editor.putFloat("LocAcc2Key", accuracy); // accuracy
                                        editor.putLong("LocTime2Key", locTime); // location time
                                        editor.putString("LocProvider2Key", provider); // location provider

                                        // This is the local time of the save, not of the fix; the
                                        // fix time goes separately to LocTime2Key.
                                        String localTime = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
                                        DecimalFormat acc = new DecimalFormat("###0.0");
                                        // Two integer digits and four decimals: 60.12345 becomes
                                        // "60.1235" and -3.5 becomes "-03.5000"; in a
                                        // decimal-comma locale the first comes out as "60,1235"
                                        // before the replace below.
                                        DecimalFormat geoFormater = new DecimalFormat("00.0000");

                                        // The text is Motion_gps_status, then time, provider,
                                        // latitude, longitude, accuracy_short and meters to one
                                        // decimal, so an accuracy of 12.34 shows as "12.3m".
                                        editor.putString("Status_4Key",
                                                res.getString(R.string.Motion_gps_status) + localTime + ":" + provider + ":"
                                                        // replace "," with "." and the Unicode minus sign with an ASCII hyphen
                                                        +   geoFormater.format(latitude).replace(",",".").replace("\u2212","-") + ", "
                                                        +   geoFormater.format(longitude).replace(",",".").replace("\u2212","-") + ", "
                                                        + res.getString(R.string.accuracy_short) + acc.format(accuracy) + "m");
                                        editor.apply();
                                    }




                                }



                                else {
                                    // new location from NETWORK, inaccurate and GPS disabled: keep listening to network, startstatus

                                    mHandler = new Handler ();
                                    // The network request stays active; the timer bounds how long
                                    // onLocationChanged can keep improving the fix.
                                    GPSTracker2.this.startRepeatingTask();

                                }

                            }


                            else {
                                // old network location, or new but inaccurate while GPS is enabled --> start GPS

                                locationManager.requestLocationUpdates(
                                        LocationManager.GPS_PROVIDER,
                                        MIN_TIME_BW_UPDATES,
                                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

                                // Network and GPS requests are now both active. Whichever first
                                // reports under 100 m ends both; otherwise the timer ends them on
                                // its 30th tick.
                                mHandler = new Handler ();
                                GPSTracker2.this.startRepeatingTask();

                            }





                        }
                    }

                    // If network is not enabled here, then GPS is enabled
                    else {

                        // Reached only when GPS is on and network is off, so no last known fix is
                        // read and the returned location is null on the call from the constructor.
                        this.canGetLocation = true;

                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);





                        mHandler = new Handler ();
                        GPSTracker2.this.startRepeatingTask();

                        Log.d("GPS2 Pos: " ," No network location permission!");

                        }


                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("GPS2 Pos: " ," No location permission, error:" + e.getMessage());
                }
            }

        }
        // Returns only the last known network fix read above, if any; later fixes reach the fields
        // through onLocationChanged, not through this return value.
        return location;
    }




    // stop request !!!
    public void stopUsingGPS(){
        // This is null when getLocation returned before the service lookup; then there is nothing
        // to remove.
        if(locationManager != null){
            try {
                locationManager.removeUpdates(GPSTracker2.this);
                Log.d("GPS2 Pos: " ," removeUpdate done");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("GPS2 Pos: " ," removeUpdate error:" + e.getMessage());
            }

        }
    }




    /**
     * When the field location is set, the value comes from it, and that field holds the last known
     * network fix or the newest fix from onLocationChanged. Otherwise the value last stored by
     * getLocation is returned.
     */
    protected double getLatitude(){
        if(location != null){
            // The field is overwritten too, so later calls return this value even if location is
            // cleared.
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    protected float getAccuracy(){
        // Returns 99999 from getLocation's reset when no fix exists, or 0 if getLocation never got
        // past the permission check.
        if(location != null){
            accuracy = location.getAccuracy();
        }

        // return accuracy
        return accuracy;
    }

    protected double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }





    /**
     * True means only that a request was made, not that a fix arrived.
     */
    protected boolean canGetLocation() {
        return this.canGetLocation;
    }


    protected void showSettingsAlert() {

    }

    /**
     * The parameter shadows the field location, so the newest fix is copied into the field.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Preferences and resources are fetched again on every callback; the sharedpreferences
        // field is just overwritten.
        sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Resources res = mContext.getResources();

        // Copying the fix into the shared fields lets the getters and the timer's timeout save use
        // it.
        this.location = location;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy=location.getAccuracy();
        locTime=location.getTime();
        provider=location.getProvider();

        // Used only for the log line; unlike in getLocation, the fix age plays no part in
        // accepting the fix here.
        long old_time = System.currentTimeMillis() - locTime;


        Log.d("GPS2 Pos: " ,provider + "=" + String.valueOf(latitude) + ", " + String.valueOf(longitude)
                                     + ", accuracy=" + String.valueOf(accuracy)+ ", old="+ String.valueOf(old_time/1000) + "sec");


        // If location is valid  !!!
        if (latitude!=0 && longitude!=0){
            // Any nonzero fix is saved whatever its accuracy, so a poor early fix may be stored
            // and then replaced by a better one.
            editor.putLong("LocLati2Key", Double.doubleToLongBits(latitude)); //  latitude
            editor.putLong("LocLong2Key", Double.doubleToLongBits(longitude));  // longitude
            editor.putFloat("LocAcc2Key", accuracy); // accuracy
            editor.putLong("LocTime2Key", locTime); // location time
            editor.putString("LocProvider2Key", provider); // location provider

            String localTime=new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
            DecimalFormat acc=new DecimalFormat("###0.0");
            DecimalFormat geoFormater = new DecimalFormat("00.0000");

            editor.putString("Status_4Key", res.getString(R.string.Motion_gps_status)+localTime + ":" + provider + ":"
                    // replace "," with "." and the Unicode minus sign with an ASCII hyphen
                    +   geoFormater.format(latitude).replace(",",".").replace("\u2212","-") + ", "
                    +   geoFormater.format(longitude).replace(",",".").replace("\u2212","-") + ", "
                    + res.getString(R.string.accuracy_short) + acc.format(accuracy) +"m");

            editor.apply();
        }

        //stop Listeners if accurate enough
        if (accuracy<100) {
            // The threshold here is strictly under 100 m, whereas getLocation also accepts exactly
            // 100 m.
            stopUsingGPS();
            // Cancels the pending timer tick so that no timeout save can later overwrite the fix
            // just accepted.
            GPSTracker2.this.stopRepeatingTask();
        }





    }


    @Override

    public void onProviderDisabled(String provider) {

        // Only GPS being turned off is recorded, as 0, the value onStatusChanged stores for
        // OUT_OF_SERVICE.
        sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Log.d("GPS2 Pos: " ," onProviderDisabled: " + provider);
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            editor.putInt("LocGPSstatusKey", 0);
            editor.apply();
        }

    }


    @Override

    public void onProviderEnabled(String provider) {
        Log.d("GPS2 Pos: " ," onProviderEnabled: " + provider);
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The raw status is stored for GPS only; network status changes are logged but not saved.
        sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        // (0=OUT_OF_SERVICE, 1=TEMPORARILY_UNAVAILABLE, 2=AVAILABLE)
        Log.d("GPS2 Pos: " ," onStatusChanged: " + provider +  String.valueOf(status) );
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            editor.putInt("LocGPSstatusKey", status);
            editor.apply();
        }

    }



    /**
     * Each run counts one tick and reposts itself one second later until the count passes 29. The
     * first tick runs at once inside startRepeatingTask, so the count reaches 30 about 29 s after
     * the start.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {

            sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            Resources res = mContext.getResources();

            GPSTracker2.this.counter= GPSTracker2.this.counter+1;

            // On the 30th tick no repost is scheduled, so the loop ends here along with the
            // location updates.
            if (GPSTracker2.this.counter> 29){
                GPSTracker2.this.stopUsingGPS();
                GPSTracker2.this.stopRepeatingTask();

                // even we stoped with sonthing unaccurate, we can put location to sharedPreferences if exist

                if (accuracy<=1000 && latitude!=0 && longitude!=0) { // If location is OK

                    // The timeout fallback keeps fixes up to 1000 m: a last fix at 350 m is saved
                    // and one at 1500 m is not. With no fix at all, accuracy is still 99999 and
                    // nothing is written.
                    editor.putLong("LocLati2Key", Double.doubleToLongBits(latitude)); //  latitude
                    editor.putLong("LocLong2Key", Double.doubleToLongBits(longitude));  // longitude
                    editor.putFloat("LocAcc2Key", accuracy); // accuracy
                    editor.putLong("LocTime2Key", locTime); // location time
                    editor.putString("LocProvider2Key", provider); // location provider

                    String localTime = new SimpleDateFormat("HH:mm").format(Calendar.getInstance().getTime());
                    DecimalFormat acc = new DecimalFormat("###0.0");
                    DecimalFormat geoFormater = new DecimalFormat("00.0000");

                    editor.putString("Status_4Key",
                            res.getString(R.string.Motion_gps_status) + localTime + ":" + provider + ":"
                                    // replace "," with "." and the Unicode minus sign with an ASCII hyphen
                                    + geoFormater.format(latitude).replace(",", ".").replace("\u2212", "-") + ", "
                                    + geoFormater.format(longitude).replace(",", ".").replace("\u2212", "-") + ", "
                                    + res.getString(R.string.accuracy_short) + acc.format(accuracy) + "m");
                    editor.apply();
                }

                Log.d("GPS2 Pos: " ," location request timeout");
            }
            else {
                // Posts to the Handler made in getLocation, so the next tick runs on that
                // Handler's thread.
                mHandler.postDelayed(mStatusChecker, 1*1000); // 1 sec intevall to check if counter=30!!!
            }


            Log.d("GPS2 Pos: " ," timer counter= "+ String.valueOf(GPSTracker2.this.counter));
        }
    };



    private void startRepeatingTask() {

        // Reset so that each new request gets its full 30 ticks, even if an earlier timer ran.
        counter=0;

        try {
            // Calling run directly performs the first tick on the current thread at once rather
            // than after a delay.
            mStatusChecker.run();
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void stopRepeatingTask() {

        try {
            // Removes only a pending repost; a tick that is already running finishes.
            mHandler.removeCallbacks(mStatusChecker);
        }
        catch (Exception e) {
            e.printStackTrace();
        }


    }




    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the object is built with new and is driven by its own
        // constructor.
        return null;
    }
}
