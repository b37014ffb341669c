/*
 * Runs one check pass each time the service is created, with shared preferences in the file
 * "SelreDor_SP_V1" as the only state that lasts between passes. onCreate reads the ringer mode,
 * battery and pause window and advances elapsed-time counters. It then takes a remaining-time
 * budget down by the seconds since the last pass and drives place-away, battery-low and
 * overdue-time alerts, which reach up to three contacts by SMS or call. Last, it registers
 * one-shot accelerometer and magnetic-field listeners. The fields vibrateNeeded, accOK and magnOK
 * link doAlert, the two listeners and stopSelf: the service stops itself once every registered
 * listener has taken one reading, or at once when none is registered.
 */
package com.selredor.main_free;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

    /**
     * Fields hold state for one instance only; each new creation of the service starts from
     * preferences again.
     */
    public class BackgroundService extends Service {

    private Resources res;
    private Context mContext;
    /**
     * Replaced by a new tracker whenever a location is needed: onCreate, sendSMSMessage and
     * sendSMS_2 all overwrite this one field.
     */
    GPSTracker gps;

    /**
     * Both times are SystemClock.elapsedRealtime values in milliseconds, not wall-clock times.
     */
    private long newTime;
    private long lastTime;

    /**
     * Master switch read from onOffKey; when false, no time is taken off the budget, no place or
     * SMS alarms run, and the sensors are not started.
     */
    private boolean onOff;
    /**
     * The gap since the previous pass, in milliseconds; deltaTimeInt is the same gap in whole
     * seconds.
     */
    private long deltaTime;
    private int deltaTimeInt;
    private double newLati = 0;
    private double newLong = 0;

    private int minCounter;

    /**
     * Battery level in percent; it stays at 100 when the level cannot be read, so the low-battery
     * checks below do not fire in that case.
     */
    private float batteryPct;

    private SharedPreferences sharedpreferences;

    //for accelorometer and magnetic field
    private SensorManager sensorMan;

    /**
     * Per-sensor completion flags: true for a sensor that is not in use, false until its listener
     * has taken one reading, so the listener that finishes second is the one that stops the
     * service.
     */
    private boolean accOK;
    private boolean magnOK;

    // tracking orientation and movement of phone
    private float x, y, z; //new positions of movement sensor
    /**
     * The reference position read back from preferences, which each listener compares with the new
     * reading.
     */
    private float old_x, old_y, old_z; //old positions of movement sensor
    /**
     * Copy of the latest event values; both listeners write it, and only the first three axes are
     * used.
     */
    private float[] mGravity;
    /**
     * Thresholds are scaled by SensorSensitivity_Key: with sensitivity 0.5 the accelerometer needs
     * a summed axis change above 3 and the magnetic sensor above 11.5.
     */
    private final float ACC_MOTION_LIMIT = 6;
    private final float MAGN_MOTION_LIMIT = 23;
    /**
     * Set by doAlert when sensors are enabled and used up by whichever step stops the service, so
     * the alert vibrates once after the sensor reading is done.
     */
    private boolean vibrateNeeded;

    @Override
    public void onCreate() {
        // Every step below runs in this one call; onStartCommand does no work of its own.
        super.onCreate();
        res = getResources();
        mContext = getApplicationContext();
        // Each step reads and writes through this file; the listeners and onDestroy open the same
        // name.
        sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        // One editor serves the whole pass; values put on it are written by whichever apply call
        // comes next.
        SharedPreferences.Editor editor = sharedpreferences.edit();

        Log.d("Backgroundservice ", "onCreate");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Oreo and later, a service started in the background must go to the foreground, so
            // this comes before any other work.
            startForeground(); //for starting foreground service on Oreo or later.
        }

        // Used only to decide whether toast messages are shown.
        Boolean screenOn;
        PowerManager pm = (PowerManager) mContext.getSystemService(POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = pm.isInteractive();    // check if screen is on
        } else {
            screenOn = pm.isScreenOn();
        }
        int ringerMode;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ringerMode = audioManager.getRingerMode();

        // Silent sets both flags, vibrate sets only the do-not-disturb flag, and normal clears
        // both; any other ringer value leaves the stored flags as they were.
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.i("BackgroundService", "Ringermode: Silent mode");
                editor.putBoolean("SilentModeKey", true);
                editor.putBoolean("DoNotDisturbModeKey", true);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i("BackgroundService", "Ringermode: Vibrate mode");
                editor.putBoolean("SilentModeKey", false);
                editor.putBoolean("DoNotDisturbModeKey", true);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                Log.i("BackgroundService", "Ringermode: Normal mode");
                editor.putBoolean("SilentModeKey", false);
                editor.putBoolean("DoNotDisturbModeKey", false);
                break;
        }
        editor.apply();
        Boolean pauseNow = false;
        Boolean anyBatAlarm = false;
        Boolean ChargingStatus = false;

        // Nothing applies this at once; it is written by the next apply call, at the latest the
        // one after the elapsed-time update.
        editor.putBoolean("AlarmRecToggleBitKey", true);

        onOff = sharedpreferences.getBoolean("onOffKey", false);
        String startTimeS = sharedpreferences.getString("startPauseTimeKey", "");
        String endTimeS = sharedpreferences.getString("endPauseTimeKey", "");

        // The pause window is checked only when both times are set; if either is empty, the pass
        // counts as not paused.
        if (!"".equals(startTimeS) && !"".equals(endTimeS)) {
            pauseNow = Sub.checkPause(startTimeS, endTimeS);
        }

        //sport mode -if enabled - no pause
        Boolean sportMode = sharedpreferences.getBoolean("SportModeKey", true);
        // Sport mode overrides any pause window, and a missing SportModeKey counts as enabled.
        if (sportMode) {
            pauseNow = false;
        }

        //BATTERY monitoring is possible using API 19>
        batteryPct = 100;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // Registering with a null receiver returns the sticky battery intent without
                // registering anything. With level 45 and scale 100 the result is 45.0; with level
                // 3 and scale 200 it is 1.5.
                Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                batteryPct = level * 100 / (float) scale;

                int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Only the CHARGING status counts as charging for the low-battery checks below.
                ChargingStatus = (status == BatteryManager.BATTERY_STATUS_CHARGING);

            } catch (Exception e) {
                // Reached when the battery intent cannot be read, for example when it is null. All
                // three battery SMS alarms are then switched off, so the escalation below resets
                // instead of running.
                e.printStackTrace();
                anyBatAlarm = sharedpreferences.getBoolean("Ena1BatKey", true)
                        || sharedpreferences.getBoolean("Ena2BatKey", true)
                        || sharedpreferences.getBoolean("Ena3BatKey", true);
                if (anyBatAlarm) {
                    editor.putBoolean("Ena1BatKey", false);
                    editor.putBoolean("Ena2BatKey", false);
                    editor.putBoolean("Ena3BatKey", false);
                    editor.apply();
                    Log.d("BackgroundService ", "BATTERY LEVEL MONITORING NOT POSSIBLE THIS VERSION!!");
                    if (screenOn) {
                        Toast.makeText(mContext, res.getString(R.string.Toast_bat_level_not_possible), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            // Below KitKat the battery alarms are always forced off and batteryPct stays at 100.
            editor.putBoolean("Ena1BatKey", false);
            editor.putBoolean("Ena2BatKey", false);
            editor.putBoolean("Ena3BatKey", false);
            editor.apply();
            Log.d("BackgroundService ", "BATTERY LEVEL MONITORING NOT POSSIBLE THIS VERSION!!");
        }
        // battery is low and not charging.
        boolean locationRequested = true;
        // Under 5% and not charging, no location tracker is started in this pass, which saves
        // power for the alarms.
        if (batteryPct < 5 && !ChargingStatus) {
            locationRequested = false;
            Log.d("BackgroundService ", " NO LOCATION REQUEST, BATTERY <5%");
        }

        //check if in Airplane mode
        Boolean airPlaneMode = sharedpreferences.getBoolean("AirPlaneModeKey", true);

        // A tracker starts only when monitoring is on, the battery allows it and airplane mode is
        // off. Then it needs any one of: no pause, sport mode, or place monitoring, which itself
        // defaults to on.
        if (onOff && locationRequested && !airPlaneMode && (!pauseNow || sportMode || sharedpreferences.getBoolean("Place_MonitoringOnKey", true))) {
            //start location tracking
            gps = new GPSTracker(mContext);
        }

        //timer update here
        minCounter++;

        // Runs once per install, or again after alarmRecFirsStartKey is cleared. It resets the
        // step, sport and timing counters and sets the time base for the first gap.
        if (!sharedpreferences.getBoolean("alarmRecFirsStartKey", false)) {
            newTime = SystemClock.elapsedRealtime();
            // Initial timing and counters on first start
            Calendar calendar = Calendar.getInstance();
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);

            editor.putInt("DayOfMonthKey", day);
            editor.putInt("MontfOfYearKey", month);
            editor.putInt("StepCountKey", 0);
            editor.putInt("StepDistCountKey", 0);
            editor.putInt("SportModeStepsKey", 0);
            editor.putInt("SportModeDistanceKey", 0);
            editor.putBoolean("alarmRecFirsStartKey", true);
            editor.putLong("alarmRecPrevTimeKey", newTime);
            editor.putLong("alarmRecLifeCounterKey", 0);
            editor.putLong("alarmLongestTimeDiffKey", 0);
            editor.apply();

            Log.d("BackgroundService ", "Restart");
        }

        // A second one-time flag that only resets the time base; it leaves the counters untouched.
        if (!sharedpreferences.getBoolean("alarmRecFirsStart2Key", false)) {
            newTime = SystemClock.elapsedRealtime();
            // Initial timing on first start
            editor.putBoolean("alarmRecFirsStart2Key", true);
            editor.putLong("alarmRecPrevTimeKey", newTime);
            editor.apply();

            Log.d("BackgroundService ", "Restart 2");
        }

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);

        // This compares only the day of the month, so a pass on a new day resets the daily step
        // counts. It also counts each feedback countdown down by one: Feedback_rate_daysKey goes
        // from 3 to 2, with no lower limit.
        if (day != sharedpreferences.getInt("DayOfMonthKey", 0)) {
            editor.putInt("DayOfMonthKey", day);
            editor.putInt("StepCountKey", 0);
            editor.putInt("StepDistCountKey", 0);
            editor.putBoolean("stepCountFirsStartKey", false);

            //update feedback counters /rated & donated
            if(!sharedpreferences.getBoolean("Feedback_ratedKey",false)) {
                editor.putInt("Feedback_rate_daysKey", sharedpreferences.getInt("Feedback_rate_daysKey", 0) - 1);
            }
            if(!sharedpreferences.getBoolean("Feedback_donatedKey",false)) {
                editor.putInt("Feedback_donate_daysKey", sharedpreferences.getInt("Feedback_donate_daysKey", 0) - 1);
            }

            editor.apply();
        }

        // Only the new month is stored; no counter depends on a month change here.
        if (month != sharedpreferences.getInt("MontfOfYearKey", 0)) {
            editor.putInt("MontfOfYearKey", month);
            editor.apply();

        }

        // The interval since the previous run uses elapsedRealtime, in ms; 125400 ms becomes 125 s
        // in deltaTimeInt. The stored value is then moved to now for the next run. After a reboot
        // elapsedRealtime starts again from zero, so the time since boot is the interval.
        lastTime = sharedpreferences.getLong("alarmRecPrevTimeKey", 0);
        newTime = SystemClock.elapsedRealtime();

        deltaTime = newTime - lastTime;
        if (deltaTime < 0) deltaTime = newTime;
        deltaTimeInt = (int) (deltaTime / 1000);
        editor.putLong("alarmRecPrevTimeKey", newTime);
        // The life counter counts passes; the longest gap is kept in milliseconds and logged below
        // in seconds.
        editor.putLong("alarmRecLifeCounterKey", sharedpreferences.getLong("alarmRecLifeCounterKey", 0) + 1);

        if (deltaTime > sharedpreferences.getLong("alarmLongestTimeDiffKey", 0)) {
            editor.putLong("alarmLongestTimeDiffKey", deltaTime);
        }
        editor.apply();

        //Subtract alarmRecDiff from restTimeSec
        if (onOff && !pauseNow) {
            // The remaining budget is allowed to go negative: 600 s less a 125 s gap gives 475,
            // and a later -300 means five minutes overdue, which the alarm thresholds below rely
            // on.
            editor.putInt("RestTimeSecKey", sharedpreferences.getInt("RestTimeSecKey", 0) - deltaTimeInt);
            editor.apply();
        }

        //If sport mode on, count time used in sport mode.
        if (onOff && sharedpreferences.getBoolean("SportModeKey", true)) {
            // Sport time grows by the same gap as the budget shrinks, but it keeps counting during
            // a pause.
            editor.putInt("SportModeTimeKey", sharedpreferences.getInt("SportModeTimeKey", 0) + deltaTimeInt);
            editor.apply();
        }
        // Called on every pass, and again from each listener whenever it records a new reference
        // position.
        Sub.checkIfPhoneMotion(mContext);
        //Start PLACE monitoring:

        if (onOff && sharedpreferences.getBoolean("Place_MonitoringOnKey", true)) {

            // If any of the three place flags is set, the device counts as at a place and the away
            // time goes back to 0; otherwise the gap is added. Missing flags count as set.
            if (sharedpreferences.getBoolean("Place1LocKey", true)
                    || sharedpreferences.getBoolean("Place2LocKey", true)
                    || sharedpreferences.getBoolean("Place3LocKey", true)) {
                editor.putInt("Place_AwayTimeActKey", 0);
            } else {
                editor.putInt("Place_AwayTimeActKey", sharedpreferences.getInt("Place_AwayTimeActKey", 0) + deltaTimeInt);
            }
            editor.apply();

            //away longer than max time: alarm the next enabled user, otherwise reset alarm bits
            if (sharedpreferences.getInt("Place_AwayTimeActKey", 0) > sharedpreferences.getInt("Place_MaxTimeSetKey", 0) * 60) {
                //If Ena1..3 = true and proper alarm bit=false --> do alarm, set bit to true.
                if (sharedpreferences.getBoolean("Place_EnableAlarm1Key", true) && !sharedpreferences.getBoolean("Place_Alarm1Key", false)) {

                    if (sharedpreferences.getBoolean("Ena1SMSKey", true)) {
                        sendSMS_2(1, 2); //to user 1   2 stands for left home SMS
                    }

                    if (sharedpreferences.getBoolean("Ena1CallKey", true)) {
                        callPhone(1); //extra function for automatic call service
                    }

                    // This bit keeps contact 1 from being alarmed again until the away time drops
                    // back under the limit.
                    editor.putBoolean("Place_Alarm1Key", true);
                } else if (sharedpreferences.getBoolean("Place_EnableAlarm2Key", true) && !sharedpreferences.getBoolean("Place_Alarm2Key", false)) {

                    if (sharedpreferences.getBoolean("Ena2SMSKey", true)) {
                        sendSMS_2(2, 2); //to user 2  2 stands for left home SMS
                    }

                    if (sharedpreferences.getBoolean("Ena2CallKey", true)) {
                        callPhone(2); //extra function for automatic call service
                    }

                    editor.putBoolean("Place_Alarm2Key", true);
                } else if (sharedpreferences.getBoolean("Place_EnableAlarm3Key", true) && !sharedpreferences.getBoolean("Place_Alarm3Key", false)) {

                    if (sharedpreferences.getBoolean("Ena3SMSKey", true)) {
                        sendSMS_2(3, 2); //to user 3  2 stands for left home SMS
                    }

                    if (sharedpreferences.getBoolean("Ena3CallKey", true)) {
                        callPhone(3); //extra function for automatic call service
                    }

                    editor.putBoolean("Place_Alarm3Key", true);
                }
            } else {//no need of alarm yet or reset.
                // Falling back under the limit clears all three bits, so a later departure alarms
                // from contact 1 again.
                editor.putBoolean("Place_Alarm1Key", false);
                editor.putBoolean("Place_Alarm2Key", false);
                editor.putBoolean("Place_Alarm3Key", false);
            }
            editor.apply();

        } else {   //monitoring off, put 0 and false
            // With monitoring off, the away time, place flags and status texts are cleared, so
            // turning it back on starts from "away 0".
            editor.putInt("Place_AwayTimeActKey", 0);
            editor.putBoolean("Place1LocKey", false);
            editor.putBoolean("Place2LocKey", false);
            editor.putBoolean("Place3LocKey", false);

            editor.putString("Place1StatusKey", "");
            editor.putString("Place2StatusKey", "");
            editor.putString("Place3StatusKey", "");

            editor.apply();
        }

        //END OF place monitoring


        Integer RestTimeSec = sharedpreferences.getInt("RestTimeSecKey", 0);

        Log.d("BackgroundService ", "Counter=" + String.valueOf(sharedpreferences.getLong("alarmRecLifeCounterKey", 0)));
        Log.d("BackgroundService ", "delta time=" + String.valueOf(deltaTimeInt));
        Log.d("BackgroundService ", "longest delta time=" + String.valueOf((sharedpreferences.getLong("alarmLongestTimeDiffKey", 0)) / 1000) + "sec");

        Log.d("BackgroundService ", "rest time=" + String.valueOf(RestTimeSec / 60) + "min");

        //From here adding notification textblocks:
        if (sharedpreferences.getBoolean("EnableNotifKey", true)) {
            //Add notification
            Sub.addNotification(mContext, onOff, RestTimeSec, pauseNow, sharedpreferences.getString("Phone1Key", ""));

        } else {
            if (!sharedpreferences.getBoolean("EnableNotifKey", false)) {
                NotificationManager nManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                //cancel all
                nManager.cancelAll();
            }
        }

        //Bat level alarm
        if (!sharedpreferences.getBoolean("Ena1BatKey", true)
                && !sharedpreferences.getBoolean("Ena2BatKey", true)
                && !sharedpreferences.getBoolean("Ena3BatKey", true)) {
            // With every battery alarm disabled, the escalation state is cleared on each pass.
            editor.putBoolean("BatLowAlarmKey", false);
            editor.putInt("BatLowAlarmCounterKey", 0);
            editor.apply();
            //All bat alarms off.
        } else if (batteryPct < sharedpreferences.getInt("BatLowLimitKey", 0) && !ChargingStatus) {

            editor.putBoolean("BatLowAlarmKey", true);
            Integer BatLowAlarmCounter = sharedpreferences.getInt("BatLowAlarmCounterKey", 0);

            // Steps 0 to 2 each raise the counter by one, while step 3 leaves it at 3, so later
            // low passes keep repeating the waiting notice. This pass never raises the counter
            // past 3, so case 4 runs only when the stored counter is already 4; values above 4
            // match no case.
            switch (BatLowAlarmCounter) {
                case 0:
                    BatLowAlarmCounter++;
                    //Add notification to FRONT

                    Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low));
                    // The first step opens the main screen and alerts, without sending any SMS
                    // yet.
                    doAlertOpenMainActivity();
                    doAlert();

                    if (screenOn) {//if screen is on, show message on the screen.
                        Toast.makeText(mContext, res.getString(R.string.Battery_very_low), Toast.LENGTH_LONG).show();
                    }
                    Log.d("BackgroundService ", "Battery very low <3%, 1st step");

                    break;

                case 1:
                    BatLowAlarmCounter++;

                    // The second step sends the battery SMS, message type 1, to each contact whose
                    // battery alarm is enabled.
                    if (sharedpreferences.getBoolean("Ena1BatKey", true)
                            || sharedpreferences.getBoolean("Ena2BatKey", true)
                            || sharedpreferences.getBoolean("Ena3BatKey", true)) {
                        if (sharedpreferences.getBoolean("Ena1BatKey", true)) {
                            sendSMS_2(1, 1); //to user 1
                        }
                        if (sharedpreferences.getBoolean("Ena2BatKey", true)) {
                            sendSMS_2(2, 1); //to user 2
                        }
                        if (sharedpreferences.getBoolean("Ena3BatKey", true)) {
                            sendSMS_2(3, 1); //to user 3
                        }

                        //Add notification to FRONT
                        Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_SMS_sent));
                        doAlert();

                        //alarm off
                        editor.putBoolean("BatLowAlarmKey", false);

                        if (screenOn) {
                            Toast.makeText(mContext, res.getString(R.string.Battery_very_low_SMS_sent), Toast.LENGTH_LONG).show();
                        }


                    } else {
                        //should not happen here... no users for SMS.

                        //Add notification to FRONT
                        Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low));
                        doAlert();
                        if (screenOn) {
                            Toast.makeText(mContext, res.getString(R.string.Battery_very_low), Toast.LENGTH_LONG).show();
                        }

                    }
                    Log.d("BackgroundService ", "Battery very low <3%, 2nd step");

                    break;
                case 2:
                    BatLowAlarmCounter++;
                    //Add notification to FRONT

                    if (sharedpreferences.getBoolean("Ena1BatKey", true)
                            || sharedpreferences.getBoolean("Ena2BatKey", true)
                            || sharedpreferences.getBoolean("Ena3BatKey", true)) {

                        doAlert();
                        Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_SMS_sent));
                        if (screenOn) {
                            Toast.makeText(mContext, res.getString(R.string.Battery_very_low_SMS_sent), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        //should not happen here... no users for SMS.

                        //Add notification to FRONT
                        Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low));
                        doAlert();
                        if (screenOn) {
                            Toast.makeText(mContext, res.getString(R.string.Battery_very_low), Toast.LENGTH_LONG).show();
                        }
                    }
                    Log.d("BackgroundService ", "Battery very low <3%, 3rd step");

                    break;
                case 3:

                    //Add notification to FRONT
                    Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_waiting_power));
                    if (screenOn) {
                        Toast.makeText(mContext, res.getString(R.string.Battery_very_low_waiting_power), Toast.LENGTH_LONG).show();
                    }
                    Log.d("BackgroundService ", "Battery very low <3%, 4th step. JUST WAIT POWER!");

                    break;
                case 4:
                    Sub.addNotification2(mContext, res.getString(R.string.Battery_very_low_SMS_disabled));
                    if (screenOn) {
                        Toast.makeText(mContext, res.getString(R.string.Battery_very_low_SMS_disabled), Toast.LENGTH_LONG).show();
                    }
                    Log.d("BackgroundService ", "Battery very low <3%, 5th step. DISABLED BY USER, JUST WAIT POWER!");

                    break;
            }
            // The stored step is what the next pass switches on; charging or recovering above the
            // limit resets it to 0.
            editor.putInt("BatLowAlarmCounterKey", BatLowAlarmCounter);
            editor.apply();

        } else {   //battery OK
            editor.putBoolean("BatLowAlarmKey", false);
            editor.putInt("BatLowAlarmCounterKey", 0);
            editor.apply();
        }


        //Here only for SMS alarms; CHECK ALARM1 CONDITIONS
        if (RestTimeSec < 5 && !pauseNow) { //overtime but not in Pause mode.
            //if Alarm_X_delay achieved and phone not empty and count < 5 --> do alarm
            if (RestTimeSec < sharedpreferences.getInt("Alarm1DelayKey", 0) * (-1) + 5 && sharedpreferences.getString("Phone1Key", "").length() > 2
                    && sharedpreferences.getInt("Alarm1CounterKey", 0) < 5) {

                //If alarm1 calling enabled and counter =0 --> lets make call!
                if (sharedpreferences.getBoolean("Ena1CallKey", true) && sharedpreferences.getInt("Alarm1CounterKey", 0) < 1) {
                    callPhone(1); //extra function for automatic call service
                }

                //If alarm1SMS enabled, send sms
                if (sharedpreferences.getBoolean("Ena1SMSKey", true)) {
                    sendSMSMessage(1);
                    doAlert();
                    Sub.addNotification2(mContext, res.getString(R.string.Watchdog_has_sent_alarm));
                }

                // The counter rises even when SMS is disabled, so after five passes this branch
                // stops matching and the else-if chain can reach contact 2.
                editor.putInt("Alarm1CounterKey", sharedpreferences.getInt("Alarm1CounterKey", 0) + 1);
                editor.apply();

            } else if (RestTimeSec < sharedpreferences.getInt("Alarm2DelayKey", 0) * (-1) + 5 && sharedpreferences.getString("Phone2Key", "").length() > 2
                    && sharedpreferences.getInt("Alarm2CounterKey", 0) < 5) {

                //If alarm2 calling enabled and counter =0 --> lets make call!
                if (sharedpreferences.getBoolean("Ena2CallKey", true) && sharedpreferences.getInt("Alarm2CounterKey", 0) < 1) {
                    callPhone(2); //extra function for automatic call service
                }

                //if alarm2SMS enabled, send sms
                if (sharedpreferences.getBoolean("Ena2SMSKey", true)) {
                    sendSMSMessage(2);
                    doAlert();
                    Sub.addNotification2(mContext, res.getString(R.string.Watchdog_has_sent_alarm));
                }

                editor.putInt("Alarm2CounterKey", sharedpreferences.getInt("Alarm2CounterKey", 0) + 1);
                editor.apply();


            } else if (RestTimeSec < sharedpreferences.getInt("Alarm3DelayKey", 0) * (-1) + 5 && sharedpreferences.getString("Phone3Key", "").length() > 2
                    && sharedpreferences.getInt("Alarm3CounterKey", 0) < 5) {

                //If alarm3 calling enabled and counter =0 --> lets make call!
                if (sharedpreferences.getBoolean("Ena3CallKey", true) && sharedpreferences.getInt("Alarm3CounterKey", 0) < 1) {
                    callPhone(3); //extra function for automatic call service
                }

                //if alarm3SMS enabled, Send sms
                if (sharedpreferences.getBoolean("Ena3SMSKey", true)) {
                    sendSMSMessage(3);
                    doAlert();
                    Sub.addNotification2(mContext, res.getString(R.string.Watchdog_has_sent_alarm));
                }

                editor.putInt("Alarm3CounterKey", sharedpreferences.getInt("Alarm3CounterKey", 0) + 1);
                editor.apply();

            }
        }

        //Here only for MANUAL alarm alert vibration and notifications:
        if(RestTimeSec<5&&sharedpreferences.getInt("AlarmCounterKey",0)<6 //if NOT below 6, AlarmCounterKey does not increase
                &&!pauseNow){
            editor.putInt("AlarmCounterKey",sharedpreferences.getInt("AlarmCounterKey",0)+1);
            editor.apply();
        } else if (RestTimeSec < 305
                && sharedpreferences.getInt("AlarmCounterKey", 0) == 0 && !pauseNow) {
            //do alarm
            doAlert();
            gps = new GPSTracker(mContext);
            newLati = gps.getLatitude();
            newLong = gps.getLongitude();
            Sub.addNotification2(mContext, res.getString(R.string.Watchdog_send_alarm_soon));

        } else if (RestTimeSec < 605
                && sharedpreferences.getInt("AlarmCounterKey", 0) == 0 && !pauseNow && !sportMode) { //in sport mode max 5min after expired.
            //do alarm
            doAlert();
            //Alarm to front
            Sub.addNotification2(mContext, res.getString(R.string.Watchdog_send_alarm_soon));

        } else if (RestTimeSec < 845
                && sharedpreferences.getInt("AlarmCounterKey", 0) == 0 && !pauseNow && !sportMode) { // in sportmode, no "is everything ok" -notification

            //asks status: Add notification to FRONT
            Sub.addNotification2(mContext, res.getString(R.string.Is_everything_OK));

        } else if (RestTimeSec >= 845) { //enough rest time again, resets alarm

            //put zero alarm counters
            editor.putInt("AlarmCounterKey", 0);
            editor.putInt("Alarm1CounterKey", 0);
            editor.putInt("Alarm2CounterKey", 0);
            editor.putInt("Alarm3CounterKey", 0);
            editor.apply();
        }


        //motion sensors, each used only when the device has it, since a missing one sends no reading
        sensorMan = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Each sensor is used only when its preference is on and the device has the sensor. The
        // key named SensorGyroUse_Key controls the uncalibrated magnetic-field sensor.
        boolean accUse = sharedpreferences.getBoolean("SensorAccUse_Key", true)
                && sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
        boolean magnUse = sharedpreferences.getBoolean("SensorGyroUse_Key", true)
                && sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) != null;

        //Start accelorometer and magnetic field here
        if (onOff && (accUse || magnUse)) {

            // A registered sensor starts as not done; a sensor not in use counts as done at once,
            // so only the registered ones hold the service open.
            if (accUse) {
                Sensor accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorMan.registerListener(AccListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                accOK = false;
            } else {
                accOK = true;
            }
            if (magnUse) {
                Sensor magnSensor = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
                sensorMan.registerListener(MagnListener, magnSensor, SensorManager.SENSOR_DELAY_NORMAL);
                magnOK = false;
            } else {
                magnOK = true;
            }

        } else {//stop movement mode. Check if running
            // Unregistering is done whether or not a listener was registered in this pass, so no
            // listener from an earlier state keeps running.
            Sensor accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                sensorMan.unregisterListener(AccListener, accelerometer);
                Log.d("BackgroundService ", "final unregisterListener: Accelorometer");
            }
            Sensor magnSensor = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
            if (magnSensor != null) {
                sensorMan.unregisterListener(MagnListener, magnSensor);
                Log.d("BackgroundService ", "final unregisterListener: Magnetic field");
            }
            // No listener runs to take up an alert that doAlert left to them, so it vibrates here.
            if (vibrateNeeded) {
                mContext.startService(new Intent(mContext, VibrateService.class));
            }
            // With no listener to finish the pass, the service stops here.
            stopSelf();
        }

        Log.d("BackgroundService ", "onCreate end");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Let it continue running until it is stopped.
        Log.i("BackgroundService ", "onStart ,Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service if its process is killed, which
        // runs a new onCreate pass.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    // Foreground notification, SDK26 required for FOREGROUND

    private void startForeground() {
        // The title adds the stored dogNameKey text, and tapping the notification opens
        // MainActivity.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = res.getString(R.string.Notif_title) + " " + sharedpreferences.getString("dogNameKey", "");

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        String channelName = res.getString(R.string.Notification_channel);
        // NotificationChannel exists only from Oreo, so the channel is created behind its own
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the channel from making sound.
            NotificationChannel mChannel = new NotificationChannel("channel-01", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);
        }

        Notification notification = new NotificationCompat.Builder(this, "channel-01")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setTicker("setTicker")
                .setWhen(System.currentTimeMillis())

                .setContentTitle(title)
                .setContentText(res.getString(R.string.Notification_channel))
                .setContentIntent(pendingIntent)
                .build();
        notificationManager.notify(MainActivity.NOTIFICATION_NR_BACK, notification);
        // Uses the same id as the notify call above, so the foreground notification replaces that
        // one and does not add a second.
        startForeground(MainActivity.NOTIFICATION_NR_BACK, notification);
    }

    protected void doAlert() {
        // Both flags are read from preferences, not from what onCreate actually registered. A
        // direct vibration is used only when both sensors are switched off; otherwise the last
        // sensor listener, or onCreate's stop branch when no listener runs, starts it.
        if (!sharedpreferences.getBoolean("SensorAccUse_Key", true) && !sharedpreferences.getBoolean("SensorGyroUse_Key", true)) {

            //Start simple service
            Intent intent = new Intent(mContext, VibrateService.class);
            // Nothing waits for a sensor reading here, so the vibration starts at once.
            mContext.startService(intent);

        } else { //sensor listeners start the vibration when they are done
            // A listener, or onCreate's stop branch, reads this flag and starts the vibration.
            vibrateNeeded = true;
        }

    }

    //OPEN the main activity when the app is closed or in background.
    protected void doAlertOpenMainActivity() {
        Intent intent = new Intent(mContext, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    //SEND SMS FUNCTIONS automatic alert SMS
    protected void sendSMSMessage(Integer sender) {

        // Only senders 1 to 3 pick a number; any other value leaves it empty, and the length check
        // below then blocks the send.
        String phoneNo = "";
        String message = "";
        Boolean includeLocation = false;


        switch (sender) {
            case 1:
                phoneNo = sharedpreferences.getString("Phone1Key", "");
                includeLocation = sharedpreferences.getBoolean("Ena1LocKey", true);
                break;
            case 2:
                phoneNo = sharedpreferences.getString("Phone2Key", "");
                includeLocation = sharedpreferences.getBoolean("Ena2LocKey", true);
                break;
            case 3:
                phoneNo = sharedpreferences.getString("Phone3Key", "");
                includeLocation = sharedpreferences.getBoolean("Ena3LocKey", true);
                break;
        }
        // The alarm text comes from messageKey; the location is appended to it.
        message = sharedpreferences.getString("messageKey", "");

        // Five decimals, so 60.1234567 becomes 60.12346 and -0.5 becomes -0.50000.
        DecimalFormat df = new DecimalFormat("#0.00000");
        double newLati = 0;
        double newLong = 0;
        if (includeLocation) {
            try {
                gps = new GPSTracker(mContext);
                // Without a usable provider it shows the settings prompt and leaves the
                // coordinates at 0.
                if (gps.canGetLocation()) {
                    newLati = gps.getLatitude();
                    newLong = gps.getLongitude();
                } else {
                    gps.showSettingsAlert();
                }
                // The tracker is stopped right after one fix, since it is needed only for this
                // message.
                gps.stopUsingGPS();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //no location: use the last stored one

            if (newLati == 0 || newLong == 0) {
                // If either coordinate is still 0, the last stored position is used; the
                // preferences keep each coordinate as the raw bits of a double.
                newLati = Double.longBitsToDouble(sharedpreferences.getLong("LocLatiKey", 0));
                newLong = Double.longBitsToDouble(sharedpreferences.getLong("LocLongKey", 0));
            }

            message += " maps.google.com/maps?q=";
            // Some locales format with a comma separator or a Unicode minus sign, so both are
            // replaced to keep the query readable.
            message += df.format(newLati).replace(",", ".").replace("\u2212", "-");
            message += ",";
            message += df.format(newLong).replace(",", ".").replace("\u2212", "-");
        }
        //permission check before sending
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED && phoneNo.length() > 2) {
            sendSMS(phoneNo, message, sender);//sender is passed to the sent/delivered intents
            Log.d("BackgroundService", " SMS sent to: " + phoneNo + ": " + message);

        }
    }

    //automatic phone call
    protected void callPhone(Integer sender) {


        String phoneNo = "";

        // Senders outside 1 to 3 leave the number empty, and then no call is placed.
        switch (sender) {
            case 1:
                phoneNo = sharedpreferences.getString("Phone1Key", "");
                break;
            case 2:
                phoneNo = sharedpreferences.getString("Phone2Key", "");
                break;
            case 3:
                phoneNo = sharedpreferences.getString("Phone3Key", "");
                break;
        }

        if (phoneNo.length() > 2) {

            //Create the intent.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            //Set the data for the intent as the phone number.
            callIntent.setData(Uri.parse("tel:" + phoneNo));
            // NEW_TASK is needed because the call activity is started from a service.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //check phone permission before call
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

                mContext.startActivity(callIntent);
                Log.d("BackgroundService ", "PHONE CALL " + "tel:" + phoneNo);
            }
        }

    }

    //SEND SMS FUNCTIONS: 2nd used for bat low and left home sms
    protected void sendSMS_2(Integer sender, Integer message_type) {

        // Same contact selection as sendSMSMessage; the message type picks the text instead of
        // messageKey.
        String phoneNo = "";
        String message = "";
        Boolean includeLocation = false;

        switch (sender) {
            case 1:
                phoneNo = sharedpreferences.getString("Phone1Key", "");
                includeLocation = sharedpreferences.getBoolean("Ena1LocKey", true);

                break;
            case 2:
                phoneNo = sharedpreferences.getString("Phone2Key", "");
                includeLocation = sharedpreferences.getBoolean("Ena2LocKey", true);

                break;
            case 3:
                phoneNo = sharedpreferences.getString("Phone3Key", "");
                includeLocation = sharedpreferences.getBoolean("Ena3LocKey", true);

                break;
        }
        // Type 1 is the stored battery text and type 2 the left-home text; any other type sends
        // only the location, if enabled.
        if (message_type == 1) {
            message = sharedpreferences.getString("messageBatKey", "");
        } else if (message_type == 2) {
            message = res.getString(R.string.Homeloc_left_home);
        }

        //LOCATION
        DecimalFormat df = new DecimalFormat("#0.00000");
        double newLati = 0;
        double newLong = 0;
        // Unlike sendSMSMessage, no stored position is used here: when no fix is obtained, the
        // coordinates are sent as 0.00000.
        if (includeLocation) {
            try {
                gps = new GPSTracker(mContext);
                if (gps.canGetLocation()) {
                    newLati = gps.getLatitude();
                    newLong = gps.getLongitude();
                } else {
                    gps.showSettingsAlert();
                }
                gps.stopUsingGPS();
            } catch (Exception e) {
                e.printStackTrace();
            }

            message += " maps.google.com/maps?q=";
            message += df.format(newLati).replace(",", ".").replace("\u2212", "-");
            message += ",";
            message += df.format(newLong).replace(",", ".").replace("\u2212", "-");
        }
        //permission check before sending
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED && phoneNo.length() > 2) {

            SmsManager smsManager;
            // From Lollipop MR1 the default manager has a subscription id; if reading it throws,
            // subscription 1 is used instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

                Log.d("BackgroundService ", "Checking SubscriptionId");
                try {
                    smsManager = SmsManager.getDefault();
                    Log.d("BackgroundService ", "SubscriptionId is " + smsManager.getSubscriptionId());
                } catch (Exception e) {
                    //no usable default subscription: fall back to subscription 1
                    Log.d("BackgroundService ", e.getMessage());
                    Log.d("BackgroundService ", "Fixed SubscriptionId to" + String.valueOf(1));
                    smsManager = SmsManager.getSmsManagerForSubscriptionId(1);
                }
            } else {
                smsManager = SmsManager.getDefault();
            }

            // A long text is split into parts that are sent together and joined by the receiving
            // phone.
            ArrayList<String> parts = smsManager.divideMessage(message); //split long messages into parts
            // No pending intents are passed, so this path produces no sent or delivered
            // broadcasts.
            smsManager.sendMultipartTextMessage(phoneNo, null, parts, null, null);
            Log.d("BackgroundService", " Bat low SMS:" + phoneNo);

        }

    }

    // Sends the SMS with sent and delivered broadcasts

    private void sendSMS(String phoneNumber, String message, Integer sender) {

        // Action names of the status broadcasts; receivers for these actions get the sender number
        // in extra_key.
        String SENT = "SELREDOR_MAIN_SMS_SENT";
        String DELIVERED = "SELREDOR_MAIN_SMS_DELIVERED";

        Intent sms_sent_intent = new Intent(SENT);
        sms_sent_intent.putExtra("extra_key", String.valueOf(sender));

        Intent sms_delivered_intent = new Intent(DELIVERED);
        sms_delivered_intent.putExtra("extra_key", String.valueOf(sender));

        // Request code 0 with FLAG_CANCEL_CURRENT means a new send cancels the pending intents of
        // the previous one, so only the latest send reports with its sender.
        PendingIntent sentPI = PendingIntent.getBroadcast(mContext, 0, sms_sent_intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(mContext, 0, sms_delivered_intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The subscription fallback matches sendSMS_2: if reading the id throws, subscription 1 is
        // used.
        SmsManager smsManager = SmsManager.getDefault();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d("BackgroundService ", "Checking SubscriptionId");
            try {
                Log.d("BackgroundService ", "SubscriptionId is " + smsManager.getSubscriptionId());
            } catch (Exception e) {
                //no usable default subscription: fall back to subscription 1
                Log.d("BackgroundService ", e.getMessage());
                Log.d("BackgroundService ", "Fixed SubscriptionId to" + String.valueOf(1));
                smsManager = SmsManager.getSmsManagerForSubscriptionId(1);
            }
        }
        ArrayList<String> parts = smsManager.divideMessage(message); //split long messages into parts

        ArrayList<PendingIntent> sPIlist = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> dPIlist = new ArrayList<PendingIntent>();

        // The same pending intent is used for each part, so a three-part message gives three sent
        // and three delivered broadcasts, all with the same extra.
        for (int i = 0; i < parts.size(); i++) {
            sPIlist.add(sentPI);
            dPIlist.add(deliveredPI);
        }

        smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sPIlist, dPIlist);
    }

    //stop the BackgroundService
    @Override
    public void onDestroy() {

        // Runs whether the service stopped itself or was stopped from outside.
        super.onDestroy();
        SharedPreferences sharedpreferences;
        sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        //stop Accelerometer and magnetic field
        SensorManager sensorMan = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorMan.unregisterListener(AccListener, accelerometer);
            Log.d("BackgroundService ", "unregisterListener: Accelorometer ");
        }

        Sensor magnSensor = sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        if (magnSensor != null) {
            sensorMan.unregisterListener(MagnListener, magnSensor);
            Log.d("BackgroundService ", "unregisterListener: Magnetic Field ");
        }
        //END STOP LISTENERS
        editor.putBoolean("BackgroundServiceDoneKey", true);

        editor.apply();
        Log.d("BackgroundService ", "onDestroy");
        sharedpreferences.getBoolean("onOffKey", true);


    }

    /**
     * Takes a single magnetic-field reading and compares it with the reference stored under the
     * Pos2 keys, then removes itself.
     */
    SensorEventListener MagnListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            //Only getting x,y,z values
            mGravity = event.values.clone();
            x = mGravity[0];
            y = mGravity[1];
            z = mGravity[2];

            sharedpreferences  = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            //check the motion
            old_x = sharedpreferences.getFloat("Pos2_xKey", 0);
            old_y = sharedpreferences.getFloat("Pos2_yKey", 0);
            old_z = sharedpreferences.getFloat("Pos2_zKey", 0);

            float diff_x = x - old_x;
            float diff_y = y - old_y;
            float diff_z = z - old_z;

            // The summed absolute change over the three axes. For example, from (10,20,30) to
            // (15,12,31) gives 5+8+1 = 14, which stays under 23 at sensitivity 1 but passes 11.5
            // at sensitivity 0.5.
            float sumDiff = StrictMath.abs(diff_x) + StrictMath.abs(diff_y) + StrictMath.abs(diff_z);


            // The reference changes only when the limit is passed, so slow drift builds up across
            // passes until it crosses. With sensitivity 0, any change at all counts.
            if (sumDiff > MAGN_MOTION_LIMIT * (sharedpreferences.getFloat("SensorSensitivity_Key", 0))) {

                Calendar c = Calendar.getInstance();
                // Gives the day, two-digit month and full year, then hours:minutes.
                SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                String formattedDate = df.format(c.getTime());
                //In sport mode, just keep motion, no last event
                if (!sharedpreferences.getBoolean("SportModeDisSensorsKey", true)) {
                    editor.putString("LastActionKey", res.getString(R.string.Motion_magn_changed) + formattedDate);
                    editor.putString("LastActionModeKey", "MAGN.FIELD MOTION CHANGED");
                }
                editor.putFloat("Pos2_xKey", x);
                editor.putFloat("Pos2_yKey", y);
                editor.putFloat("Pos2_zKey", z);
                editor.apply();
                //Calls movement check
                Sub.checkIfPhoneMotion(mContext);

            }

            DecimalFormat df3 = new DecimalFormat("0.00");
            String StatusMsg;
            StatusMsg = res.getString(R.string.Motion_magn_status) + " x:" + df3.format(x) + " y:" + df3.format(y) + " z:" + df3.format(z) + ",  sumDiff:" + df3.format(sumDiff);

            // The status line is written for every reading, whether or not motion was found.
            editor.putString("Status_2Key", StatusMsg);
            editor.apply();

            Log.d("BackgroundService ", StatusMsg);

            SensorManager sensorManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
            Sensor magnSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
            if (magnSensor != null) {
                // Unregistering after the first reading makes this a one-shot check for each pass.
                sensorManager.unregisterListener(this, magnSensor);
                Log.d("BackgroundService ", "unregisterListener: Magn.field " + event.sensor.getType());
            }
            magnOK = true;
            // Only the listener that finishes second stops the service, and it starts any
            // vibration that doAlert left waiting.
            if (accOK) {

                if (vibrateNeeded) {
                    //Start simple vibration
                    Intent intent = new Intent(mContext, VibrateService.class);
                    mContext.startService(intent);

                }
                ///reset vibration
                vibrateNeeded = false;
                stopSelf();
            }


        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Accuracy changes are only logged.
            Log.d("BackgroundService ", "Accuracy:Sensor:" + sensor + "Acc= " + String.valueOf(accuracy));

        }

    };

    // Function and listener for Accelarometer
    SensorEventListener AccListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            //Only getting x,y,z movement values
            mGravity = event.values.clone();
            x = mGravity[0];
            y = mGravity[1];
            z = mGravity[2];

            sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();

            //check the motion
            old_x = sharedpreferences.getFloat("Pos_xKey", 0);
            old_y = sharedpreferences.getFloat("Pos_yKey", 0);
            old_z = sharedpreferences.getFloat("Pos_zKey", 0);

            float diff_x = x - old_x;
            float diff_y = y - old_y;
            float diff_z = z - old_z;

            float sumDiff = StrictMath.abs(diff_x) + StrictMath.abs(diff_y) + StrictMath.abs(diff_z);


            // For example, a first reading of (0.1, 9.8, 0.2) against a stored (0,0,0) sums to
            // 10.1, above 6 at sensitivity 1, so it is recorded as motion.
            if (sumDiff > ACC_MOTION_LIMIT * (sharedpreferences.getFloat("SensorSensitivity_Key", 0))) {

                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("d.MM.yyy, HH:mm");
                String formattedDate = df.format(c.getTime());

                //In sport mode, just keep motion, no last event
                if (!sharedpreferences.getBoolean("SportModeDisSensorsKey",true)) {
                    editor.putString("LastActionKey", res.getString(R.string.Motion_acc_changed) + formattedDate);
                    editor.putString("LastActionModeKey", "ACC MOTION CHANGED");
                }

                // The reading becomes the new reference that the next pass compares against.
                editor.putFloat("Pos_xKey", x);
                editor.putFloat("Pos_yKey", y);
                editor.putFloat("Pos_zKey", z);

                editor.apply();
                //Calls movement check
                Sub.checkIfPhoneMotion(mContext);

            }
            DecimalFormat df3 = new DecimalFormat("0.00");
            String StatusMsg;
            StatusMsg = res.getString(R.string.Motion_acc_status) + " x:" + df3.format(x) + " y:" + df3.format(y) + " z:" + df3.format(z) + ",  sumDiff:" + df3.format(sumDiff);

            // Status_1Key holds the accelerometer line and Status_2Key the magnetic one.
            editor.putString("Status_1Key", StatusMsg);

            editor.apply();
            Log.d("BackgroundService ", StatusMsg);


            SensorManager sensorManager = (SensorManager) mContext.getSystemService(SENSOR_SERVICE);
            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometer != null) {
                // Removed after one reading, just like the magnetic listener.
                sensorManager.unregisterListener(this, accelerometer);
                Log.d("BackgroundService ", "unregisterListener: Accelorometer " + event.sensor.getType());
            }

            accOK = true;
            // Finishing second, this listener starts any waiting vibration and stops the service;
            // finishing first, it only marks itself done.
            if (magnOK) {

                if (vibrateNeeded) {
                    //Start simple vibration
                    Intent intent = new Intent(mContext, VibrateService.class);
                    mContext.startService(intent);
                }
                ///reset vibration
                vibrateNeeded = false;
                stopSelf();
            }

        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Accuracy changes are only logged.
            Log.d("BackgroundService ", "Accuracy:Sensor:" + sensor + "Acc= " + String.valueOf(accuracy));

        }

    };

}
