/*
 * Handles notification actions: a broadcast carries an int code in Notif_Key, and the receiver
 * then resets the rest timer, phones the ICE number, or records the user's answer that no fall
 * happened. All three branches work through the "SelreDor_SP_V1" preferences, and a code matching
 * none of the three MainActivity constants changes nothing.
 */
package com.selredor.main_free;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {


        SharedPreferences sharedpreferences = context.getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        Integer receivedNotif =0;
        // Returns 0 when the extra is absent.
        receivedNotif=intent.getIntExtra("Notif_Key",receivedNotif);

        Log.d("Notif_receiver:" ,String.valueOf(receivedNotif));


        if (receivedNotif==MainActivity.NOTIF_RECEIVER_RESET){
            // Reset rest time
            Integer restTimeSec=0;

            //check if SPORT MODE is enabled
            Boolean sport_mode=sharedpreferences.getBoolean("SportModeKey",true);

            // A missing SportModeKey counts as sport mode on, and a missing set time gives 0. For
            // example, with sport mode on and SportModeSetTimeKey at 1800, RestTimeSecKey becomes
            // 1800.
            if (sport_mode==false) {restTimeSec=sharedpreferences.getInt("setTimeKey",0);}
            if (sport_mode==true)  {restTimeSec=sharedpreferences.getInt("SportModeSetTimeKey",0);}

            editor.putInt("RestTimeSecKey", restTimeSec);

            // save settings
            editor.apply();

            Log.d("Notif_receiver: ","Reset rest time from notification");


        }
        else if (receivedNotif==MainActivity.NOTIF_RECEIVER_CALL_ICE){
            // Make a call to NOTIFICATION ICE mobile NUMBER ************************

            // check if iceNumber is empty
            String iceNumber = sharedpreferences.getString("Notif1_iceKey", "");

            // An empty stored number means no call is attempted.
            if (iceNumber.length()>0) {

                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + iceNumber));
                // NEW_TASK is needed because the context of a receiver is not an activity.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                // ACTION_CALL dials without asking the user; without CALL_PHONE the tap is
                // silently ignored.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {


                    context.startActivity(callIntent);

                    Log.d("Notif_receiver: ", "ICE PHONE CALL" + iceNumber);
                }}
        }
        else if (receivedNotif==MainActivity.NOTIF_RECEIVER_NO_FALLING) {

            Integer fallDetectionStatus=0;
            editor.putInt("FallDetectioStatusKey",7); // set to Send NO FALL
            editor.putInt("FallDetectionTimeoutCounterKey",0);
            // Pending editor writes are not visible before apply, so this reads the status stored
            // before the tap, not the 7 just put.
            fallDetectionStatus=sharedpreferences.getInt("FallDetectioStatusKey",fallDetectionStatus);
            // For example, a stored status of 4 and a user-no count of 2 leave the count at 3,
            // alongside the new status 7.
            if (fallDetectionStatus==4) // if status 4 (waiting answer) then counter +1
            {Integer userNoCounter=0;userNoCounter=sharedpreferences.getInt("FallDetectionUserNoCounterKey",userNoCounter); editor.putInt("FallDetectionUserNoCounterKey", userNoCounter + 1);}

            editor.apply();
            Sub.addNotificationFall(context,false); // false == no ALARM
            Log.d("Notif_receiver: ","NO FALL from user");

        }








    }

}
