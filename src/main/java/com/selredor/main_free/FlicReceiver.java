/*
 * Turns Flic button events into actions configured in the "SelreDor_SP_V1" preferences: restarting
 * a countdown, scheduling an alarm broadcast, looping an alarm sound, texting or calling a stored
 * contact, or opening navigation to a stored home location. Each event handler returns at once if
 * the Flic switch or the main on/off switch is off. Otherwise it records a label with the time and
 * a running count, then dispatches on an integer action code read from preferences. Sound actions
 * share one static MediaPlayer and audio manager, so a later event can stop a sound an earlier
 * event started. AlarmController must run before each playSound, since it supplies the fresh
 * player and records the volume to restore. The flag mpOn is toggled by the click handler, and
 * mpOn2 is set and cleared by the up/down handler.
 */
package com.selredor.main_free;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import io.flic.lib.FlicBroadcastReceiver;
import io.flic.lib.FlicButton;
import io.flic.lib.FlicManager;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Receives Flic button events. Button 1 acts on single click, double click and hold; button 2 acts
 * on press down and release. All settings and counters live in the "SelreDor_SP_V1"
 * preferences.
 */
public class  FlicReceiver extends FlicBroadcastReceiver {
    /**
     * Static, like the other sound fields, so the player and its state outlive the receiver
     * instance that started a sound; playSound reads this context when it sets the data source.
     */
    static Context FlicContext;

    /**
     * Set by AlarmController; stopSound needs it to restore the alarm stream volume.
     */
    static AudioManager mAudioManager;
    /**
     * One player shared by both handlers; it is null until the first AlarmController call, and
     * AlarmController replaces it before every playSound.
     */
    static MediaPlayer mp;
    /**
     * Alarm stream volume captured by AlarmController before playSound raises the stream to its
     * maximum; the 15 only matters if stopSound runs before any AlarmController call.
     */
    static Integer UserVolume=15;
    /**
     * Toggle for the click handler's sound actions: false means the next click on a sound action
     * starts playback, true means it stops it.
     */
    static Boolean mpOn =false;
    /**
     * Set when the up/down handler starts a sound and cleared when it stops one; the release
     * branch of action 9 checks it so an outdoor sound already on is not started again.
     */
    static Boolean mpOn2 =false;

    /**
     * Created anew for each location lookup in sendSMSMessage and stopped there after reading.
     */
    GPSTracker2 gps;

    @Override
    protected void onRequestAppCredentials(Context context) {
        // Called by the Flic library when it needs the app credentials before it can deliver
        // button events.
        FlicManager.setAppCredentials("[YOUR_FLIC_APP_ID]", "[YOUR_FLIC_APP_SECRET]", "[ICE Watchdog SAVE]");
    }

