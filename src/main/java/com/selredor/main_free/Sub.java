/*
 * Builds the watchdog's notifications, fills in missing preferences and sensor flags, formats rest
 * times and shows small dialogs, through static calls that keep no fields and share state only
 * through the SelreDor_SP_V1 preferences. The notification methods read names, rest time and
 * user-edited texts from there and post on the one channel id "channel-01"; their buttons
 * broadcast a Notif_Key extra to NotificationReceiver and a tap opens MainActivity. checkPrefs
 * writes defaults only for absent keys, whereas checkSensors rewrites sensor flags on each call.
 * Dialog answers are written back to the same preferences, and the fall answer reposts the fall
 * notification without buttons.
 */
package com.selredor.main_free;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Static helpers for the watchdog: notifications, preference defaults, sensor checks and dialogs.
 * All of them use the private preference file "SelreDor_SP_V1". Notification ids: 1407 for the
 * group summary, 1408 and up for watchdog notifications, 1438 for the fall notification.
 */
public final class Sub {

    /**
     * Tells whether the current wall-clock minute lies inside a pause window given as "HH:mm"
     * start and end strings. All three times become HHMM integers, so comparing them as plain ints
     * orders them by time of day; seconds are dropped, and Calendar.getInstance uses the device's
     * default time zone.
     */
    protected static boolean checkPause(String startPauseTimeStr, String endPauseTimeStr) {
        boolean pauseOn = false;
        int startPauseTime = 0;
        int endPauseTime = 0;
        int currentTime = 0;

        Calendar currentTimeReference = Calendar.getInstance();

        // For example 13:05 gives 13 * 100 + 5 = 1305, and 00:40 gives 40.
        currentTime = currentTimeReference.get(Calendar.HOUR_OF_DAY) * 100 + currentTimeReference.get(Calendar.MINUTE);

        // The text before the first colon is the hour and the text after it the minute, with
        // spaces trimmed. A string without a colon makes index 1 throw
        // ArrayIndexOutOfBoundsException and non-digits make parseInt throw NumberFormatException;
        // neither is caught here. The checkPrefs default "22:22" becomes 2222.
        String startArray[] = startPauseTimeStr.split(":");
        startPauseTime = Integer.parseInt(startArray[0].trim()) * 100 + Integer.parseInt(startArray[1].trim());
        String endArray[] = endPauseTimeStr.split(":");
        endPauseTime = Integer.parseInt(endArray[0].trim()) * 100 + Integer.parseInt(endArray[1].trim());

        //
        // Check if the pause goes over midnight
        //
        if (endPauseTime > startPauseTime) {
            // Same-day window with strict bounds: start 09:00 and end 17:00 give 900 and 1700, so
            // 12:30 (1230) is paused while exactly 09:00 and 17:00 are not.
            if (currentTime > startPauseTime && currentTime < endPauseTime) pauseOn = true;
        } else {
            // Window across midnight, also taken when start equals end. With the defaults 2222 and
            // 808, 23:15 (2315 > 2222) and 07:59 (759 < 808) are paused and 12:00 is not. Equal
            // start and end pause every minute except that exact one.
            if (currentTime > startPauseTime || currentTime < endPauseTime) pauseOn = true;
        }

        return pauseOn;
    }

