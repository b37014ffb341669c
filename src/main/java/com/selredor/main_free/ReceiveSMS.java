/*
 * Treats incoming SMS messages as remote commands for the watchdog by comparing each message body
 * with five codes kept in shared preferences. For each PDU it checks the sender against up to
 * three stored numbers. It can then answer a status request by SMS or hand it to the main screen
 * for the user, switch the watchdog and its services off or on, or turn place monitoring off or
 * on. All state is read from and written to the same preferences file, and each accepted command
 * saves a timestamp, the sender and a counter there. Toasts are shown only while the screen is
 * interactive.
 */
package com.selredor.main_free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Broadcast receiver whose onReceive expects the raw SMS PDUs under the "pdus" extra and acts on
 * each PDU in turn.
 */
public class ReceiveSMS extends BroadcastReceiver {

    private SharedPreferences sharedpreferences;
    /**
     * Set at the start of every onReceive call; doAlertOpenMainActivity depends on it, so it must
     * only run after that assignment.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        final Bundle bundle = intent.getExtras();
        boolean interactive = false;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20, and isScreenOn is used before that; the result only
        // decides whether toasts appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            interactive = powerManager.isInteractive();
        } else {
            //noinspection deprecation
            interactive = powerManager.isScreenOn();
        }

        // The same private preferences file holds every code, phone number, toggle, status string
        // and counter used below.
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        // All branches share one editor and each calls apply itself. apply updates the in-memory
        // values at once, so later checks in the same loop see the new state, such as onOffKey
        // after a remote disable.
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Resources res = mContext.getResources();

        //get codes
        String req_code = sharedpreferences.getString("RemoteSms_req_SMS_codeKey", "");       //status request
        String wdOn_code = sharedpreferences.getString("RemoteSms_WdOnOff_OnCodeKey", "");    //enable watchdog
        String wdOff_code = sharedpreferences.getString("RemoteSms_WdOnOff_OffCodeKey", "");  //disable watchdog
        String plmOn_code = sharedpreferences.getString("RemoteSms_PmOnOff_OnCodeKey", "");   //enable placemonitoring
        String plmOff_code = sharedpreferences.getString("RemoteSms_PmOnOff_OffCodeKey", ""); //disable placemonitoring

        // Remote commands count as enabled when the key is missing. Nothing is processed when they
        // are off or the intent has no extras.
        if (!sharedpreferences.getBoolean("RemoteSmsOnKey", true) || bundle == null) return; //not enabled or no massages?

        //iterate through the received messages
        try {
            // A long SMS arrives as several PDUs, and each one is compared on its own. A code
            // therefore matches only when a single PDU body equals it exactly, including case and
            // whitespace. A missing pdus extra throws here and ends in the outer catch.
            Object[] pdus = (Object[]) bundle.get("pdus");

            for (int i=0; i < pdus.length; i++) {
                String senderPhoneNo, strMessage;
                SmsMessage smsMessage;
                // Each raw byte array is parsed into one message part, and its sender and body are
                // read from it.
                smsMessage = SmsMessage.createFromPdu((byte[])pdus[i]);
                senderPhoneNo = smsMessage.getDisplayOriginatingAddress();
                strMessage = smsMessage.getDisplayMessageBody();

                //read myphones no
                String myPhoneNo1 = sharedpreferences.getString("Phone1Key", "");
                // The stored numbers are read again for every PDU. An empty stored number never
                // matches, because isFromPhone rejects it.
                String myPhoneNo2 = sharedpreferences.getString("Phone2Key", "");
                String myPhoneNo3 = sharedpreferences.getString("Phone3Key", "");
                //send request status
                if (strMessage.equals(req_code)) { //request message received
                    //is request message enabled and match my phone
                    if (sharedpreferences.getBoolean("RemoteSms_enableReqAllKey", true) ||
                            (sharedpreferences.getBoolean("RemoteSms_enableReq1Key", true) && isFromPhone(senderPhoneNo, myPhoneNo1)) ||
                            (sharedpreferences.getBoolean("RemoteSms_enableReq2Key", true) && isFromPhone(senderPhoneNo, myPhoneNo2)) ||
                            (sharedpreferences.getBoolean("RemoteSms_enableReq3Key", true) && isFromPhone(senderPhoneNo, myPhoneNo3))) {

                        //is user intervenetion needed?
                        if (!sharedpreferences.getBoolean("RemoteSms_req_wait_userKey", false)) {
                            //calculate status and send it
                            DecimalFormat formatSTATUS = new DecimalFormat("#0.00000"); //for GPS
                            // The reply is built as the watchdog label plus ON or OFF, then a
                            // newline and the last-action text, then optionally a newline and a
                            // map query built from latitude,longitude.
                            String phoneMessage = res.getString(R.string.Remote_SMS_watchdog) + " ";
                            //is on?
                            if (sharedpreferences.getBoolean("onOffKey", true)) {
                                phoneMessage += res.getString(R.string.Remote_SMS_ON);
                            } else {
                                phoneMessage += res.getString(R.string.Remote_SMS_OFF);
                            }
                            //last action
                            phoneMessage += "\n" + res.getString(R.string.Remote_SMS_last_action) + " ";
                            // The last-action text is appended as stored and is empty if it was
                            // never set.
                            phoneMessage += sharedpreferences.getString("LastActionKey", "");
                            //location, left out when a matching phone has location disabled
                            boolean sendLocation = true;
                            // Location stays in the reply unless the sender matches a stored
                            // number whose location flag is off. The flags default to off, so a
                            // matched number needs its flag set to get coordinates. A sender that
                            // matches none of the three numbers still gets them.
                            if ((isFromPhone(senderPhoneNo, myPhoneNo1) &&
                                    !sharedpreferences.getBoolean("Ena1LocKey", false))||
                                    (isFromPhone(senderPhoneNo, myPhoneNo2) &&
                                    !sharedpreferences.getBoolean("Ena2LocKey", false)) ||
                                    (isFromPhone(senderPhoneNo, myPhoneNo3) &&
                                    !sharedpreferences.getBoolean("Ena3LocKey", false))) sendLocation = false;

                            if (sendLocation) {
                                phoneMessage += "\n" + res.getString(R.string.Remote_SMS_location) + " ";
                                // Coordinates are stored as the raw bits of a double inside a
                                // long, because preferences have no double type; a missing key
                                // decodes to 0.0.
                                Double longitude = Double.longBitsToDouble(sharedpreferences.getLong("LocLongKey",
                                        Double.doubleToLongBits(0.0d)));
                                Double latitude = Double.longBitsToDouble(sharedpreferences.getLong("LocLatiKey",
                                        Double.doubleToLongBits(0.0d)));
                                phoneMessage = phoneMessage + "maps.google.com/maps?q=";
                                // The pattern gives five decimals, so 60.1234567 becomes 60.12346.
                                // Locales that write a comma separator or the Unicode minus U+2212
                                // are converted, so -3.5 still appears as -3.50000 in the link.
                                phoneMessage = phoneMessage + formatSTATUS.format(latitude).replace(",", ".").replace("\u2212", "-");
                                phoneMessage = phoneMessage + ",";
                                phoneMessage = phoneMessage + formatSTATUS.format(longitude).replace(",", ".").replace("\u2212", "-");
                            }
                            //send SMS
                            SmsManager smsManager = SmsManager.getDefault();
                            // Subscription lookup exists only from API 22. If getSubscriptionId
                            // throws, the manager is swapped for one bound to subscription 1;
                            // otherwise the default manager is kept.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                int subscriptionId;
                                Log.d("ReceiveSMS ", "Checking SubscriptionId");
                                try {
                                    subscriptionId = smsManager.getSubscriptionId();
                                    Log.d("ReceiveSMS ", "SubscriptionId is " + subscriptionId);
                                } catch (Exception e) {
                                    Log.d("ReceiveSMS ", e.getMessage());
                                    subscriptionId = 1;
                                    Log.d("ReceiveSMS ", "Fixed SubscriptionId to" + subscriptionId);
                                    smsManager = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
                                }
                            }
                            // divideMessage splits the text into SMS-sized parts, so a long status
                            // with a location link goes out as one multipart message. The null
                            // sent and delivery intents mean no result comes back.
                            ArrayList<String> stringList = smsManager.divideMessage(phoneMessage);
                            smsManager.sendMultipartTextMessage(senderPhoneNo, null, stringList, null, null);

                            if (interactive) Toast.makeText(context, res.getString(R.string.Remote_SMS_status_asked) + "\n" +
                                    res.getString(R.string.Remote_SMS_from_number) + " " + senderPhoneNo, Toast.LENGTH_LONG).show();
                            // The full reply, including any coordinates, is written to the info
                            // log.
                            Log.i("ReceiveSMS", "Status to: " + senderPhoneNo + "; status: " + phoneMessage);
                            SimpleDateFormat sdf4 = new SimpleDateFormat("d.MM.yyy, HH:mm");
                            String currentDateandTime = sdf4.format(Calendar.getInstance().getTime());
                            // Records when the last status was sent and to whom. The counter is
                            // read from the in-memory values and increased by one, so each served
                            // request adds exactly one.
                            editor.putString("RemoteSms_last_reqKey", currentDateandTime + ", nro: " + senderPhoneNo);
                            //update stats
                            editor.putInt("RemoteSms_req_counterKey",
                                    sharedpreferences.getInt("RemoteSms_req_counterKey", 0) + 1);
                            editor.apply();
                        } else {// ask user intervention
                            //ask user only if time user action time value = default value(don't ask twice)
                            if (sharedpreferences.getInt("RemoteSms_req_wait_user_timerKey", 0) == -1) {
                                //ask intervention
                                int timeToWait = sharedpreferences.getInt("RemoteSms_req_wait_user_timeKey", 0);
                                // A timer value of -1 means no request is pending. Copying the
                                // configured wait time into it marks one as pending, so later
                                // requests are ignored until the timer is set back to -1. A
                                // missing timer key reads as 0 and also blocks the prompt. The
                                // sender number is saved for whatever handles the pending request.
                                editor.putInt("RemoteSms_req_wait_user_timerKey", timeToWait);
                                editor.putString("RemoteSms_req_phoneNoKey", senderPhoneNo);
                                // apply runs before the screen is opened, so the stored timer and
                                // number are already present in memory when it starts.
                                editor.apply();
                                //open alarm screen
                                doAlertOpenMainActivity();
                            }
                        }
                    }
                }
                //watchdog disable
                if ((strMessage.equals(wdOff_code) && sharedpreferences.getBoolean("RemoteSms_enableWdOffKey", true))
                        && sharedpreferences.getBoolean("onOffKey", true)) {
                    // Disable runs only while onOffKey is true, where a missing key counts as on.
                    // It uses the watchdog access flags shared with the enable branch.
                    if (sharedpreferences.getBoolean("RemoteSms_enableWdOnOffAllKey", true) ||
                            (sharedpreferences.getBoolean("RemoteSms_enableWdOnOff1Key", true) && isFromPhone(senderPhoneNo, myPhoneNo1)) ||
                            (sharedpreferences.getBoolean("RemoteSms_enableWdOnOff2Key", true) && isFromPhone(senderPhoneNo, myPhoneNo2)) ||
                            (sharedpreferences.getBoolean("RemoteSms_enableWdOnOff3Key", true) && isFromPhone(senderPhoneNo, myPhoneNo3)) ) {
                        editor.putBoolean("onOffKey", false);
                        editor.putBoolean("SportModeKey", false);
                        editor.putBoolean("SportModeDisSensorsKey", false);
                        // Remaining time is reset to the full configured interval from setTimeKey,
                        // which is 0 when unset.
                        editor.putInt("RestTimeSecKey", sharedpreferences.getInt("setTimeKey", 0));
                        SimpleDateFormat sdf3 = new SimpleDateFormat("d.MM.yyy, HH:mm");
                        String currentDateandTime = sdf3.format(Calendar.getInstance().getTime());
                        // The status line gets the stopped text, a REMOTE marker and the time of
                        // the remote command.
                        editor.putString("AlarmRecStatusKey", res.getString(R.string.Watchdog_stopped) + " REMOTE! " + currentDateandTime);

                        // All three monitoring services are stopped. Stopping one that is not
                        // running has no effect beyond a false return.
                        Intent intent2 = new Intent(mContext, BackgroundService.class);
                        mContext.stopService(intent2);

                        intent2 = new Intent(mContext, StepSensorService.class);
                        mContext.stopService(intent2);

                        intent2 = new Intent(mContext, FallService.class);
                        mContext.stopService(intent2);

                        if (interactive) Toast.makeText(context, res.getString(R.string.Remote_SMS_wd_off) + "\n" +
                                res.getString(R.string.Remote_SMS_from_number) + " " + senderPhoneNo, Toast.LENGTH_LONG).show();
                        Log.i("ReceiveSMS", "Watchdog disable: " + senderPhoneNo);
                        // The disable and enable branches share this key and counter; the /OFF or
                        // /ON suffix shows which one was last.
                        editor.putString("RemoteSms_last_WdOnOffKey", currentDateandTime + "/OFF , nro: " + senderPhoneNo);
                        editor.putInt("RemoteSms_WdOnOff_counterKey",
                                sharedpreferences.getInt("RemoteSms_WdOnOff_counterKey", 0) + 1);
                        editor.apply();
                    }
                }
                //watchdog enable
                if ((strMessage.equals(wdOn_code) && sharedpreferences.getBoolean("RemoteSms_enableWdOnKey", true))
                        && !sharedpreferences.getBoolean("onOffKey", false)) {
                    // Enable runs only while onOffKey is false. Here a missing key reads as false
                    // and so counts as off, the opposite default from the disable branch.
                    if (sharedpreferences.getBoolean("RemoteSms_enableWdOnOffAllKey", true) ||
                            (sharedpreferences.getBoolean("RemoteSms_enableWdOnOff1Key", true) && isFromPhone(senderPhoneNo, myPhoneNo1)) ||
                            (sharedpreferences.getBoolean("RemoteSms_enableWdOnOff2Key", true) && isFromPhone(senderPhoneNo, myPhoneNo2)) ||
                            (sharedpreferences.getBoolean("RemoteSms_enableWdOnOff3Key", true) && isFromPhone(senderPhoneNo, myPhoneNo3)) ) {
                        editor.putBoolean("onOffKey", true);

                        Intent intent2 = new Intent(mContext, AlarmReceiver.class);
                        // Two one-shot wakeup alarms follow: AlarmReceiver fires after 1000 ms and
                        // AlarmReceiverMoni after 2 × 60 × 1000 = 120000 ms. Both use request code
                        // 0 but target different classes, so they are separate PendingIntents and
                        // neither replaces the other.
                        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(mContext, 0, intent2, 0);
                        AlarmManager alarmManager2 = (AlarmManager)this.mContext.getSystemService(Context.ALARM_SERVICE);
                        alarmManager2.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (1000), pendingIntent2);
                        //start sensors and settings monitor
                        intent2 = new Intent(mContext, AlarmReceiverMoni.class);
                        pendingIntent2 = PendingIntent.getBroadcast(mContext, 0, intent2, 0);
                        alarmManager2 = (AlarmManager)this.mContext.getSystemService(Context.ALARM_SERVICE);
                        alarmManager2.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (2 * 60 * 1000), pendingIntent2);
                        //start step detector
                        if (sharedpreferences.getBoolean("SensorStepUse_Key", true)) {
                            // From API 26 a service started this way must be a foreground service,
                            // so startForegroundService is used there and startService on older
                            // versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mContext.startForegroundService(new Intent(mContext, StepSensorService.class));
                            } else {
                                mContext.startService(new Intent(mContext, StepSensorService.class));
                            }
                        }
                        //start fall detector
                        if (sharedpreferences.getBoolean("FallDetectionOnKey", true)) {
                            // The fall detector starts under the same version rule, and only when
                            // its own toggle is on; the toggle counts as on when missing.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mContext.startForegroundService(new Intent(mContext, FallService.class));
                            } else {
                                mContext.startService(new Intent(mContext, FallService.class));
                            }
                        }
                        //reset location
                        editor.putLong("LocLatiKey", Double.doubleToLongBits(0.0));
                        // Zeroed coordinates mean a status reply sent before a new fix shows
                        // 0.00000,0.00000.
                        editor.putLong("LocLongKey", Double.doubleToLongBits(0.0));
                        //reset values
                        editor.putBoolean("alarmRecFirsStart2Key", false);
                        // Rest time, alarm counters, active mode, the settings-change bit and the
                        // service-done flag are reset, so the new run does not carry state over
                        // from the previous one.
                        editor.putInt("RestTimeSecKey", (sharedpreferences.getInt("setTimeKey", 0)));
                        // error counter reset
                        editor.putInt("AlarmCounterKey", 0);
                        editor.putInt("Alarm1CounterKey", 0);
                        editor.putInt("Alarm2CounterKey", 0);
                        editor.putInt("Alarm3CounterKey", 0);
                        // active mode off
                        editor.putBoolean("SportModeKey", false);
                        //reset settings modified monitor
                        editor.putBoolean("AlarmRecToggleBitKey", false);
                        //reset service status
                        editor.putBoolean("BackgroundServiceDoneKey", true);
                        //save status
                        SimpleDateFormat sdf2 = new SimpleDateFormat("d.MM.yyy, HH:mm");
                        String currentDateandTime = sdf2.format(Calendar.getInstance().getTime());
                        // The status line gets the started text, a REMOTE marker and the current
                        // time.
                        editor.putString("AlarmRecStatusKey", res.getString(R.string.Watchdog_started) +
                                " REMOTE!" + currentDateandTime);

                        if (interactive) Toast.makeText(context, res.getString(R.string.Remote_SMS_wd_on) + "\n" +
                                res.getString(R.string.Remote_SMS_from_number) + " " + senderPhoneNo, Toast.LENGTH_LONG).show();
                        Log.i("ReceiveSMS", "Watchdog enable: " + senderPhoneNo);
                        editor.putString("RemoteSms_last_WdOnOffKey", currentDateandTime + "/ON , nro: " + senderPhoneNo);
                        editor.putInt("RemoteSms_WdOnOff_counterKey",
                                sharedpreferences.getInt("RemoteSms_WdOnOff_counterKey", 0) + 1);
                        editor.apply();
                    }
                }
                //placemonitoring turn off
                if (strMessage.equals(plmOff_code) && sharedpreferences.getBoolean("RemoteSms_enablePmOffKey", true)) {
                    // Place monitoring commands do not check the current state. Sending the off
                    // code again still saves and counts a new event.
                    if (sharedpreferences.getBoolean("RemoteSms_enablePmOnOffAllKey", true) ||
                            (sharedpreferences.getBoolean("RemoteSms_enablePmOnOff1Key", true) && isFromPhone(senderPhoneNo, myPhoneNo1)) ||
                            (sharedpreferences.getBoolean("RemoteSms_enablePmOnOff2Key", true) && isFromPhone(senderPhoneNo, myPhoneNo2)) ||
                            (sharedpreferences.getBoolean("RemoteSms_enablePmOnOff3Key", true) && isFromPhone(senderPhoneNo, myPhoneNo3)) ) {
                        editor.putBoolean("Place_MonitoringOnKey", false);
                        if (interactive) Toast.makeText(context, res.getString(R.string.Remote_SMS_pm_off) + "\n" +
                                res.getString(R.string.Remote_SMS_from_number) + " " + senderPhoneNo, Toast.LENGTH_LONG).show();
                        Log.i("ReceiveSMS", "Placemonitoring disable: " + senderPhoneNo);
                        SimpleDateFormat sdf5 = new SimpleDateFormat("d.MM.yyy, HH:mm");
                        String currentDateandTime = sdf5.format(Calendar.getInstance().getTime());
                        editor.putString("RemoteSms_last_PmOnOffKey", currentDateandTime + "/OFF , nro: " + senderPhoneNo);
                        editor.putInt("RemoteSms_PmOnOff_counterKey",
                                sharedpreferences.getInt("RemoteSms_PmOnOff_counterKey", 0) + 1);
                        editor.apply();
                    }
                }
                //placemonitoring turn on
                if ((strMessage.equals(plmOn_code) && sharedpreferences.getBoolean("RemoteSms_enablePmOnKey", true)))
                    if (sharedpreferences.getBoolean("RemoteSms_enablePmOnOffAllKey", true) ||
                            (sharedpreferences.getBoolean("RemoteSms_enablePmOnOff1Key", true) && isFromPhone(senderPhoneNo, myPhoneNo1)) ||
                            (sharedpreferences.getBoolean("RemoteSms_enablePmOnOff2Key", true) && isFromPhone(senderPhoneNo, myPhoneNo2)) ||
                            (sharedpreferences.getBoolean("RemoteSms_enablePmOnOff3Key", true) && isFromPhone(senderPhoneNo, myPhoneNo3)) ) {
                        // As with the off code, repeating the on code sets the flag again and
                        // still adds to the shared place-monitoring counter.
                        editor.putBoolean("Place_MonitoringOnKey", true);
                        if (interactive) Toast.makeText(context, res.getString(R.string.Remote_SMS_pm_on) + "\n" +
                                res.getString(R.string.Remote_SMS_from_number) + " " + senderPhoneNo, Toast.LENGTH_LONG).show();
                        Log.i("ReceiveSMS", "Placemonitoring enable: " + senderPhoneNo);
                        SimpleDateFormat sdf6 = new SimpleDateFormat("d.MM.yyy, HH:mm");
                        String currentDateandTime = sdf6.format(Calendar.getInstance().getTime());
                        editor.putString("RemoteSms_last_PmOnOffKey", currentDateandTime + "/ON , nro: " + senderPhoneNo);
                        editor.putInt("RemoteSms_PmOnOff_counterKey",
                                sharedpreferences.getInt("RemoteSms_PmOnOff_counterKey", 0) + 1);
                        editor.apply();
                    }
            }
        } catch (Exception e) {
            // Any exception, such as a missing pdus extra or a bad PDU, stops processing of the
            // remaining PDUs in this broadcast. Commands already applied stay saved.
            Log.e("ReceiveSMS", "Exception smsReceiver" +e);
        }
    }

    /**
     * The sender matches when its address contains the stored number as a substring, so a stored
     * 5550001234 matches +15550001234. A null, empty or lone "+" stored value never matches, since
     * "+" would appear in every international number.
     */
    private static boolean isFromPhone(String senderNo, String storedNo) {
        return storedNo != null && storedNo.length() > 0 && !storedNo.equals("+") && senderNo != null && senderNo.contains(storedNo);
    }

    /**
     * Opens MainActivity, which the code refers to as the alarm screen. FLAG_ACTIVITY_NEW_TASK is
     * needed to start an activity from a receiver's context, and SINGLE_TOP reuses an instance
     * already on top instead of stacking a new one. It relies on mContext having been set by
     * onReceive.
     */
    protected void doAlertOpenMainActivity() {
        Intent intent = new Intent(mContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(intent);
    }
}