    /**
     * Up to three of the blocks below can run for one event, one for each true flag; events
     * flagged as queued are ignored, so a stored click triggers no action.
     */
    @Override
    public void onButtonSingleOrDoubleClickOrHold(Context context, FlicButton button, boolean wasQueued,
                                                  int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
        String ItemTime;

        // Both switches default to true, so the handler acts until a switch is explicitly turned
        // off.
        SharedPreferences sharedPreferences = context.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        Resources res = context.getResources();

        //Is Flic enabled?
        if(!sharedPreferences.getBoolean("FlicButtonOnKey",true)||!sharedPreferences.getBoolean("onOffKey",true)) {
            return;
        }

        if (!wasQueued && isSingleClick) {
            Log.d("FlicReceiver","Flic button 1 single clic");
            // The stored string joins the localized click label with the current time as
            // day.month.year, hour:minute.
            ItemTime = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());
            editor.putString("FlicButton_last_clickKey", res.getString(R.string.Flic_single)+" "+ItemTime);
            // The counter is read back right after earlier apply calls; apply updates the
            // in-memory preferences at once, so consecutive events count correctly before the disk
            // write finishes.
            editor.putInt("FlicButton_click_counterKey",sharedPreferences.getInt("FlicButton_click_counterKey",0)+1);
            editor.apply();

            // Action codes: 0 nothing, 1 restart the countdown, 2 schedule the alarm, 3 to 5
            // toggle a looping sound, 11 text contact 1, 21 call contact 1, 30 navigate home; any
            // other value matches no case and does nothing.
            switch (sharedPreferences.getInt("FlicButtonSingleClickKey",0)) {
                case 0 :
                    //nothing
                    break;
                case 1:
                    //reset time
                    setRestTime(context);
                    break;
                case 2:
                    //trigger alarm now
                    setAlarm(context);
                    break;
                case 3: // built-in sound 1
                    // If the up/down handler is playing a sound, mpOn is still false here, so a
                    // new sound starts; AlarmController stops and releases the playing player
                    // first, so the two do not overlap.
                    if(!mpOn){
                        mpOn=true;
                        // Must come before playSound: it creates the player that playSound
                        // configures and records the volume to restore.
                        AlarmController(context);
                        String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.koira;
                        playSound(uri);
                    }else{
                        // stopSound restores the saved volume and resets the player, and
                        // releasePlayer then frees it, so the next start needs AlarmController
                        // again.
                        stopSound();
                        releasePlayer();
                        mpOn=false;
                    }
                    break;
                case 4: // built-in sound 2
                    if(!mpOn){
                        mpOn=true;
                        AlarmController(context);
                        String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.siren;
                        playSound(uri);
                    }else{
                        stopSound();
                        releasePlayer();
                        mpOn=false;
                    }
                    break;
                case 5: //own
                        if(!mpOn){
                            mpOn=true;
                            AlarmController(context);
                            String uri = sharedPreferences.getString("FlicButtonOwnSoundUriKey", "");
                            playSound(uri);
                        }else{
                            stopSound();
                            releasePlayer();
                            mpOn=false;
                        }
                    break;
                case 11:
                    //SMS1
                    sendSMSMessage(context,1);
                    break;
                case 21:
                    //call 1
                    callPhone(context,1);
                    break;
                case 30:
                    //Google maps home
                    naviHome(context);
            }
        }