    /** Frees a player's native resources once its sound has played, such as the bark's. */
    protected static final MediaPlayer.OnCompletionListener RELEASE_WHEN_DONE = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            // Releasing frees the native player, so it must not be used after completion; the
            // listener holds no state, which lets one instance serve any number of players.
            player.release();
        }
    };

    /**
     * The whole number typed in a field. An empty field, or one with more digits than an int
     * holds, gives outOfRange, a value that the caller's range check refuses with its own toast.
     */
    protected static int intOf(EditText field, int outOfRange) {
        try {
            // parseInt also accepts a leading sign, so "-5" returns -5 rather than outOfRange,
            // while "5 " with a trailing space or a decimal point throws and returns outOfRange.
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            return outOfRange;
        }
    }

    /**
     * Posts the ongoing main notification and, on API 24 and up, up to two extra user-defined
     * notifications plus a group summary, each chosen by its Notif1, Notif2 or Notif3 enabled
     * flag. The hours:minutes text comes from the rest argument, the titles and detail lines from
     * preferences, and the call button label from Notif1_iceKey. Every call rebuilds each
     * notification from scratch and reposts it under the computed id, replacing whatever that id
     * showed.
     */
    protected static void addNotification(Context context, boolean enabled, int rest, boolean pause, String dogStatusText) {
        String myDataMessage;
        String phoneStr;

        SharedPreferences prefs = context.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        // The number stored in Notif1_iceKey is appended straight after the call label on the
        // action button; with an empty value the button shows the label alone.
        phoneStr = prefs.getString("Notif1_iceKey", "");

        Resources res = context.getResources();

        String DogNameMessage = res.getString(R.string.Notif_title) + " " + prefs.getString("dogNameKey", "");
        int calcIntMinutes = 0;
        int calcIntHours = 0;
        String timeStringMessage;
        String timeMessage = "";

        // The sign is taken from the stored RestTimeSecKey, not from rest: a stored value of zero
        // or below gives the "-" prefix, and rest is then negated before it is split into hours
        // and minutes.
        if (prefs.getInt("RestTimeSecKey", 0) > 0) {
            timeMessage = "";
            calcIntHours = (rest / 3600);
            // Integer division splits the seconds: rest 5430 gives 5430 / 3600 = 1 hour and (5430
            // - 3600) / 60 = 30 minutes, shown as 1:30; leftover seconds are dropped.
            calcIntMinutes = (rest - calcIntHours * 3600) / 60;
        } else {
            timeMessage = "-";
            calcIntHours = (rest * -1 / 3600);
            // With a negative stored value and rest -650, negating gives 650, so 0 hours and 10
            // minutes, shown as -0:10.
            calcIntMinutes = (rest * -1 - calcIntHours * 3600) / 60;
        }
        timeStringMessage = String.valueOf(calcIntHours);

        String minuteStringMessage = String.valueOf(calcIntMinutes);
        String minuteLeadingZeroStringMessage = "";
        String stepMessage = "";
        String stepSeparatorStringMessage = "/";
        String statusMessage;
        String timeSeparatorStringMessage = ":";

        // Pads one-digit minutes so 3900 seconds shows as 1:05, not 1:5.
        if (calcIntMinutes < 10) minuteLeadingZeroStringMessage = "0";

        if (prefs.getBoolean("SensorStepUse_Key", true)) {
            stepMessage = String.valueOf(prefs.getInt("StepCountKey", 0));
        }

        // During a pause the time parts are blanked and timeMessage holds only the pause text, so
        // the bracketed status shows that text instead of a time.
        if (pause) {
            timeMessage = res.getString(R.string.Notif_pause);
            timeStringMessage = "";
            minuteStringMessage = "";
            minuteLeadingZeroStringMessage = "";
            timeSeparatorStringMessage = "";
        }

        myDataMessage = DogNameMessage + "  /" + timeMessage + timeStringMessage + timeSeparatorStringMessage + minuteLeadingZeroStringMessage
                + minuteStringMessage + stepSeparatorStringMessage + stepMessage;

        // statusMessage becomes the summary text of the main notification or of the group summary:
        // "(1:30)  " while enabled, or the Off text in brackets when disabled, whatever the time.
        if (enabled) statusMessage = "(" + timeMessage + timeStringMessage + timeSeparatorStringMessage + minuteLeadingZeroStringMessage
                + minuteStringMessage + ")  ";
        else statusMessage = "(" + res.getString(R.string.Off) + ")";

        // A title beginning with "<html>" is rendered through fromHtml, so its markup becomes
        // styling; any other title is shown as typed.
        String notifTitle = prefs.getString("Notif1_titleKey", "");

        Intent intentCall = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        intentCall.putExtra("Notif_Key", MainActivity.NOTIF_RECEIVER_CALL_ICE);
        // Request code 2 is this call action's own: PendingIntents whose intents differ only in
        // extras are the same one, so each action keeps its own code to keep its Notif_Key.
        PendingIntent pIntentCall = PendingIntent.getBroadcast(context.getApplicationContext(), 2, intentCall, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = res.getString(R.string.AppLabel);

        // Notification channels exist from API 26. Registering the channel on every call is
        // allowed; once it exists the platform keeps its first sound and importance, while its
        // name follows the latest registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel-01";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            // A null sound makes this channel silent, but only when this call is the one that
            // first creates it; addNotificationFall registers the same id without clearing the
            // sound, so whichever runs first decides.
            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);
        }

        // Ongoing, so the user cannot swipe it away. The shared group key and sort key "B" place
        // it after addNotification2's "A" and before the extras' "C" and "D"; on API 26 and up the
        // channel's importance applies instead of setPriority.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "channel-01")
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentText(res.getString(R.string.Notif_continue))
                        .setGroup("com.icewatchdog.main_free")
                        .setSortKey("B")
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setShowWhen(false)
                        .setOngoing(true);

        // CONTENT TITLE
        if (notifTitle.startsWith("<html>")) mBuilder.setContentTitle(fromHtml(notifTitle));
        else mBuilder.setContentTitle(notifTitle);

        // When User Clicks The Notification
        Intent intentC = new Intent(context, MainActivity.class);
        // The parent stack declared for MainActivity is placed beneath it, so Back from the opened
        // screen follows that declared hierarchy instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intentC);
        // All three notification methods use request code 0 with this same intent, so they share
        // one PendingIntent, and FLAG_UPDATE_CURRENT refreshes it in place rather than creating
        // another.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        // ACTIONS
        String callSymbol = res.getString(R.string.Notif_call_ice);
        // The action sends pIntentCall (Notif_Key 2) to NotificationReceiver. Its label is the call
        // text followed by the number from Notif1_iceKey, which may be empty.
        if (prefs.getBoolean("EnableNotifActionKey", true))
            mBuilder.addAction(R.drawable.ic_stat_name, callSymbol + phoneStr, pIntentCall);

        // LARGE DETAILS
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // Slots for the six user-editable detail lines NotifLine1Key to NotifLine6Key, added to
        // the expanded view in this order.
        String[] events = new String[6];
        events[0] = prefs.getString("NotifLine1Key", "");
        events[1] = prefs.getString("NotifLine2Key", "");
        events[2] = prefs.getString("NotifLine3Key", "");
        events[3] = prefs.getString("NotifLine4Key", "");
        events[4] = prefs.getString("NotifLine5Key", "");
        events[5] = prefs.getString("NotifLine6Key", "");

        // TITLE
        if (notifTitle.startsWith("<html>")) inboxStyle.setBigContentTitle(fromHtml(notifTitle));
        else inboxStyle.setBigContentTitle(notifTitle);

        // NOTIF LINES
        for (int i = 0; i < events.length; i++) {
            if (!events[i].isEmpty()) {
                if (events[i].startsWith("<html>")) inboxStyle.addLine(fromHtml(events[i]));
                else inboxStyle.addLine(events[i]);

            }
        }

        // The action hint goes in as the last row whenever the call button is shown.
        // EnableNotifActionKey is read here with default true, but checkPrefs stores false for a
        // missing key, so once checkPrefs has run the button stays off until that setting is
        // switched on.
        if (prefs.getBoolean("EnableNotifActionKey", true))
            inboxStyle.addLine(res.getString(R.string.Notif_hint3));

        // Without the extra notifications the main one carries the status summary
        if (!prefs.getBoolean("Notif2_enabledKey", false) && !prefs.getBoolean("Notif3_enabledKey", false)) {
            // The red accent and visible timestamp go on the main notification only when it stands
            // alone; otherwise the group summary below carries both.
            mBuilder.setColor(android.graphics.Color.RED);
            mBuilder.setShowWhen(true);
            inboxStyle.setSummaryText(statusMessage);
        }

        mBuilder.setStyle(inboxStyle);

        // counter counts the notifications posted so far and is also each one's id offset, so the
        // posted ones take consecutive ids: with the main one disabled and both extras enabled,
        // the second goes to NOTIFICATION_NR_MAIN and the third to NOTIFICATION_NR_MAIN + 1.
        int counter = 0;
        // The summary keeps its own fixed id apart from the counted ones, so reposting it replaces
        // the earlier summary.
        int summaryNotifId = 1407;
        int counterThreshhold = 1;

        // GENERATE & UPDATE MAIN NOTIF
        if (prefs.getBoolean("Notif1_enabledKey", true)) {
            // Posting under an id already in use replaces that notification, which is how each
            // call updates the time. addNotification2 also posts under NOTIFICATION_NR_MAIN, so
            // the two methods replace each other's main notification.
            notificationManager.notify(MainActivity.NOTIFICATION_NR_MAIN + counter, mBuilder.build());
            counter++;
        }

        // Grouped notifications are bundled from API 24; below it only the main notification is
        // posted and no summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            fromHtml(prefs.getString("Notif2_textKey", ""));

            // SECOND NOTIF
            if (prefs.getBoolean("Notif2_enabledKey", true)) {

                NotificationCompat.Builder notif2 =
                        new NotificationCompat.Builder(context, "channel-01")
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .setSmallIcon(R.drawable.ic_stat_name)
                                .setContentText(res.getString(R.string.Notif_continue))
                                .setContentIntent(pendingIntent)
                                .setGroup("com.icewatchdog.main_free")
                                .setSortKey("C")
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setShowWhen(false)
                                .setOngoing(true);

                String notifTitle2 = prefs.getString("Notif2_titleKey", "");
                // The title is read once for the "<html>" test and again for display; both reads
                // return the same stored value.
                if (notifTitle2.startsWith("<html>")) {
                    notif2.setContentTitle(fromHtml(prefs.getString("Notif2_titleKey", "")));
                } else {
                    notif2.setContentTitle(prefs.getString("Notif2_titleKey", ""));
                }
                // LARGE DETAILS
                String bigText = prefs.getString("Notif2_textKey", "");

                // TEXT
                if (bigText.startsWith("<html>"))
                    notif2.setStyle(new NotificationCompat.BigTextStyle().bigText(fromHtml(prefs.getString("Notif2_textKey", ""))));
                else
                    notif2.setStyle(new NotificationCompat.BigTextStyle().bigText(prefs.getString("Notif2_textKey", "")));

                // Takes the next free offset: NOTIFICATION_NR_MAIN + 1 when the main one was
                // posted, or NOTIFICATION_NR_MAIN when it was not.
                notificationManager.notify(MainActivity.NOTIFICATION_NR_MAIN + counter, notif2.build());
                counter++;

            }

            // THIRD NOTIF
            if (prefs.getBoolean("Notif3_enabledKey", true)) {
                // Same layout as the second notification with sort key "D", so it stays last in
                // the group; its title and text come from Notif3_titleKey and Notif3_textKey with
                // the same "<html>" test.
                NotificationCompat.Builder notif3 =
                        new NotificationCompat.Builder(context, "channel-01")
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .setSmallIcon(R.drawable.ic_stat_name)
                                .setContentText(res.getString(R.string.Notif_continue))
                                .setContentIntent(pendingIntent)
                                .setGroup("com.icewatchdog.main_free")
                                .setSortKey("D")
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setShowWhen(false)
                                .setOngoing(true);
                String notifTitle3 = prefs.getString("Notif3_titleKey", "");
                if (notifTitle3.startsWith("<html>")) {
                    notif3.setContentTitle(fromHtml(prefs.getString("Notif3_titleKey", "")));
                } else {
                    notif3.setContentTitle(prefs.getString("Notif3_titleKey", ""));
                }
                // LARGE DETAILS
                String bigText2 = prefs.getString("Notif3_textKey", "");

                // TEXT
                if (bigText2.startsWith("<html>"))
                    notif3.setStyle(new NotificationCompat.BigTextStyle().bigText(fromHtml(prefs.getString("Notif3_textKey", ""))));
                else
                    notif3.setStyle(new NotificationCompat.BigTextStyle().bigText(prefs.getString("Notif3_textKey", "")));
                // Its offset is the number of notifications posted before it, from 0 to 2.
                notificationManager.notify(MainActivity.NOTIFICATION_NR_MAIN + counter, notif3.build());
                counter++;
            }

            // GROUP SUMMARY when more than one notification is shown
            if (counter > counterThreshhold) {
                Notification summaryNotification2 =
                        new NotificationCompat.Builder(context, "channel-01")
                                .setVisibility(Notification.VISIBILITY_PUBLIC)
                                .setSmallIcon(R.drawable.ic_stat_name)
                                .setContentTitle("SUMMARY TITLE")
                                .setContentText("SUMMARY TEXT")
                                .setContentIntent(pendingIntent)

                                .setStyle(new NotificationCompat.InboxStyle().setSummaryText(statusMessage))
                                .setGroup("com.icewatchdog.main_free")
                                .setContentIntent(pendingIntent)
                                .setColor(android.graphics.Color.RED)
                                .setPriority(Notification.PRIORITY_DEFAULT)
                                .setShowWhen(true)
                                .setOngoing(true)
                                .setGroupSummary(true)
                                .build();
                // Posted after its children; setGroupSummary lets the system bundle the children
                // under it, and the summary text it carries is statusMessage.
                notificationManager.notify(summaryNotifId, summaryNotification2);
            }
        }
    } // end addNotification

    /**
     * Returns a Spanned from a HTML formated string.
     *
     * @param html the HTML formated string
     * @return a Spanned
     */
    public static Spanned fromHtml(String html) {
        Spanned result;

        // API 24 deprecated the one-argument form; FROM_HTML_MODE_LEGACY keeps its block spacing,
        // so text renders the same on both sides of the version check. The leading "<html>" tag
        // the callers pass is consumed as markup and never shown as text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    } // end fromHtml

    /**
     * Posts only the main notification, with a caller-given status text instead of a time and with
     * RESET and call buttons. Unlike addNotification it is not ongoing, so the user can dismiss
     * it.
     */
    protected static void addNotification2(Context context, String DogStatusMessage) { // Main notification showing the given status text
        String phoneMessage;
        String timeMessage;

        SharedPreferences prefs = context.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        Resources res = context.getResources();

        String DogNameMessage = res.getString(R.string.Notif_title) + " " + prefs.getString("dogNameKey", "");
        int calcIntMinutes = 0;
        int calcIntHours = 0;
        String timeStringMessage;

        if (prefs.getInt("RestTimeSecKey", 0) > 0) {
            timeMessage = "";
            calcIntHours = (prefs.getInt("RestTimeSecKey", 0) / 3600);
            calcIntMinutes = (prefs.getInt("RestTimeSecKey", 0) - calcIntHours * 3600) / 60;
        } else {
            timeMessage = "-";
            calcIntHours = (prefs.getInt("RestTimeSecKey", 0) * -1 / 3600);
            calcIntMinutes = (prefs.getInt("RestTimeSecKey", 0) * -1 - calcIntHours * 3600) / 60;
        }
        timeStringMessage = String.valueOf(calcIntHours);

        String minuteStringMessage = String.valueOf(calcIntMinutes);
        String stepMessage = "";

        if (prefs.getBoolean("SensorStepUse_Key", true)) {
            stepMessage = String.valueOf(prefs.getInt("StepCountKey", 0));
        }

        // As in addNotification, the stored Notif1_iceKey value is appended to the call button
        // label.
        phoneMessage = prefs.getString("Notif1_iceKey", "");
        // This title goes into setContentTitle as a plain String with no "<html>" test, so any
        // markup in it is shown as typed text.
        String notifTitle = prefs.getString("Notif1_titleKey", "");

        // Notification action
        Intent intentReset = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        intentReset.putExtra("Notif_Key", MainActivity.NOTIF_RECEIVER_RESET);
        // Request code 1 is the reset action's own; the call action below has its own intent and
        // the call action's code 2, as in addNotification.
        PendingIntent pIntentReset = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intentReset, PendingIntent.FLAG_UPDATE_CURRENT);
        // Same component, request code 2 and extra as addNotification's call intent, so both
        // methods resolve to one PendingIntent.
        Intent intentCall = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        intentCall.putExtra("Notif_Key", MainActivity.NOTIF_RECEIVER_CALL_ICE);
        PendingIntent pIntentCall = PendingIntent.getBroadcast(context.getApplicationContext(), 2, intentCall, PendingIntent.FLAG_UPDATE_CURRENT);

        // When User Clicks The Notification
        Intent intentC = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intentC);
        // Not one-shot, so every tap on the notification opens the main screen.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        String channelName = res.getString(R.string.AppLabel);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel-01";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);
        }


        // Sort key "A" puts this ahead of the other group members; with no setOngoing and no
        // setShowWhen(false) it is dismissible and shows its timestamp.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "channel-01")
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setContentTitle(notifTitle)
                        .setColor(android.graphics.Color.RED)
                        .setContentIntent(pendingIntent)
                        .setGroup("com.icewatchdog.main_free")
                        .setSortKey("A")
                        .setContentText(DogStatusMessage)
                        .setPriority(Notification.PRIORITY_DEFAULT);

        // Buttons appear in the order added, RESET first and the call button second; both depend
        // on EnableNotifActionKey, and RESET sends pIntentReset, whose Notif_Key is
        // NOTIF_RECEIVER_RESET.
        if (prefs.getBoolean("EnableNotifActionKey", true))
            mBuilder.addAction(R.drawable.ic_stat_name, "RESET", pIntentReset);

        String callSymbol = res.getString(R.string.Notif_call_ice);
        if (prefs.getBoolean("EnableNotifActionKey", true))
            mBuilder.addAction(R.drawable.ic_stat_name, callSymbol + phoneMessage, pIntentCall);

        // The collapsed view shows DogStatusMessage as raw text, while the expanded view uses it
        // as its title, rendered as markup when it starts with "<html>".
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // events text will be displayed as details
        String[] events = new String[6];
        events[0] = prefs.getString("NotifLine1Key", "");
        events[1] = prefs.getString("NotifLine2Key", "");
        events[2] = prefs.getString("NotifLine3Key", "");
        events[3] = prefs.getString("NotifLine4Key", "");
        events[4] = prefs.getString("NotifLine5Key", "");
        events[5] = prefs.getString("NotifLine6Key", "");

        // Sets a title for the Inbox in expanded layout
        if (DogStatusMessage.startsWith("<html>"))
            inboxStyle.setBigContentTitle(fromHtml(DogStatusMessage));
        else inboxStyle.setBigContentTitle(DogStatusMessage);

        // Moves events into the expanded layout
        for (int i = 0; i < events.length; i++) {
            // Same rule as in addNotification: empty slots are skipped and "<html>" lines are
            // rendered as markup.
            if (!events[i].isEmpty()) {
                if (events[i].startsWith("<html>")) inboxStyle.addLine(fromHtml(events[i]));
                else inboxStyle.addLine(events[i]);

            }
        }

        // The hint row comes last and only together with the buttons.
        if (prefs.getBoolean("EnableNotifActionKey", true))
            inboxStyle.addLine(res.getString(R.string.Notif_hint3));

        // Moves the expanded layout object into the notification object
        mBuilder.setStyle(inboxStyle);

        // Build the notification and notify it using notification manager
        if (prefs.getBoolean("Notif1_enabledKey", true))
            notificationManager.notify(MainActivity.NOTIFICATION_NR_MAIN, mBuilder.build());

    } // end addNotification2


    /**
     * Posts or replaces the single fall notification under NOTIFICATION_NR_FALL. With fallMode
     * true it asks the fall question and carries "EN" and call buttons; with false it shows the
     * other fixed title and no buttons, which is how doShowFallAlert updates it after the user
     * answers. It is ongoing, ungrouped, and keeps the builder's default visibility.
     */
    protected static void addNotificationFall(Context context, boolean fallMode) {

        SharedPreferences sharedPrefsLocal = context.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        // Build basic message
        Resources res = context.getResources();
        String DogNameMessage = res.getString(R.string.Notif_title) + " " + sharedPrefsLocal.getString("dogNameKey", "");
        String fallDetectionText;
        // Both titles are fixed strings rather than resources, and doShowFallAlert's dialog uses
        // the same text as the fallMode title.
        if (fallMode) fallDetectionText = "OLETKO KAATUNUT?";
        else fallDetectionText = "KAATUMINEN EI-KUITTAUS";
        // The number comes from Phone1Key, not from Notif1_iceKey as in the status notifications;
        // checkPrefs starts it at "+".
        String phoneNumber = sharedPrefsLocal.getString("Phone1Key", "");
        String fallRingTo = res.getString(R.string.Notif_lockICE) + " " + phoneNumber;
        String iceCallText = res.getString(R.string.Notif_call_ice);
        // The two texts are joined with no separator, so the end of fallRingTo runs straight into
        // the continue text.
        String generalNotifText = fallRingTo + res.getString(R.string.Notif_continue);
        String channelName = res.getString(R.string.Notification_channel);

        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Same channel id as the status notifications, registered under another name and with the
        // sound left at its default; whichever registration runs first fixes the sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel-01";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // It uses its own icon and sets no group, so it is shown apart from the grouped status
        // notifications.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "channel-01")
                        .setSmallIcon(R.drawable.notif_slipping)
                        .setContentTitle(fallDetectionText)
                        .setContentText(generalNotifText)
                        .setOngoing(true);

        // When User Clicks The Notification
        Intent intentC = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intentC);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        // Add Action "En"
        Intent intentEn = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        intentEn.putExtra("Notif_Key", MainActivity.NOTIF_RECEIVER_NO_FALLING);
        // A fresh request code on each call gives fresh PendingIntents, so a button from an
        // earlier fall notification keeps its own. The cast keeps only the low 32 bits of the
        // millisecond time, so the code may be negative, which the platform accepts.
        int requestCode = (int) System.currentTimeMillis();
        PendingIntent pIntentEn = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, intentEn, PendingIntent.FLAG_UPDATE_CURRENT);

        // Buttons are added only in fallMode, so the notification reposted with false offers none.
        if (fallMode) mBuilder.addAction(R.drawable.ic_stat_name, "EN", pIntentEn);

        // Add action Call Ice (own request code so it does not replace the "En" action's extras)
        Intent intentCall = new Intent(context.getApplicationContext(), NotificationReceiver.class);
        intentCall.putExtra("Notif_Key", MainActivity.NOTIF_RECEIVER_CALL_ICE);
        PendingIntent pIntentCall = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode + 1, intentCall, PendingIntent.FLAG_UPDATE_CURRENT);

        if (fallMode) mBuilder.addAction(R.drawable.ic_stat_name, iceCallText, pIntentCall);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // events text will be displayed as details
        String[] events = new String[6];
        // Slot 0 holds the combined call text and slots 1 to 5 take NotifLine1Key to
        // NotifLine5Key, so NotifLine6Key never appears here.
        events[0] = generalNotifText;
        events[1] = sharedPrefsLocal.getString("NotifLine1Key", "");
        events[2] = sharedPrefsLocal.getString("NotifLine2Key", "");
        events[3] = sharedPrefsLocal.getString("NotifLine3Key", "");
        events[4] = sharedPrefsLocal.getString("NotifLine4Key", "");
        events[5] = sharedPrefsLocal.getString("NotifLine5Key", "");

        // Sets a title for the Inbox in expanded layout
        inboxStyle.setBigContentTitle(fallDetectionText);

        // Moves events into the expanded layout
        for (int i = 0; i < events.length; i++) {
            // Only empty lines are filtered; there is no "<html>" test, so a marked-up line shows
            // its tags.
            if (!events[i].isEmpty()) inboxStyle.addLine(events[i]);
        }

        // Moves the expanded layout object into the notification object
        mBuilder.setStyle(inboxStyle);

        // Build the notification and notify it using notification manager
        notificationManager.notify(MainActivity.NOTIFICATION_NR_FALL, mBuilder.build());
    }


    /**
     * Writes a default for each preference key not yet stored and leaves stored values unchanged,
     * so it can run on every start; all puts go through one editor and are applied together at the
     * end. Readers elsewhere pass their own defaults, which differ from these for some keys, so
     * what they see before this first runs can differ from what they see after.
     */
    protected static void checkPrefs(Context context) {

        //
        // Initialize every preference that does not exist yet with its default value
        //

        SharedPreferences sharedPrefsLocal = context.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        // Changes made through this editor stay invisible to sharedPrefsLocal's getters until
        // apply runs at the end.
        SharedPreferences.Editor editorLocal = sharedPrefsLocal.edit();

        Resources res = context.getResources();

        // Testing contains rather than the value means a stored false, zero or empty string is
        // kept as the user's choice; only removing a key brings its default back.
        if (!sharedPrefsLocal.contains("onOffKey")) editorLocal.putBoolean("onOffKey", false);
        if (!sharedPrefsLocal.contains("alarmRecFirsStartKey")) editorLocal.putBoolean("alarmRecFirsStartKey", false);
        if (!sharedPrefsLocal.contains("alarmRecFirsStart2Key")) editorLocal.putBoolean("alarmRecFirsStart2Key", false);
        if (!sharedPrefsLocal.contains("alarmRecPrevTimeKey")) editorLocal.putLong("alarmRecPrevTimeKey", 0L);
        if (!sharedPrefsLocal.contains("alarmRecLifeCounterKey")) editorLocal.putLong("alarmRecLifeCounterKey", 0L);
        if (!sharedPrefsLocal.contains("alarmLongestTimeDiffKey")) editorLocal.putLong("alarmLongestTimeDiffKey", 0L);
        if (!sharedPrefsLocal.contains("stepCountFirsStartKey")) editorLocal.putBoolean("stepCountFirsStartKey", false);
        if (!sharedPrefsLocal.contains("TermsAgreedKey")) editorLocal.putBoolean("TermsAgreedKey", false);

        if (!sharedPrefsLocal.contains("EnableSend_SMS_Key")) editorLocal.putBoolean("EnableSend_SMS_Key", true);
        if (!sharedPrefsLocal.contains("EnableCallPhone_Key")) editorLocal.putBoolean("EnableCallPhone_Key", false);
        if (!sharedPrefsLocal.contains("EnableSendLocKey")) editorLocal.putBoolean("EnableSendLocKey", false);
        if (!sharedPrefsLocal.contains("EnableNotifKey")) editorLocal.putBoolean("EnableNotifKey", false);
        if (!sharedPrefsLocal.contains("EnableNotifActionKey")) editorLocal.putBoolean("EnableNotifActionKey", false);
        if (!sharedPrefsLocal.contains("EnableBatLowSMSKey")) editorLocal.putBoolean("EnableBatLowSMSKey", false);
        if (!sharedPrefsLocal.contains("BatLowAlarmKey")) editorLocal.putBoolean("BatLowAlarmKey", false);
        if (!sharedPrefsLocal.contains("BatLowLimitKey")) editorLocal.putInt("BatLowLimitKey", 5);
        if (!sharedPrefsLocal.contains("BatLowAlarmCounterKey")) editorLocal.putInt("BatLowAlarmCounterKey", 0);

        if (!sharedPrefsLocal.contains("EnableSportModeKey")) editorLocal.putBoolean("EnableSportModeKey", false);
        if (!sharedPrefsLocal.contains("EnableUseDrawOverKey")) editorLocal.putBoolean("EnableUseDrawOverKey", false);

        if (!sharedPrefsLocal.contains("dogNameKey")) editorLocal.putString("dogNameKey", "Rex");
        if (!sharedPrefsLocal.contains("phoneKey")) editorLocal.putString("phoneKey", "0");
        if (!sharedPrefsLocal.contains("messageKey")) editorLocal.putString("messageKey", res.getString(R.string.SMS_message_text));
        if (!sharedPrefsLocal.contains("messageBatKey")) editorLocal.putString("messageBatKey", res.getString(R.string.SMS_messageBat_text));
        if (!sharedPrefsLocal.contains("ownMessage1Key")) editorLocal.putString("ownMessage1Key", res.getString(R.string.SMS_messageOwn_text));
        if (!sharedPrefsLocal.contains("ownMessage2Key")) editorLocal.putString("ownMessage2Key", res.getString(R.string.SMS_messageOwn_text));
        if (!sharedPrefsLocal.contains("freeMessageKey")) editorLocal.putString("freeMessageKey", "");
        // checkIfPhoneMotion copies setTimeKey into RestTimeSecKey, so it is in seconds like that
        // key; 45240 seconds shows as 12:34 through secondsToStringTime.
        if (!sharedPrefsLocal.contains("setTimeKey")) editorLocal.putInt("setTimeKey", 45240);
        // Both pause times use the "HH:mm" form checkPause parses, and this default window crosses
        // midnight.
        if (!sharedPrefsLocal.contains("startPauseTimeKey")) editorLocal.putString("startPauseTimeKey", "22:22");
        if (!sharedPrefsLocal.contains("endPauseTimeKey")) editorLocal.putString("endPauseTimeKey", "08:08");

        if (!sharedPrefsLocal.contains("Status_1Key")) editorLocal.putString("Status_1Key", "");
        if (!sharedPrefsLocal.contains("Status_2Key")) editorLocal.putString("Status_2Key", "");
        if (!sharedPrefsLocal.contains("Status_3Key")) editorLocal.putString("Status_3Key", "");
        if (!sharedPrefsLocal.contains("Status_4Key")) editorLocal.putString("Status_4Key", "");
        if (!sharedPrefsLocal.contains("Status_5Key")) editorLocal.putString("Status_5Key", "");

        if (!sharedPrefsLocal.contains("DayOfMonthKey")) editorLocal.putInt("DayOfMonthKey", 1);
        if (!sharedPrefsLocal.contains("MontfOfYearKey")) editorLocal.putInt("MontfOfYearKey", 1);
        if (!sharedPrefsLocal.contains("LastActionKey")) editorLocal.putString("LastActionKey", "");
        if (!sharedPrefsLocal.contains("LastActionModeKey")) editorLocal.putString("LastActionModeKey", "");
        if (!sharedPrefsLocal.contains("LocLatiKey")) editorLocal.putLong("LocLatiKey", 0L);
        if (!sharedPrefsLocal.contains("LocLongKey")) editorLocal.putLong("LocLongKey", 0L);
        if (!sharedPrefsLocal.contains("LocAccKey")) editorLocal.putFloat("LocAccKey", 0.0F);
        if (!sharedPrefsLocal.contains("LocTimeKey")) editorLocal.putLong("LocTimeKey", 0L);
        if (!sharedPrefsLocal.contains("LocGPSstatusKey")) editorLocal.putInt("LocGPSstatusKey", 0);
        if (!sharedPrefsLocal.contains("LocProviderKey")) editorLocal.putString("LocProviderKey", "");
        if (!sharedPrefsLocal.contains("LocLimCounterKey")) editorLocal.putInt("LocLimCounterKey", 0);

        if (!sharedPrefsLocal.contains("LocLati2Key")) editorLocal.putLong("LocLati2Key", 0L);
        if (!sharedPrefsLocal.contains("LocLong2Key")) editorLocal.putLong("LocLong2Key", 0L);
        if (!sharedPrefsLocal.contains("LocAcc2Key")) editorLocal.putFloat("LocAcc2Key", 0.0F);
        if (!sharedPrefsLocal.contains("LocTime2Key")) editorLocal.putLong("LocTime2Key", 0L);
        if (!sharedPrefsLocal.contains("LocGPSstatus2Key")) editorLocal.putInt("LocGPSstatus2Key", 0);
        if (!sharedPrefsLocal.contains("LocProvider2Key")) editorLocal.putString("LocProvider2Key", "");

        if (!sharedPrefsLocal.contains("Pos_xKey")) editorLocal.putFloat("Pos_xKey", 0.0F);
        if (!sharedPrefsLocal.contains("Pos_yKey")) editorLocal.putFloat("Pos_yKey", 0.0F);
        if (!sharedPrefsLocal.contains("Pos_zKey")) editorLocal.putFloat("Pos_zKey", 0.0F);
        if (!sharedPrefsLocal.contains("Pos2_xKey")) editorLocal.putFloat("Pos2_xKey", 0.0F);
        if (!sharedPrefsLocal.contains("Pos2_yKey")) editorLocal.putFloat("Pos2_yKey", 0.0F);
        if (!sharedPrefsLocal.contains("Pos2_zKey")) editorLocal.putFloat("Pos2_zKey", 0.0F);
        // 43200 seconds is 12:00. checkIfPhoneMotion only ever lowers MinRestTimeSecKey, so
        // starting it equal to RestTimeSecKey lets the first smaller rest time be recorded.
        if (!sharedPrefsLocal.contains("MinRestTimeSecKey")) editorLocal.putInt("MinRestTimeSecKey", 43200);
        if (!sharedPrefsLocal.contains("RestTimeSecKey")) editorLocal.putInt("RestTimeSecKey", 43200);
        if (!sharedPrefsLocal.contains("AlarmCounterKey")) editorLocal.putInt("AlarmCounterKey", 0);
        if (!sharedPrefsLocal.contains("StepCountKey")) editorLocal.putInt("StepCountKey", 0);
        if (!sharedPrefsLocal.contains("StepDistCountKey")) editorLocal.putInt("StepDistCountKey", 0);
        if (!sharedPrefsLocal.contains("StepCountStartKey")) editorLocal.putInt("StepCountStartKey", 0);
        if (!sharedPrefsLocal.contains("SensorAccAvail_Key")) editorLocal.putBoolean("SensorAccAvail_Key", false);
        if (!sharedPrefsLocal.contains("SensorGyroAvail_Key")) editorLocal.putBoolean("SensorGyroAvail_Key", false);
        if (!sharedPrefsLocal.contains("SensorStepAvail_Key")) editorLocal.putBoolean("SensorStepAvail_Key", false);
        if (!sharedPrefsLocal.contains("SensorGpsAvail_Key")) editorLocal.putBoolean("SensorGpsAvail_Key", false);
        if (!sharedPrefsLocal.contains("SensorAccUse_Key")) editorLocal.putBoolean("SensorAccUse_Key", false);
        if (!sharedPrefsLocal.contains("SensorGyroUse_Key")) editorLocal.putBoolean("SensorGyroUse_Key", false);
        // checkSensors rewrites every Avail flag and the accelerometer, gyro and step Use flags on
        // each call, so these defaults hold only until it runs; SensorGpsUse_Key is the use flag
        // it leaves alone.
        if (!sharedPrefsLocal.contains("SensorStepUse_Key")) editorLocal.putBoolean("SensorStepUse_Key", false);
        if (!sharedPrefsLocal.contains("SensorGpsUse_Key")) editorLocal.putBoolean("SensorGpsUse_Key", false);
        if (!sharedPrefsLocal.contains("SensorStepReg_Key")) editorLocal.putBoolean("SensorStepReg_Key", false);
        if (!sharedPrefsLocal.contains("SensorSensitivity_Key")) editorLocal.putFloat("SensorSensitivity_Key", 1.0F);

        if (!sharedPrefsLocal.contains("Spare1StringKey")) editorLocal.putString("Spare1StringKey", "");
        if (!sharedPrefsLocal.contains("Spare2StringKey")) editorLocal.putString("Spare2StringKey", "");
        if (!sharedPrefsLocal.contains("Spare1IntegerKey")) editorLocal.putInt("Spare1IntegerKey", 0);
        if (!sharedPrefsLocal.contains("Spare2IntegerKey")) editorLocal.putInt("Spare2IntegerKey", 0);
        if (!sharedPrefsLocal.contains("Spare1BooleanKey")) editorLocal.putBoolean("Spare1BooleanKey", false);
        if (!sharedPrefsLocal.contains("Spare2BooleanKey")) editorLocal.putBoolean("Spare2BooleanKey", false);
        if (!sharedPrefsLocal.contains("SportModeKey")) editorLocal.putBoolean("SportModeKey", false);
        if (!sharedPrefsLocal.contains("SportModeDisSensorsKey")) editorLocal.putBoolean("SportModeDisSensorsKey", false);
        if (!sharedPrefsLocal.contains("SportModeStopKey")) editorLocal.putBoolean("SportModeStopKey", false);
        // Copied into RestTimeSecKey by checkIfPhoneMotion in sport mode; 1800 seconds shows as
        // 0:30.
        if (!sharedPrefsLocal.contains("SportModeSetTimeKey")) editorLocal.putInt("SportModeSetTimeKey", 1800);
        if (!sharedPrefsLocal.contains("SportModeDistanceKey")) editorLocal.putInt("SportModeDistanceKey", 0);
        if (!sharedPrefsLocal.contains("SportModeStepsKey")) editorLocal.putInt("SportModeStepsKey", 0);
        if (!sharedPrefsLocal.contains("SportModeTimeKey")) editorLocal.putInt("SportModeTimeKey", 0);
        if (!sharedPrefsLocal.contains("SportModeDateKey")) editorLocal.putString("SportModeDateKey", "");
        if (!sharedPrefsLocal.contains("SportLocLatiKey")) editorLocal.putLong("SportLocLatiKey", 0L);
        if (!sharedPrefsLocal.contains("SportLocLongKey")) editorLocal.putLong("SportLocLongKey", 0L);
        if (!sharedPrefsLocal.contains("SportLocKey")) editorLocal.putBoolean("SportLocKey", false);
        if (!sharedPrefsLocal.contains("HomeLocLatiKey")) editorLocal.putLong("HomeLocLatiKey", 0L);
        if (!sharedPrefsLocal.contains("HomeLocLongKey")) editorLocal.putLong("HomeLocLongKey", 0L);
        if (!sharedPrefsLocal.contains("HomeLocKey")) editorLocal.putBoolean("HomeLocKey", false);
        if (!sharedPrefsLocal.contains("HomeLocNaviKey")) editorLocal.putBoolean("HomeLocNaviKey", false);

        if (!sharedPrefsLocal.contains("NotifLine1Key")) editorLocal.putString("NotifLine1Key", res.getString(R.string.Notif_hint1));
        if (!sharedPrefsLocal.contains("NotifLine2Key")) editorLocal.putString("NotifLine2Key", res.getString(R.string.Notif_hint2));
        if (!sharedPrefsLocal.contains("NotifLine3Key")) editorLocal.putString("NotifLine3Key", "");
        if (!sharedPrefsLocal.contains("NotifLine4Key")) editorLocal.putString("NotifLine4Key", "");
        if (!sharedPrefsLocal.contains("NotifLine5Key")) editorLocal.putString("NotifLine5Key", "");
        if (!sharedPrefsLocal.contains("AirPlaneModeKey")) editorLocal.putBoolean("AirPlaneModeKey", false);

        if (!sharedPrefsLocal.contains("DoNotDisturbModeKey")) editorLocal.putBoolean("DoNotDisturbModeKey", false);
        if (!sharedPrefsLocal.contains("SilentModeKey")) editorLocal.putBoolean("SilentModeKey", false);
        if (!sharedPrefsLocal.contains("EnableDogBarkKey")) editorLocal.putBoolean("EnableDogBarkKey", false);
        if (!sharedPrefsLocal.contains("PictureSelectedKey")) editorLocal.putBoolean("PictureSelectedKey", false);

        if (!sharedPrefsLocal.contains("Name1Key")) editorLocal.putString("Name1Key", "");
        // Phone1Key is the number addNotificationFall shows after its call text.
        if (!sharedPrefsLocal.contains("Phone1Key")) editorLocal.putString("Phone1Key", "+");
        if (!sharedPrefsLocal.contains("Ena1SMSKey")) editorLocal.putBoolean("Ena1SMSKey", true);
        if (!sharedPrefsLocal.contains("Ena1CallKey")) editorLocal.putBoolean("Ena1CallKey", true);
        if (!sharedPrefsLocal.contains("Ena1LocKey")) editorLocal.putBoolean("Ena1LocKey", true);
        if (!sharedPrefsLocal.contains("Ena1BatKey")) editorLocal.putBoolean("Ena1BatKey", true);
        if (!sharedPrefsLocal.contains("Ena1SpareKey")) editorLocal.putBoolean("Ena1SpareKey", false);
        if (!sharedPrefsLocal.contains("Alarm1DelayKey")) editorLocal.putInt("Alarm1DelayKey", 0);
        if (!sharedPrefsLocal.contains("Alarm1CounterKey")) editorLocal.putInt("Alarm1CounterKey", 0);
        if (!sharedPrefsLocal.contains("Name2Key")) editorLocal.putString("Name2Key", "");
        if (!sharedPrefsLocal.contains("Phone2Key")) editorLocal.putString("Phone2Key", "+");
        if (!sharedPrefsLocal.contains("Ena2SMSKey")) editorLocal.putBoolean("Ena2SMSKey", false);
        if (!sharedPrefsLocal.contains("Ena2CallKey")) editorLocal.putBoolean("Ena2CallKey", false);
        if (!sharedPrefsLocal.contains("Ena2LocKey")) editorLocal.putBoolean("Ena2LocKey", false);
        if (!sharedPrefsLocal.contains("Ena2BatKey")) editorLocal.putBoolean("Ena2BatKey", false);
        if (!sharedPrefsLocal.contains("Ena2SpareKey")) editorLocal.putBoolean("Ena2SpareKey", false);
        if (!sharedPrefsLocal.contains("Alarm2DelayKey")) editorLocal.putInt("Alarm2DelayKey", 0);
        if (!sharedPrefsLocal.contains("Alarm2CounterKey")) editorLocal.putInt("Alarm2CounterKey", 0);
        if (!sharedPrefsLocal.contains("Name3Key")) editorLocal.putString("Name3Key", "");
        if (!sharedPrefsLocal.contains("Phone3Key")) editorLocal.putString("Phone3Key", "+");
        if (!sharedPrefsLocal.contains("Ena3SMSKey")) editorLocal.putBoolean("Ena3SMSKey", false);
        if (!sharedPrefsLocal.contains("Ena3CallKey")) editorLocal.putBoolean("Ena3CallKey", false);
        if (!sharedPrefsLocal.contains("Ena3LocKey")) editorLocal.putBoolean("Ena3LocKey", false);
        if (!sharedPrefsLocal.contains("Ena3BatKey")) editorLocal.putBoolean("Ena3BatKey", false);
        if (!sharedPrefsLocal.contains("Ena3SpareKey")) editorLocal.putBoolean("Ena3SpareKey", false);
        if (!sharedPrefsLocal.contains("Alarm3DelayKey")) editorLocal.putInt("Alarm3DelayKey", 0);
        if (!sharedPrefsLocal.contains("Alarm3CounterKey")) editorLocal.putInt("Alarm3CounterKey", 0);
        if (!sharedPrefsLocal.contains("PasswordKey")) editorLocal.putLong("PasswordKey", 0L);
        if (!sharedPrefsLocal.contains("PasswordLockedKey")) editorLocal.putBoolean("PasswordLockedKey", false);
        if (!sharedPrefsLocal.contains("AlarmRecToggleBitKey")) editorLocal.putBoolean("AlarmRecToggleBitKey", false);
        if (!sharedPrefsLocal.contains("AlarmRecStatusKey")) editorLocal.putString("AlarmRecStatusKey", "");

        if (!sharedPrefsLocal.contains("BackgroundServiceDoneKey")) editorLocal.putBoolean("BackgroundServiceDoneKey", false);
        if (!sharedPrefsLocal.contains("FallDetectionOnKey")) editorLocal.putBoolean("FallDetectionOnKey", false);
        if (!sharedPrefsLocal.contains("FallDetectioStatusKey")) editorLocal.putInt("FallDetectioStatusKey", 0);
        if (!sharedPrefsLocal.contains("FallDetectionDataBeforeKey")) editorLocal.putString("FallDetectionDataBeforeKey", "");
        if (!sharedPrefsLocal.contains("FallDetectionDataAfterKey")) editorLocal.putString("FallDetectionDataAfterKey", "");
        if (!sharedPrefsLocal.contains("FallDetectionResultKey")) editorLocal.putString("FallDetectionResultKey", "");
        if (!sharedPrefsLocal.contains("FallDetectionDelayBeforeKey")) editorLocal.putInt("FallDetectionDelayBeforeKey", 400);
        if (!sharedPrefsLocal.contains("FallDetectionDelayAfterKey")) editorLocal.putInt("FallDetectionDelayAfterKey", 100);
        if (!sharedPrefsLocal.contains("FallDetectionTriggerLimitKey")) editorLocal.putInt("FallDetectionTriggerLimitKey", 45);
        if (!sharedPrefsLocal.contains("FallDetectionTriggerValueKey")) editorLocal.putInt("FallDetectionTriggerValueKey", 0);
        if (!sharedPrefsLocal.contains("FallDetectionAnalyse1LimitKey")) editorLocal.putInt("FallDetectionAnalyse1LimitKey", 25);
        if (!sharedPrefsLocal.contains("FallDetectionAnalyse2LimitKey")) editorLocal.putInt("FallDetectionAnalyse2LimitKey", 9);
        if (!sharedPrefsLocal.contains("FallDetectionAnalyse3LimitKey")) editorLocal.putInt("FallDetectionAnalyse3LimitKey", 999);
        if (!sharedPrefsLocal.contains("FallDetectionTimeoutCounterKey")) editorLocal.putInt("FallDetectionTimeoutCounterKey", 0);
        if (!sharedPrefsLocal.contains("FallDetectionTriggerCounterKey")) editorLocal.putInt("FallDetectionTriggerCounterKey", 0);
        if (!sharedPrefsLocal.contains("FallDetectionAnalyseYesCounterKey")) editorLocal.putInt("FallDetectionAnalyseYesCounterKey", 0);
        if (!sharedPrefsLocal.contains("FallDetectionAnalyseNoCounterKey")) editorLocal.putInt("FallDetectionAnalyseNoCounterKey", 0);
        if (!sharedPrefsLocal.contains("FallDetectionUserNoCounterKey")) editorLocal.putInt("FallDetectionUserNoCounterKey", 0);
        if (!sharedPrefsLocal.contains("FallDetectionAnalyseStatusKey")) editorLocal.putString("FallDetectionAnalyseStatusKey", "");
        if (!sharedPrefsLocal.contains("FallDetectionAccMaxRangeKey")) editorLocal.putFloat("FallDetectionAccMaxRangeKey", 0.0F);
        if (!sharedPrefsLocal.contains("FallDetectionEnableAlarm1Key")) editorLocal.putBoolean("FallDetectionEnableAlarm1Key", false);
        if (!sharedPrefsLocal.contains("FallDetectionEnableAlarm2Key")) editorLocal.putBoolean("FallDetectionEnableAlarm2Key", false);
        if (!sharedPrefsLocal.contains("FallDetectionEnableAlarm3Key")) editorLocal.putBoolean("FallDetectionEnableAlarm3Key", false);
        if (!sharedPrefsLocal.contains("FallDetectionAlarm1Key")) editorLocal.putBoolean("FallDetectionAlarm1Key", false);
        if (!sharedPrefsLocal.contains("FallDetectionAlarm2Key")) editorLocal.putBoolean("FallDetectionAlarm2Key", false);
        if (!sharedPrefsLocal.contains("FallDetectionAlarm3Key")) editorLocal.putBoolean("FallDetectionAlarm3Key", false);

        if (!sharedPrefsLocal.contains("Place_MonitoringOnKey")) editorLocal.putBoolean("Place_MonitoringOnKey", false);
        if (!sharedPrefsLocal.contains("Place_MaxTimeSetKey")) editorLocal.putInt("Place_MaxTimeSetKey", 480);
        if (!sharedPrefsLocal.contains("Place_AwayTimeActKey")) editorLocal.putInt("Place_AwayTimeActKey", 0);
        if (!sharedPrefsLocal.contains("Place_AwayKey")) editorLocal.putBoolean("Place_AwayKey", false);
        if (!sharedPrefsLocal.contains("Place_EnableAlarm1Key")) editorLocal.putBoolean("Place_EnableAlarm1Key", false);
        if (!sharedPrefsLocal.contains("Place_EnableAlarm2Key")) editorLocal.putBoolean("Place_EnableAlarm2Key", false);
        if (!sharedPrefsLocal.contains("Place_EnableAlarm3Key")) editorLocal.putBoolean("Place_EnableAlarm3Key", false);
        if (!sharedPrefsLocal.contains("Place_Alarm1Key")) editorLocal.putBoolean("Place_Alarm1Key", false);
        if (!sharedPrefsLocal.contains("Place_Alarm2Key")) editorLocal.putBoolean("Place_Alarm2Key", false);
        if (!sharedPrefsLocal.contains("Place_Alarm3Key")) editorLocal.putBoolean("Place_Alarm3Key", false);

        if (!sharedPrefsLocal.contains("Place1NameKey")) editorLocal.putString("Place1NameKey", "");
        if (!sharedPrefsLocal.contains("Place1LocLatiKey")) editorLocal.putLong("Place1LocLatiKey", 0L);
        if (!sharedPrefsLocal.contains("Place1LocLongKey")) editorLocal.putLong("Place1LocLongKey", 0L);
        if (!sharedPrefsLocal.contains("Place1RadiusKey")) editorLocal.putFloat("Place1RadiusKey", 500.0F);
        if (!sharedPrefsLocal.contains("Place1DistKey")) editorLocal.putFloat("Place1DistKey", 0.0F);
        if (!sharedPrefsLocal.contains("Place1LocKey")) editorLocal.putBoolean("Place1LocKey", false);
        if (!sharedPrefsLocal.contains("Place1StatusKey")) editorLocal.putString("Place1StatusKey", "");

        if (!sharedPrefsLocal.contains("Place2NameKey")) editorLocal.putString("Place2NameKey", "");
        if (!sharedPrefsLocal.contains("Place2LocLatiKey")) editorLocal.putLong("Place2LocLatiKey", 0L);
        if (!sharedPrefsLocal.contains("Place2LocLongKey")) editorLocal.putLong("Place2LocLongKey", 0L);
        if (!sharedPrefsLocal.contains("Place2RadiusKey")) editorLocal.putFloat("Place2RadiusKey", 500.0F);
        if (!sharedPrefsLocal.contains("Place2DistKey")) editorLocal.putFloat("Place2DistKey", 0.0F);
        if (!sharedPrefsLocal.contains("Place2LocKey")) editorLocal.putBoolean("Place2LocKey", false);
        if (!sharedPrefsLocal.contains("Place2StatusKey")) editorLocal.putString("Place2StatusKey", "");

        if (!sharedPrefsLocal.contains("Place3NameKey")) editorLocal.putString("Place3NameKey", "");
        if (!sharedPrefsLocal.contains("Place3LocLatiKey")) editorLocal.putLong("Place3LocLatiKey", 0L);
        if (!sharedPrefsLocal.contains("Place3LocLongKey")) editorLocal.putLong("Place3LocLongKey", 0L);
        if (!sharedPrefsLocal.contains("Place3RadiusKey")) editorLocal.putFloat("Place3RadiusKey", 500.0F);
        if (!sharedPrefsLocal.contains("Place3DistKey")) editorLocal.putFloat("Place3DistKey", 0.0F);
        if (!sharedPrefsLocal.contains("Place3LocKey")) editorLocal.putBoolean("Place3LocKey", false);
        if (!sharedPrefsLocal.contains("Place3StatusKey")) editorLocal.putString("Place3StatusKey", "");

        if (!sharedPrefsLocal.contains("RemoteSmsOnKey")) editorLocal.putBoolean("RemoteSmsOnKey", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enableReq1Key")) editorLocal.putBoolean("RemoteSms_enableReq1Key", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enableReq2Key")) editorLocal.putBoolean("RemoteSms_enableReq2Key", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enableReq3Key")) editorLocal.putBoolean("RemoteSms_enableReq3Key", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enableReqAllKey")) editorLocal.putBoolean("RemoteSms_enableReqAllKey", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enableReqPauseKey")) editorLocal.putBoolean("RemoteSms_enableReqPauseKey", false);
        if (!sharedPrefsLocal.contains("RemoteSms_req_wait_userKey")) editorLocal.putBoolean("RemoteSms_req_wait_userKey", true);
        if (!sharedPrefsLocal.contains("RemoteSms_req_wait_user_timeKey")) editorLocal.putInt("RemoteSms_req_wait_user_timeKey", 5);
        if (!sharedPrefsLocal.contains("RemoteSms_req_wait_user_timerKey")) editorLocal.putInt("RemoteSms_req_wait_user_timerKey", -1);
        if (!sharedPrefsLocal.contains("RemoteSms_req_SMS_codeKey")) editorLocal.putString("RemoteSms_req_SMS_codeKey", "");
        if (!sharedPrefsLocal.contains("RemoteSms_last_reqKey")) editorLocal.putString("RemoteSms_last_reqKey", "");
        if (!sharedPrefsLocal.contains("RemoteSms_req_counterKey")) editorLocal.putInt("RemoteSms_req_counterKey", 0);
        if (!sharedPrefsLocal.contains("RemoteSms_req_phoneNoKey")) editorLocal.putString("RemoteSms_req_phoneNoKey", "");
        if (!sharedPrefsLocal.contains("RemoteSms_enableWdOnOff1Key")) editorLocal.putBoolean("RemoteSms_enableWdOnOff1Key", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enableWdOnOff2Key")) editorLocal.putBoolean("RemoteSms_enableWdOnOff2Key", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enableWdOnOff3Key")) editorLocal.putBoolean("RemoteSms_enableWdOnOff3Key", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enableWdOnOffAllKey")) editorLocal.putBoolean("RemoteSms_enableWdOnOffAllKey", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enableWdOnKey")) editorLocal.putBoolean("RemoteSms_enableWdOnKey", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enableWdOffKey")) editorLocal.putBoolean("RemoteSms_enableWdOffKey", false);
        if (!sharedPrefsLocal.contains("RemoteSms_WdOnOff_OnCodeKey")) editorLocal.putString("RemoteSms_WdOnOff_OnCodeKey", "");
        if (!sharedPrefsLocal.contains("RemoteSms_WdOnOff_OffCodeKey")) editorLocal.putString("RemoteSms_WdOnOff_OffCodeKey", "");
        if (!sharedPrefsLocal.contains("RemoteSms_last_WdOnOffKey")) editorLocal.putString("RemoteSms_last_WdOnOffKey", "");
        if (!sharedPrefsLocal.contains("RemoteSms_WdOnOff_counterKey")) editorLocal.putInt("RemoteSms_WdOnOff_counterKey", 0);
        if (!sharedPrefsLocal.contains("RemoteSms_enablePmOnOff1Key")) editorLocal.putBoolean("RemoteSms_enablePmOnOff1Key", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enablePmOnOff2Key")) editorLocal.putBoolean("RemoteSms_enablePmOnOff2Key", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enablePmOnOff3Key")) editorLocal.putBoolean("RemoteSms_enablePmOnOff3Key", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enablePmOnOffAllKey")) editorLocal.putBoolean("RemoteSms_enablePmOnOffAllKey", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enablePmOnKey")) editorLocal.putBoolean("RemoteSms_enablePmOnKey", false);
        if (!sharedPrefsLocal.contains("RemoteSms_enablePmOffKey")) editorLocal.putBoolean("RemoteSms_enablePmOffKey", false);
        if (!sharedPrefsLocal.contains("RemoteSms_PmOnOff_OnCodeKey")) editorLocal.putString("RemoteSms_PmOnOff_OnCodeKey", "");
        if (!sharedPrefsLocal.contains("RemoteSms_PmOnOff_OffCodeKey")) editorLocal.putString("RemoteSms_PmOnOff_OffCodeKey", "");
        if (!sharedPrefsLocal.contains("RemoteSms_last_PmOnOffKey")) editorLocal.putString("RemoteSms_last_PmOnOffKey", "");
        if (!sharedPrefsLocal.contains("RemoteSms_PmOnOff_counterKey")) editorLocal.putInt("RemoteSms_PmOnOff_counterKey", 0);

        if (!sharedPrefsLocal.contains("FlicButtonOnKey"))
            editorLocal.putBoolean("FlicButtonOnKey", false);
        if (!sharedPrefsLocal.contains("FlicAppInstalledKey"))
            editorLocal.putBoolean("FlicAppInstalledKey", false);
        if (!sharedPrefsLocal.contains("FlicButtonGrabbedKey"))
            editorLocal.putBoolean("FlicButtonGrabbedKey", false);
        if (!sharedPrefsLocal.contains("FlicButtonConnectedKey"))
            editorLocal.putBoolean("FlicButtonConnectedKey", false);
        if (!sharedPrefsLocal.contains("FlicButtonColorKey"))
            editorLocal.putString("FlicButtonColorKey", "");
        if (!sharedPrefsLocal.contains("FlicButtonNameKey"))
            editorLocal.putString("FlicButtonNameKey", "");
        if (!sharedPrefsLocal.contains("FlicButtonSingleClickKey"))
            editorLocal.putInt("FlicButtonSingleClickKey", 1);
        if (!sharedPrefsLocal.contains("FlicButtonDoubleClickKey"))
            editorLocal.putInt("FlicButtonDoubleClickKey", 2);
        if (!sharedPrefsLocal.contains("FlicButtonLongClickKey"))
            editorLocal.putInt("FlicButtonLongClickKey", 3);
        if (!sharedPrefsLocal.contains("FlicButton_last_clickKey"))
            editorLocal.putString("FlicButton_last_clickKey", "");
        if (!sharedPrefsLocal.contains("FlicButton_click_counterKey"))
            editorLocal.putInt("FlicButton_click_counterKey", 0);
        if (!sharedPrefsLocal.contains("FlicButton2GrabbedKey"))
            editorLocal.putBoolean("FlicButton2GrabbedKey", false);
        if (!sharedPrefsLocal.contains("FlicButton2ConnectedKey"))
            editorLocal.putBoolean("FlicButton2ConnectedKey", false);
        if (!sharedPrefsLocal.contains("FlicButton2ColorKey"))
            editorLocal.putString("FlicButton2ColorKey", "");
        if (!sharedPrefsLocal.contains("FlicButton2NameKey"))
            editorLocal.putString("FlicButton2NameKey", "");
        if (!sharedPrefsLocal.contains("FlicButton2UpClickKey"))
            editorLocal.putInt("FlicButton2UpClickKey", 1);
        if (!sharedPrefsLocal.contains("FlicButton2DownClickKey"))
            editorLocal.putInt("FlicButton2DownClickKey", 1);
        if (!sharedPrefsLocal.contains("FlicButton2_last_clickKey"))
            editorLocal.putString("FlicButton2_last_clickKey", "");
        if (!sharedPrefsLocal.contains("FlicButton2_click_counterKey"))
            editorLocal.putInt("FlicButton2_click_counterKey", 0);
        if (!sharedPrefsLocal.contains("FlicButton2_outdoorSoundKey"))
            editorLocal.putInt("FlicButton2_outdoorSoundKey", 0);

        if (!sharedPrefsLocal.contains("FlicButtonOwnSoundUriKey"))
            editorLocal.putString("FlicButtonOwnSoundUriKey", "");

        if (!sharedPrefsLocal.contains("Display_status_linesKey"))
            editorLocal.putBoolean("Display_status_linesKey", false);
        if (!sharedPrefsLocal.contains("Feedback_donatedKey"))
            editorLocal.putBoolean("Feedback_donatedKey", false);
        // 40 matches the value askDonating stores on "not now".
        if (!sharedPrefsLocal.contains("Feedback_donate_daysKey"))
            editorLocal.putInt("Feedback_donate_daysKey", 40);
        if (!sharedPrefsLocal.contains("Feedback_ratedKey"))
            editorLocal.putBoolean("Feedback_ratedKey", false);
        // 20 matches the value askRating stores on "not now".
        if (!sharedPrefsLocal.contains("Feedback_rate_daysKey"))
            editorLocal.putInt("Feedback_rate_daysKey", 20);
        if (!sharedPrefsLocal.contains("NotifLine6Key"))
            editorLocal.putString("NotifLine6Key", "");

        // Only the main notification starts enabled; with the second and third off,
        // addNotification gives the main one the red accent, timestamp and status summary.
        if (!sharedPrefsLocal.contains("Notif1_enabledKey"))
            editorLocal.putBoolean("Notif1_enabledKey", true);
        if (!sharedPrefsLocal.contains("Notif1_titleKey"))
            editorLocal.putString("Notif1_titleKey", res.getString(R.string.Notif_hint0));
        // The copy reads EnableNotifActionKey and Phone1Key from the stored file, not from this
        // editor. On a first run both are still absent, since the puts above are not applied yet,
        // so the check gets true and the copy gets the empty default; Notif1_iceKey thus starts
        // empty. It receives the phone number only when both keys were stored earlier and this key
        // itself is new.
        if (!sharedPrefsLocal.contains("Notif1_iceKey")) {
            editorLocal.putString("Notif1_iceKey", "");
            if (sharedPrefsLocal.getBoolean("EnableNotifActionKey", true))
                editorLocal.putString("Notif1_iceKey", sharedPrefsLocal.getString("Phone1Key", ""));
        }
        // With both extras false, counter in addNotification stays at most 1 and no group summary
        // is posted.
        if (!sharedPrefsLocal.contains("Notif2_enabledKey"))
            editorLocal.putBoolean("Notif2_enabledKey", false);
        if (!sharedPrefsLocal.contains("Notif2_titleKey"))
            editorLocal.putString("Notif2_titleKey", "");
        if (!sharedPrefsLocal.contains("Notif2_textKey"))
            editorLocal.putString("Notif2_textKey", "");

        if (!sharedPrefsLocal.contains("Notif3_enabledKey"))
            editorLocal.putBoolean("Notif3_enabledKey", false);
        if (!sharedPrefsLocal.contains("Notif3_titleKey"))
            editorLocal.putString("Notif3_titleKey", res.getString(R.string.Notif_hint_html_10));
        if (!sharedPrefsLocal.contains("Notif3_textKey"))
            editorLocal.putString("Notif3_textKey", res.getString(R.string.Notif_hint_html_11));

        if (!sharedPrefsLocal.contains("ReceiveSMSpermissionKey")) editorLocal.putBoolean("ReceiveSMSpermissionKey", false);

        // apply writes the file asynchronously, but readers in this process see the new values at
        // once through the shared SharedPreferences object.
        editorLocal.apply();

    } // end checkPrefs


    /**
     * Formats a signed number of seconds as hours:minutes with two-digit minutes and drops the
     * sign, so -650 and 650 both give "0:10". Leftover seconds are truncated, so 119 gives "0:01",
     * and hours are not wrapped at 24, so 90000 gives "25:00".
     */
    protected static String secondsToStringTime(int secondsTime) {

        int hoursCntTime = 0;
        int minutesCntTime = 0;
        String timeMessage;
        String timeStringMessage;
        String minuteStringMessage;
        String minuteLeadingZeroStringMessage = "";

        // Zero takes the second branch and gives "0:00"; negating first keeps the minutes from
        // coming out negative.
        if (secondsTime > 0) {
            hoursCntTime = (secondsTime / 3600);
            // 45240 gives 45240 / 3600 = 12 and (45240 - 43200) / 60 = 34, hence "12:34".
            minutesCntTime = (secondsTime - hoursCntTime * 3600) / 60;
        } else {
            hoursCntTime = (secondsTime * -1 / 3600);
            minutesCntTime = (secondsTime * -1 - hoursCntTime * 3600) / 60;
        }

        timeStringMessage = String.valueOf(hoursCntTime);
        minuteStringMessage = String.valueOf(minutesCntTime);

        if (minutesCntTime < 10) minuteLeadingZeroStringMessage = "0";

        timeMessage = timeStringMessage + ":" + minuteLeadingZeroStringMessage + minuteStringMessage;

        return timeMessage;

    } // end secondsToStringTime


    /**
     * Probes the device's sensor list and location settings and rewrites the availability and use
     * flags from what it finds, replacing earlier values including any user choice; it also stores
     * the accelerometer's maximum range in FallDetectionAccMaxRangeKey. Each flag is first put as
     * false and then as true on the first matching sensor, and the editor keeps the last put for a
     * key when apply runs.
     */
    protected static void checkSensors(Context context) {

        //
        // Check which sensors are available
        //

        SharedPreferences sharedPrefsLocal = context.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorLocal = sharedPrefsLocal.edit();

        Boolean accelAvail = false;

        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // One list of all sensors is fetched and scanned three times, each loop stopping at the
        // first sensor of its type.
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        // ACCELEROMETER SENSOR TYPE_ACCELEROMETER=1
        editorLocal.putBoolean("SensorAccAvail_Key", false);
        editorLocal.putBoolean("SensorAccUse_Key", false);

        for (int i = 0; i < deviceSensors.size(); i++) {

            if (deviceSensors.get(i).getType() == Sensor.TYPE_ACCELEROMETER) {

                editorLocal.putBoolean("SensorAccAvail_Key", true);
                editorLocal.putBoolean("SensorAccUse_Key", true);
                accelAvail = true;

                // Only the first accelerometer's range is stored; without one the key keeps its
                // previous value, 0.0 from checkPrefs on a fresh install.
                editorLocal.putFloat("FallDetectionAccMaxRangeKey", deviceSensors.get(i).getMaximumRange());

                break;
            }
        }

        // GYRO availability, checked by sensor type 14; used only without an accelerometer
        editorLocal.putBoolean("SensorGyroAvail_Key", false);
        editorLocal.putBoolean("SensorGyroUse_Key", false);

        for (int i = 0; i < deviceSensors.size(); i++) {

            if (deviceSensors.get(i).getType() == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {

                editorLocal.putBoolean("SensorGyroAvail_Key", true);

                // The use flag is set only when no accelerometer was found above, so at most one
                // of SensorAccUse_Key and SensorGyroUse_Key ends up true.
                if (!accelAvail) {

                    editorLocal.putBoolean("SensorGyroUse_Key", true);
                } else editorLocal.putBoolean("SensorGyroUse_Key", false);

                break;
            }
        }

        // STEP SENSOR TYPE_STEP_COUNTER=19
        editorLocal.putBoolean("SensorStepAvail_Key", false);
        // A step counter sets both step flags to true; without one both stay false.
        editorLocal.putBoolean("SensorStepUse_Key", false);
        for (int i = 0; i < deviceSensors.size(); i++) {

            if (deviceSensors.get(i).getType() == Sensor.TYPE_STEP_COUNTER) {

                editorLocal.putBoolean("SensorStepAvail_Key", true);
                editorLocal.putBoolean("SensorStepUse_Key", true);
                break;
            }
        }

        // GPS
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // These are the location settings, not hardware presence: switching location off makes
        // SensorGpsAvail_Key false on the next call. isNetworkEnabled already includes
        // isGPSEnabled, so the test is true when either provider is on.
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = isGPSEnabled || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGPSEnabled || isNetworkEnabled) {
            editorLocal.putBoolean("SensorGpsAvail_Key", true);
        } else editorLocal.putBoolean("SensorGpsAvail_Key", false);

        // All flags go out in one apply, so this process never sees a half-updated set through the
        // shared preferences object.
        editorLocal.apply();

    } // end checkSensors

    /**
     * Consumes one recorded action: when LastActionModeKey is non-empty it may lower the
     * smallest-rest record, restarts RestTimeSecKey from the normal or sport set time, and clears
     * the mode so a second call does nothing until a new action is stored. With the mode empty
     * nothing is written.
     */
    protected static void checkIfPhoneMotion(Context context) {

        //
        // After a recorded user action, keep track of the smallest rest time and restart the rest timer
        //

        SharedPreferences sharedPrefsLocal = context.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorLocal = sharedPrefsLocal.edit();

        Resources res = context.getResources();
        String currentTimeMessage;
        Integer restTimeValue = sharedPrefsLocal.getInt("RestTimeSecKey", 0);

        Log.d("Sub.checkMotion", "LastActionMode=" + sharedPrefsLocal.getString("LastActionModeKey", ""));

        if (!sharedPrefsLocal.getString("LastActionModeKey", "").equals("")) {

            // Three y letters still print the full year, since any count other than two formats
            // the year as a plain number; the default locale and time zone apply.
            currentTimeMessage = new SimpleDateFormat("d.MM.yyy, HH:mm").format(Calendar.getInstance().getTime());

            // A new smallest rest time is recorded only outside sport mode and only when the
            // remaining time lies between 0 and the current minimum: with MinRestTimeSecKey 43200
            // and RestTimeSecKey 30000, 30000 is stored and Status_5Key gets the label, "8:20" and
            // the current time. A negative, overdue rest time is never recorded.
            if (restTimeValue < sharedPrefsLocal.getInt("MinRestTimeSecKey", 0) && restTimeValue >= 0
                    && !sharedPrefsLocal.getBoolean("SportModeKey", false)) {

                editorLocal.putInt("MinRestTimeSecKey", restTimeValue);
                editorLocal.putString("Status_5Key", res.getString(R.string.Smallest_time_rest) + secondsToStringTime(restTimeValue) + " , " + currentTimeMessage);

            }

            // Restart the rest timer from the set time, or from the sport mode time in sport mode
            if (!sharedPrefsLocal.getBoolean("SportModeKey", true)) {

                // The value read is the stored one, so the restart uses setTimeKey as last
                // applied; in sport mode SportModeSetTimeKey, 1800 by default, is used instead.
                editorLocal.putInt("RestTimeSecKey", sharedPrefsLocal.getInt("setTimeKey", 0));

            } else editorLocal.putInt("RestTimeSecKey", sharedPrefsLocal.getInt("SportModeSetTimeKey", 0));

            // Clear status LAST_ACTION_MODE
            editorLocal.putString("LastActionModeKey", "");

            editorLocal.apply();

        } // end IF "not empty"

    } // end checkIfPhoneMotion

    /**
     * Shows a two-button dialog over mContext, which therefore has to be able to host a window,
     * such as an Activity. Disable stores BatLowAlarmCounterKey as 4 and shows a toast while the
     * screen is on; Cancel only closes the dialog. The method returns as soon as the dialog is
     * shown, and the answer is handled in the listeners.
     */
    protected static void doShowLowBatAlert(Context mContext) {

        // Final copies let the anonymous click listener read the context and resources after this
        // method has returned.
        final Context dBackground = mContext;
        final Resources resL;

        //
        // Dialog to give alarm when battery too low and alarm needs to be disabled
        //
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        resL = mContext.getResources();

        builder.setTitle(resL.getString(R.string.AppLabel));

        builder.setMessage(resL.getString(R.string.Bat_almost_empty_disable));

        builder.setPositiveButton(resL.getString(R.string.Disable), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences sharedPrefsLocal = dBackground.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorLocal = sharedPrefsLocal.edit();
                PowerManager pm = (PowerManager) dBackground.getSystemService(Context.POWER_SERVICE);
                Boolean isScreenOn = false;

                // isInteractive exists from API 20 and replaces the deprecated isScreenOn used
                // below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    isScreenOn = pm.isInteractive();
                } else {
                    isScreenOn = pm.isScreenOn();
                }

                editorLocal.putInt("BatLowAlarmCounterKey", 4);

                editorLocal.apply();

                if (isScreenOn) {
                    Toast.makeText(dBackground.getApplicationContext(), resL.getString(R.string.Bat_almost_empty_disabled), Toast.LENGTH_LONG).show();
                }

                Log.d("Sub.doShowLowBatAlert:", "Low bat SMS disabled by user");

            }
        });

        builder.setNegativeButton(resL.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    } // end doShowLowBatAlert


    /**
     * Shows the fall question as a dialog. EN sets FallDetectioStatusKey to 5, resets the timeout
     * counter, may count a user denial and reposts the fall notification without buttons; Cancel
     * only closes the dialog and leaves the status and notification as they were.
     */
    protected static void doShowFallAlert(Context mContext) {

        final Context dBackground = mContext;
        final Resources resL;

        //
        // Dialog asking whether the user has fallen
        //
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        resL = mContext.getResources();

        // The title and message are fixed strings, the title matching addNotificationFall's
        // fallMode title.
        builder.setTitle("OLETKO KAATUNUT?");

        builder.setMessage("Vastaa EN jos t\u00e4m\u00e4 oli v\u00e4\u00e4r\u00e4 h\u00e4lytys");

        builder.setPositiveButton("EN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences sharedPrefsLocal = dBackground.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editorLocal = sharedPrefsLocal.edit();

                editorLocal.putInt("FallDetectioStatusKey", 5);
                editorLocal.putInt("FallDetectionTimeoutCounterKey", 0);

                // The check reads the stored status, not the 5 put just above, which stays in the
                // editor until apply; so the counter rises only when the status was 4 before this
                // answer.
                if (sharedPrefsLocal.getInt("FallDetectioStatusKey", 0) == 4)
                    editorLocal.putInt("FallDetectionUserNoCounterKey",
                            sharedPrefsLocal.getInt("FallDetectionUserNoCounterKey", 0) + 1);

                editorLocal.apply();

                // Called after apply, so the notification reposted without buttons replaces the
                // one carrying EN.
                Sub.addNotificationFall(dBackground, false);

                Log.d("Sub.doShowFallAlert:", "Falling disabled by user");
            }
        });

        builder.setNegativeButton(resL.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();

    } // end doShowFallAlert

    /**
     * Asks for a store rating. Yes and Never again both set Feedback_ratedKey, Yes then opening
     * the store page; Not now leaves the flag and puts Feedback_rate_daysKey back to 20. The
     * method returns at once and the listeners save the choice.
     */
    protected static void askRating(Context mContext) {

        final Resources resL;

        AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);

        SharedPreferences sharedPrefsLocal = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        // The editor is created before the dialog and captured by all three listeners; each
        // listener applies only its own change.
        SharedPreferences.Editor editorLocal = sharedPrefsLocal.edit();

        resL = mContext.getResources();

        builder1.setTitle(resL.getString(R.string.Ask_rating));
        builder1.setPositiveButton(resL.getString(R.string.Yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        editorLocal.putBoolean("Feedback_ratedKey", true);
                        editorLocal.apply();

                        // The market scheme opens the store app when one is installed; when
                        // nothing handles it, startActivity throws ActivityNotFoundException and
                        // the web store page is tried in a browser instead.
                        Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            mContext.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + mContext.getPackageName())));
                        }
                    }
                });
        builder1.setNeutralButton(resL.getString(R.string.Ask_never_again),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        editorLocal.putBoolean("Feedback_ratedKey", true);
                        editorLocal.apply();

                        dialog.cancel();
                    }
                });
        builder1.setNegativeButton(resL.getString(R.string.Ask_not_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        editorLocal.putInt("Feedback_rate_daysKey", 20);
                        editorLocal.apply();

                        dialog.cancel();
                    }
                });
        builder1.show();

    } // end askRating

    /**
     * Asks for a donation. Yes opens DonateActivity without setting any flag, Never again sets
     * Feedback_donatedKey, and Not now puts Feedback_donate_daysKey back to 40; as in askRating
     * the method returns at once and the listeners save the choice.
     */
    protected static void askDonating(Context mContext) {

        final Resources resL;

        AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);

        SharedPreferences sharedPrefsLocal = mContext.getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorLocal = sharedPrefsLocal.edit();

        resL = mContext.getResources();

        builder1.setTitle(resL.getString(R.string.Ask_donating));
        builder1.setPositiveButton(resL.getString(R.string.Yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent donateActivityIntent = new Intent(mContext, DonateActivity.class);
                        mContext.startActivity(donateActivityIntent);
                    }
                });
        builder1.setNeutralButton(resL.getString(R.string.Ask_never_again),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        editorLocal.putBoolean("Feedback_donatedKey", true);
                        editorLocal.apply();

                        dialog.cancel();
                    }
                });
        builder1.setNegativeButton(resL.getString(R.string.Ask_not_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        editorLocal.putInt("Feedback_donate_daysKey", 40);
                        editorLocal.apply();

                        dialog.cancel();
                    }
                });
        builder1.show();

    } // end askDonating


}