        // Same flow as the single-click block, with the double-click label and
        // FlicButtonDoubleClickKey.
        if (!wasQueued && isDoubleClick) {
            Log.d("FlicReceiver","Flic button 1 double clic");
            ItemTime = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());
            editor.putString("FlicButton_last_clickKey", res.getString(R.string.Flic_double)+" "+ItemTime);
            editor.putInt("FlicButton_click_counterKey",sharedPreferences.getInt("FlicButton_click_counterKey",0)+1);
            editor.apply();
            switch (sharedPreferences.getInt("FlicButtonDoubleClickKey",0)) {
                case 0 :
                    //nothing
                    break;
                case 1:
                    //reset time
                    setRestTime(context);
                    break;
                case 2:
                    //trigger alarm now
                    setAlarm(context);
                    break;
                case 3: // built-in sound 1
                    if(!mpOn){
                        mpOn=true;
                        AlarmController(context);
                        String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.koira;
                        playSound(uri);
                    }else{
                        stopSound();
                        releasePlayer();
                        mpOn=false;
                    }
                    break;
                case 4: // built-in sound 2
                    if(!mpOn){
                        mpOn=true;
                        AlarmController(context);
                        String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.siren;
                        playSound(uri);
                    }else{
                        stopSound();
                        releasePlayer();
                        mpOn=false;
                    }
                    break;
                case 5: //own
                        if(!mpOn){
                            mpOn=true;
                            AlarmController(context);
                            String uri = sharedPreferences.getString("FlicButtonOwnSoundUriKey", "");
                            playSound(uri);
                        }else{
                            stopSound();
                            releasePlayer();
                            mpOn=false;
                        }
                    break;
                case 11:
                    //SMS1
                    sendSMSMessage(context,1);
                    break;
                case 21:
                    //call 1
                    callPhone(context,1);
                    break;
                case 30:
                    //Google maps home
                    naviHome(context);
            }
        }

        // Same flow again for a hold, keyed by FlicButtonLongClickKey.
        if (!wasQueued && isHold) {
            Log.d("FlicReceiver", "Flic button 1 Long");
            ItemTime = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());
            editor.putString("FlicButton_last_clickKey", res.getString(R.string.Flic_long)+" "+ItemTime);
            editor.putInt("FlicButton_click_counterKey",sharedPreferences.getInt("FlicButton_click_counterKey",0)+1);
            editor.apply();
            switch (sharedPreferences.getInt("FlicButtonLongClickKey",0)) {
                case 0 :
                    //nothing
                    break;
                case 1:
                    //reset time
                    setRestTime(context);
                    break;
                case 2:
                    //trigger alarm now
                    setAlarm(context);
                    break;
                case 3: // built-in sound 1
                    if(!mpOn){
                        mpOn=true;
                        AlarmController(context);
                        String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.koira;
                        playSound(uri);
                    }else{
                        stopSound();
                        releasePlayer();
                        mpOn=false;
                    }
                    break;
                case 4: // built-in sound 2
                    if(!mpOn){
                        mpOn=true;
                        AlarmController(context);
                        String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.siren;
                        playSound(uri);
                    }else{
                        stopSound();
                        releasePlayer();
                        mpOn=false;
                    }
                    break;
                case 5: //own
                            if(!mpOn){
                                mpOn=true;
                                AlarmController(context);
                                String uri = sharedPreferences.getString("FlicButtonOwnSoundUriKey", "");
                                playSound(uri);
                            }else{
                                stopSound();
                                releasePlayer();
                                mpOn=false;
                            }
                    break;
                case 11:
                    //SMS1
                    sendSMSMessage(context,1);
                    break;
                case 21:
                    //call 1
                    callPhone(context,1);
                    break;
                case 30:
                    //Google maps home
                    naviHome(context);
            }
        }
    }

    // Button 2: actions on press down and on release
    @Override
    public void onButtonUpOrDown(Context context, FlicButton button, boolean wasQueued,
                                 int timeDiff, boolean isUp, boolean isDown) {
        String ItemTime;
        // nowPause is computed once per event and only action 9 uses it.
        Boolean nowPause=false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        Resources res = context.getResources();

        //Check exit if Flic is disabled
        if(!sharedPreferences.getBoolean("FlicButtonOnKey",true)||!sharedPreferences.getBoolean("onOffKey",true)) {
            return;
        }

        //check pause
        String startPause=sharedPreferences.getString("startPauseTimeKey","");
        String endPause=sharedPreferences.getString("endPauseTimeKey","");
        // Sub.checkPause decides from the stored start and end strings; if either is unset, no
        // pause applies and nowPause stays false.
        if(!"".equals(startPause)&&!"".equals(endPause)) {
            nowPause=Sub.checkPause(startPause, endPause);
        } else {
            nowPause=false;
        }


        // Unlike the press branch, releases are handled even when queued. Press and release both
        // dispatch on FlicButton2DownClickKey, so one setting decides what a press does and what
        // the following release does.
        if (isUp) {
            Log.d("FlicReceiver", "Flic button 2 up");
            ItemTime = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());
            editor.putString("FlicButton2_last_clickKey", res.getString(R.string.Flic_up)+" "+ItemTime);
            editor.putInt("FlicButton2_click_counterKey",sharedPreferences.getInt("FlicButton2_click_counterKey",0)+1);
            editor.apply();

            switch (sharedPreferences.getInt("FlicButton2DownClickKey",0)) {
                case 0 :
                    //nothing
                    break;
                // On release as on press, action 1 restarts the countdown and stops a sound only
                // if this handler started it.
                case 1:
                    //reset time
                    setRestTime(context);
                    //stop sound
                    if(mpOn2) {
                        stopSound();
                        releasePlayer();
                        mpOn2 = false;
                    }
                    break;
                    // Cases 3 to 5 stop playback unconditionally. Together with the press handler
                    // below, the sound plays only while the button is held. The shared player may
                    // hold a sound of button 1, so its toggle is cleared as well.
                    case 3: // built-in sound 1 -> stop mp
                    stopSound();
                    releasePlayer();
                    mpOn2 = false;
                    mpOn = false;
                    break;
                case 4: // built-in sound 2 -> stop mp
                    stopSound();
                    releasePlayer();
                    mpOn2 = false;
                    mpOn = false;
                    break;
                case 5: //own -> stop mp
                    stopSound();
                    releasePlayer();
                    mpOn2 = false;
                    mpOn = false;
                    break;
                // During a pause, a release with no outdoor sound on starts the looping sound, and
                // the next press stops it, so the sound runs from a release until the following
                // press. Any other release, outside a pause or with the sound already on, restarts
                // the countdown and stops a sound this handler started.
                case 9: // outdoor alarm
                    // if is pause -> start outdoor sound
                    if(nowPause&&!mpOn2) {
                        // This runs even when FlicButton2_outdoorSoundKey is none of 3, 4 or 5;
                        // then no sound starts, but mpOn2 is still set below.
                        AlarmController(context);
                        // Sound
                        if (sharedPreferences.getInt("FlicButton2_outdoorSoundKey", 0) == 3) {
                            String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.koira;
                            playSound(uri);
                        } else if (sharedPreferences.getInt("FlicButton2_outdoorSoundKey", 0) == 4) {
                            String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.siren;
                            playSound(uri);
                        } else if (sharedPreferences.getInt("FlicButton2_outdoorSoundKey", 0) == 5) {
                            //OWN
                            String uri = sharedPreferences.getString("FlicButtonOwnSoundUriKey", "");
                            playSound(uri);
                        }
                        //set var ON
                        mpOn2 = true;
                    }else{
                        setRestTime(context);
                        //stop sound
                        if(mpOn2) {
                            stopSound();
                            releasePlayer();
                            mpOn2 = false;
                        }
                    }
                    break;
            }
        }

        // Presses flagged as queued are skipped.
        if (!wasQueued && isDown) {
            Log.d("FlicReceiver", "Flic button 2 down");
            ItemTime = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());
            editor.putString("FlicButton2_last_clickKey", res.getString(R.string.Flic_down)+" "+ItemTime);
            editor.putInt("FlicButton2_click_counterKey",sharedPreferences.getInt("FlicButton2_click_counterKey",0)+1);
            editor.apply();

            switch (sharedPreferences.getInt("FlicButton2DownClickKey",0)) {
                case 0 :
                    //nothing
                    break;
                case 1:
                    //reset time
                    setRestTime(context);
                    //stop sound
                    if(mpOn2) {
                        stopSound();
                        releasePlayer();
                        mpOn2 = false;
                    }
                    break;
                case 3: // built-in sound 1 -> play loop
                    // No toggle check here: each press gets a fresh player through
                    // AlarmController, which stops any sound still looping, so repeated presses
                    // restart the sound rather than stack it.
                    mpOn2 = true;
                    //start sound on down press
                    AlarmController(context);
                    String uri = "android.resource://" + context.getPackageName() + "/" + R.raw.koira;
                    playSound(uri);
                    break;
                case 4: // built-in sound 2 -> play loop
                    mpOn2 = true;
                    //start sound on down press
                    AlarmController(context);
                    String uri1 = "android.resource://" + context.getPackageName() + "/" + R.raw.siren;
                    playSound(uri1);
                    break;
                case 5: //own

                        mpOn2 = true;
                        //start sound on down press
                        AlarmController(context);
                        // Reuses the uri variable declared in case 3; all cases of a switch share
                        // one scope in Java, and it is assigned here before use.
                        uri = sharedPreferences.getString("FlicButtonOwnSoundUriKey", "");
                        playSound(uri);

                    break;
                // During a pause, a press stops the outdoor sound whatever started it; outside a
                // pause it restarts the countdown and stops only a sound this handler started.
                case 9: // outdoor alarm
                    //check is pause?
                    if(nowPause) {
                        //stop outdoor sound
                        stopSound();
                        releasePlayer();
                        mpOn2 = false;
                    } else {
                        //is not pause, reset time
                        setRestTime(context);
                        //stop sound
                        if(mpOn2) {
                            stopSound();
                            releasePlayer();
                            mpOn2 = false;
                        }
                    }
                    break;
            }
        }
    }// End of down actions

    @Override
    public void onButtonRemoved(Context context, FlicButton button) {
        Resources res = context.getResources();
        Log.d("FlicReceiver", "onButtonRemoved ");
        //Remove button
        SharedPreferences.Editor editor=context.getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE).edit();
        editor.putBoolean("FlicButtonConnectedKey",false);
        editor.putString("FlicButtonColorKey","");
        editor.putString("FlicButtonNameKey","");
        editor.apply();
        Toast.makeText(context.getApplicationContext(), res.getString(R.string.Flic_button1_removed), Toast.LENGTH_LONG).show();
        Log.d("FlicReceiver", "Flic Button 1 removed");

        //Remove button2
        editor.putBoolean("FlicButton2ConnectedKey",false);
        editor.putString("FlicButton2ColorKey","");
        editor.putString("FlicButton2NameKey","");
        editor.apply();
        Toast.makeText(context.getApplicationContext(), res.getString(R.string.Flic_button2_removed), Toast.LENGTH_LONG).show();
        Log.d("FlicReceiver", "Flic Button 2 removed");
    }

    //Restart Timer
    private void setRestTime(Context context) {
        // Restarts the countdown: RestTimeSecKey gets the sport-mode time when SportModeKey is on,
        // which is its default, or the normal set time otherwise. For example, SportModeKey false
        // and setTimeKey 3600 gives 3600, and a missing time gives 0. All four alarm counters are
        // zeroed and a manual reset is recorded as the last action.
        SharedPreferences sharedPreferences=context.getApplicationContext().getSharedPreferences("SelreDor_SP_V1",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        Resources res = context.getResources();
        String ItemTime;
        //put resetTime to Time or SportTime
        editor.putInt("RestTimeSecKey", sharedPreferences.getBoolean("SportModeKey", true) ? sharedPreferences.getInt("SportModeSetTimeKey", 0) : sharedPreferences.getInt("setTimeKey", 0));
        ItemTime = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());
        editor.putString("LastActionKey", res.getString(R.string.Reset_manual) +"(Flic) "+ItemTime);
        editor.putString("LastActionModeKey","RESET MANUAL");
        editor.putInt("AlarmCounterKey", 0);
        editor.putInt("Alarm1CounterKey", 0);
        editor.putInt("Alarm2CounterKey", 0);
        editor.putInt("Alarm3CounterKey", 0);

        //if in ALARM canceled by user
        if(sharedPreferences.getInt("FallDetectioStatusKey", 0)==4){ //ALARM
            // Status 4 becomes 7, the timeout counter is cleared and FallDetectionUserNoCounterKey
            // goes up by one; any other status is left untouched.
            editor.putInt("FallDetectioStatusKey",7);
            editor.putInt("FallDetectionTimeoutCounterKey",0);
            editor.putInt("FallDetectionUserNoCounterKey",sharedPreferences.getInt("FallDetectionUserNoCounterKey", 0)+1);
            //Cancel notification
            Sub.addNotificationFall(context,false);
            Log.d("FlicReceiver: ","NO FALL from user");
        }

        // One apply covers every edit above, including the status change, so they are written
        // together.
        editor.apply();


    }  //end of resetTime

    //Start alarm now
    private void setAlarm(Context context) {
        // Marks a running countdown as expired, then schedules an AlarmReceiver broadcast for one
        // second later.
        SharedPreferences sharedPreferences= context.getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        Resources res = context.getResources();

        //set alarm 1 seconds in the future = 1000 mSec
        long mSecFromNow = 1000; // delays the first pulse by 1 seconds

        //Set the RestTime to -1 if it was > 0
        if(sharedPreferences.getInt("RestTimeSecKey",0)>0) {
            // Zero or negative values are left as they are; only a running countdown is set to -1.
            editor.putInt("RestTimeSecKey", -1);
        }
        editor.apply();

        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent with
        // a new one for this intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device to
        // deliver the broadcast.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + mSecFromNow, pendingIntent);

    }  //end of setalarm

    /**
     * Sends the stored message to contact 1, 2 or 3, with a maps link to the current or last
     * stored location if that contact's location flag is on. Any other phone value leaves the
     * number empty and location off, so nothing is sent. Sending needs the SEND_SMS permission and
     * a number longer than two characters; otherwise the method returns without sending.
     */
    protected void sendSMSMessage(Context context, Integer phone) {
        String phoneNo="";
        Boolean enableLoc=false;
        DecimalFormat df = new DecimalFormat("#0.00000");
        SharedPreferences sharedPreferences= context.getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        Resources res = context.getResources();
        // Starts above the limit of 150, so if the tracker reports no location, the accuracy check
        // below fails.
        float loc_acc=9999;
        switch (phone) {
            case 1:  phoneNo=sharedPreferences.getString("Phone1Key","");
                enableLoc=sharedPreferences.getBoolean("Ena1LocKey",true);
                break;
            case 2:  phoneNo=sharedPreferences.getString("Phone2Key","");
                enableLoc=sharedPreferences.getBoolean("Ena2LocKey",true);
                break;
            case 3: phoneNo=sharedPreferences.getString("Phone3Key","");
                enableLoc=sharedPreferences.getBoolean("Ena3LocKey",true);
                break;
        }
        String message = sharedPreferences.getString("messageKey", "");

        if(enableLoc) {
            // Coordinates stay 0 and loc_acc stays 9999 unless the tracker reports a location. Any
            // exception from the tracker is printed and leaves those values unchanged, so the
            // stored location below is used instead.
            double latitude = 0;
            double longitude = 0;
            //get actual GPS or Loc from settings
            try {
                //GPStracker2
                gps = new GPSTracker2(context);
                // check if GPS enabled and try to get location
                if(gps.canGetLocation()){
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                    loc_acc = gps.getAccuracy();
                } else {
                    gps.showSettingsAlert();
                }

                gps.stopUsingGPS();}
            catch (Exception e) { e.printStackTrace(); }
            //use GPS location only if valid and accurate enough
            if(latitude!=0&&longitude!=0&&loc_acc<150) {
                // A fix is used only if both coordinates are non-zero and the accuracy is under
                // 150; for example an accuracy of 40 qualifies, while 200 or the initial 9999 do
                // not.
                Log.d("FlicReceiver","Location from GPSTracker2: Acc="+String.valueOf(loc_acc));
            } else {
                //GPS didn't work or to low accuracy -> last received location
                latitude = Double.longBitsToDouble(sharedPreferences.getLong("LocLatiKey",0));
                // The fallback coordinates are kept as raw double bits in long preferences; an
                // unset key decodes to 0.0.
                longitude = Double.longBitsToDouble(sharedPreferences.getLong("LocLongKey", 0));
                Log.d("FlicReceiver","Location from GPSTracker");
            }

            message = message + " maps.google.com/maps?q=";
            // Five decimals are kept, for example 12.3456789 becomes 12.34568. The replacements
            // turn a locale's decimal comma into a dot and a Unicode minus sign into a plain
            // hyphen, so the link reads the same in every locale.
            message = message + df.format(latitude).replace(",", ".").replace("\u2212", "-")+","+df.format(longitude).replace(",", ".").replace("\u2212", "-");

        }

        //Send SMS
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                    == PackageManager.PERMISSION_GRANTED&&phoneNo.length()>2) {

            //check subscription id
            SmsManager smsManager = SmsManager.getDefault();
            //for Android version 5.1 (22) check subscription
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // On API 22 and later, getSubscriptionId can throw; the catch then switches to the
                // manager for subscription id 1.
                Log.d("FlicReceiver ", "Checking SubscriptionId");
                try { Log.d("FlicReceiver ", "SubscriptionId is "+smsManager.getSubscriptionId());} catch (Exception e) {
                        Log.d("FlicReceiver ", e.getMessage());
                        Log.d("FlicReceiver ", "Fixed SubscriptionId to"+String.valueOf(1));
                        smsManager = SmsManager.getSmsManagerForSubscriptionId(1);
                        }}
                //split message into SMS parts
                ArrayList<String> parts = smsManager.divideMessage(message);
                smsManager.sendMultipartTextMessage(phoneNo,null,parts,null,null);

                Log.d("FlicReceiver","SMS sent to:"+phoneNo+": "+message);

        }

    }

    /**
     * Calls contact 1, 2 or 3 through ACTION_CALL, which dials without asking the user. Nothing
     * happens for any other phone value, for a number of two characters or fewer, or without the
     * CALL_PHONE permission.
     */
    protected void callPhone(Context context, Integer phone) {
        String phoneNo="";
        SharedPreferences sharedPreferences= context.getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        Resources res = context.getResources();

        switch (phone) {
            case 1:  phoneNo=sharedPreferences.getString("Phone1Key","");
                break;
            case 2:  phoneNo=sharedPreferences.getString("Phone2Key","");
                break;
            case 3: phoneNo=sharedPreferences.getString("Phone3Key","");
                break;
        }

        if(phoneNo.length()>2){
            Intent intent = new Intent(Intent.ACTION_CALL);
            String phoneNumber="tel:"+phoneNo;
            intent.setData(Uri.parse(phoneNumber));
            // NEW_TASK is required to start an activity from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                context.startActivity(intent);

                Log.d("FlicReceiver","PHONE CALL "+phoneNumber);
            }
        }
    }

    /**
     * Opens a google.navigation intent to the stored home coordinates, formatted like the SMS
     * link: five decimals, a dot separator and a plain minus sign. An unset home location decodes
     * to 0.0 and is still sent. Any exception, such as no app handling the intent, is printed and
     * otherwise ignored.
     */
    public void naviHome(Context context) {
    String ActionNavi = "google.navigation:q=";

        SharedPreferences sharedPreferences= context.getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        try{
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            DecimalFormat df = new DecimalFormat("#0.00000");
            Double latitude;
            Double longitude;
                latitude = Double.longBitsToDouble(sharedPreferences.getLong("HomeLocLatiKey", 0));
                longitude = Double.longBitsToDouble(sharedPreferences.getLong("HomeLocLongKey", 0));

            String latStr,lonStr;
            latStr = df.format(latitude).replace(",", ".");
            lonStr = df.format(longitude).replace(",", ".");
            latStr = latStr.replace("\u2212", "-");
            lonStr = lonStr.replace("\u2212", "-");

                String uri2 = ActionNavi + latStr +"," + lonStr+"&mode=w";

            intent.setData(Uri.parse(uri2));
            context.startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Stores the context and audio manager for playSound and stopSound, and records the current
     * alarm volume so stopSound can restore it. Each call creates a new MediaPlayer, after
     * stopping a sound that still plays (which restores the user's volume before it is read) and
     * releasing the previous player.
     */
    public void AlarmController(Context context){
        FlicContext=context;
        mAudioManager = (AudioManager) FlicContext.getSystemService(Context.AUDIO_SERVICE);
        try {
            // On the first call mp is null, so isPlaying throws and the exception is swallowed;
            // releasePlayer handles the null the same way.
            if (mp.isPlaying()) stopSound();
        } catch (Exception e) {}
        releasePlayer();
        UserVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        // A new player starts in the idle state, which setDataSource in playSound requires.
        mp =new MediaPlayer();

    }

    /**
     * Loads the given sound into the player that AlarmController created and loops it on the alarm
     * stream. If the player is already playing, nothing changes, so a second call cannot stack
     * sounds. An IOException while loading is swallowed and leaves the sound off, with the volume
     * unchanged.
     */
    public void playSound(String my_uri) {
        // If parsing fails or gives an empty URI (no own sound chosen), the default ringtone is
        // used.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        try {
            uri=Uri.parse(my_uri);
        }
        catch(Exception e){}
        finally
        {
            if(uri==null||Uri.EMPTY.equals(uri)){
                uri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }

        try {
            if (!mp.isPlaying()) {
                // prepare runs synchronously, so start can follow right after it.
                mp.setDataSource(FlicContext, uri);
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                mp.setLooping(true);
                mp.prepare();
                mp.start();
                // Once playing, the alarm stream is raised to its maximum volume; stopSound
                // restores UserVolume.
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), AudioManager.FLAG_PLAY_SOUND);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Restores the saved volume before touching the player, so the volume comes back even when mp
     * is null or stop throws, once AlarmController has set mAudioManager. reset then returns the
     * player to idle. Exceptions are ignored, so calling this with nothing playing only restores
     * the volume.
     */
    public void stopSound(){

        try {
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, UserVolume, AudioManager.FLAG_PLAY_SOUND);
            mp.stop();
            mp.reset();
        }catch (Exception e){

        }
    }

    /**
     * Swallows the exception when mp is null. mp still points at the released player afterwards,
     * so AlarmController must create a new one before the next playSound.
     */
    public void releasePlayer(){
        try{
            mp.release();
        }catch (Exception e){

        }
    }

}
