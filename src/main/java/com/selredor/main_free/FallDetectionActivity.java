/*
 * Lets the user start and stop a fall-watching service, edit its limits in a dialog and watch its
 * latest results and counters. The preference file opened in each method is the only channel to
 * the service: the Start and Stop handlers write an on flag and a status code, the Save button of
 * the settings dialog writes limits and resets counters, and a repeating task reads results back.
 * onResume fills the screen once, then starts a task that re-reads the file every five seconds on
 * the main thread. onStop cancels it. A status of 4 makes that task show a fall alert once and
 * refresh a notification.
 */
package com.selredor.main_free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

/**
 * Screen for starting and stopping fall detection, editing its limits and showing its latest
 * results. All state goes through the shared preference file "SelreDor_SP_V1", which this
 * screen polls while it is visible.
 */
public class FallDetectionActivity extends AppCompatActivity {

    private TextView passwordInfo;

    private Button start;
    private Button stop;
    private Button setPara;
    private TextView dataBefore;
    private TextView triggerValue;
    private TextView dataAfter;
    private TextView result;
    private TextView statistic;
    private CheckBox enaSMS;
    private TextView triggerLimit;
    private TextView analyse1Limit;
    private TextView analyse2Limit;
    private TextView analyse3Limit;
    private TextView triggerDelayBefore;
    private TextView triggerDelayAfter;
    private SharedPreferences sharedpreferences;
    /**
     * Delay in milliseconds between two status polls; each run of mStatusChecker re-posts itself
     * with this delay.
     */
    private int mInterval = 5000; // 5 seconds
    /**
     * Created anew in each onResume; stopRepeatingTask uses it to cancel the pending poll.
     */
    private Handler mHandler;

    /**
     * Set once the fall alert has been shown for the current status-4 period, so the poll does not
     * open a new alert every five seconds; reset when the status leaves 4.
     */
    private Boolean AlertDone = false;

    private String statisticTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fall);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.fallDetection_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        passwordInfo = findViewById(R.id.passWordInfo);

        enaSMS = findViewById(R.id.enable_SMSCheckBox);

        triggerLimit = findViewById(R.id.triggerLimit);
        analyse1Limit = findViewById(R.id.analyse1Limit);
        analyse2Limit = findViewById(R.id.analyse2Limit);
        analyse3Limit = findViewById(R.id.analyse3Limit);
        triggerDelayBefore = findViewById(R.id.triggerDelayBefore);
        triggerDelayAfter = findViewById(R.id.triggerDelayAfter);

        triggerValue = findViewById(R.id.triggerValue);
        dataBefore = findViewById(R.id.dataBefore);
        dataAfter = findViewById(R.id.dataAfter);
        result = findViewById(R.id.result);
        statistic = findViewById(R.id.statistic);

        start = findViewById(R.id.btnStart);
        stop = findViewById(R.id.btnStop);
        setPara = findViewById(R.id.btnSetPara);

        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // The checkbox is display-only: its state is always derived from the three alarm enable
        // keys, so user clicks are disabled.
        enaSMS.setClickable(false);

    }

    /**
     * Click handler for Start. It does nothing but show a message unless "onOffKey" is true (true
     * when absent). Otherwise it marks detection on with status 1 and starts the service.
     */
    public void setStart(View view) {
        Resources res = getResources();

        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        //LAITA KAATUM VAHTI PÄÄLLE JA TALLETA
        Boolean onOff = sharedpreferences.getBoolean("onOffKey", true);
        if (onOff) {
            Toast.makeText(getApplicationContext(), "START", Toast.LENGTH_LONG).show();
            Log.d("FallDetection: ", "Start");

            // The on flag and status 1 are applied before the service is started; onResume colours
            // the buttons from this same flag.
            editor.putBoolean("FallDetectionOnKey", true);
            editor.putInt("FallDetectioStatusKey", 1);
            editor.apply();

            // From Android 8.0 (API 26) a service started this way must call startForeground soon
            // after starting; older versions use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(new Intent(this, FallService.class));
            } else {
                startService(new Intent(this, FallService.class));
            }

            start.setBackgroundColor(Color.GREEN);
            stop.setBackgroundColor(Color.LTGRAY);
        } else {
            Toast.makeText(getApplicationContext(), "LAITA ENSIN VAHTIKOIRA VAHTII-TILAAN.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Click handler for Stop: stops the service, then stores the off flag and status 3, which the
     * poll treats like any non-4 status and so clears AlertDone.
     */
    public void setStop(View view) {
        Resources res = getResources();

        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        //KAATUMISVAHTI POIS PÄÄLTÄ
        Intent intent = new Intent(this, FallService.class);
        stopService(intent);

        editor.putBoolean("FallDetectionOnKey", false);
        editor.putInt("FallDetectioStatusKey", 3);
        editor.apply();

        Toast.makeText(getApplicationContext(), "STOP", Toast.LENGTH_LONG).show();
        Log.d("FallDetection: ", "Stop");

        start.setBackgroundColor(Color.LTGRAY);
        stop.setBackgroundColor(Color.GREEN);
    }

    /**
     * Opens a dialog preloaded with the stored limits (0 for any missing key). On Save it
     * validates every field and stores them only if all pass. The dialog closes after either
     * button, so a rejected value means reopening it and typing again.
     */
    public void setPara(View view) {

        // Get preference file
        SharedPreferences sharedPreference = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = sharedPreference.edit();

        // Get resource
        Resources res = getResources();

        // Get view for change para layout
        LayoutInflater li = LayoutInflater.from(this);
        View para_view = li.inflate(R.layout.fall_para, null);

        CheckBox ena1SMSCheckBox = (CheckBox)para_view.findViewById(R.id.enable1_SMSCheckBox);
        CheckBox ena2SMSCheckBox = (CheckBox) para_view.findViewById(R.id.enable2_SMSCheckBox);
        CheckBox ena3SMSCheckBox = (CheckBox) para_view.findViewById(R.id.enable3_SMSCheckBox);
        // These locals shadow the screen fields of the same names; the Save handler reaches the
        // screen fields through FallDetectionActivity.this.
        EditText triggerLimit = (EditText) para_view.findViewById((R.id.triggerLimit));
        EditText analyse1Limit = (EditText) para_view.findViewById(R.id.analyse1Limit);
        EditText analyse2Limit = (EditText) para_view.findViewById(R.id.analyse2Limit);
        EditText analyse3Limit = (EditText) para_view.findViewById(R.id.analyse3Limit);
        EditText triggerDelayBefore = (EditText) para_view.findViewById(R.id.triggerDelayBefore);
        EditText triggerDelayAfter = (EditText) para_view.findViewById(R.id.triggerDelayAfter);

        TextView sensorInfoTxt = (TextView) para_view.findViewById(R.id.sensorInfoTxt);

        // Set initial values
        ena1SMSCheckBox.setChecked(sharedPreference.getBoolean("FallDetectionEnableAlarm1Key", false));
        ena2SMSCheckBox.setChecked(sharedPreference.getBoolean("FallDetectionEnableAlarm2Key", false));
        ena3SMSCheckBox.setChecked(sharedPreference.getBoolean("FallDetectionEnableAlarm3Key", false));
        triggerLimit.setText(String.valueOf(sharedPreference.getInt("FallDetectionTriggerLimitKey", 0)));
        analyse1Limit.setText(String.valueOf(sharedPreference.getInt("FallDetectionAnalyse1LimitKey", 0)));
        analyse2Limit.setText(String.valueOf(sharedPreference.getInt("FallDetectionAnalyse2LimitKey", 0)));
        analyse3Limit.setText(String.valueOf(sharedPreference.getInt("FallDetectionAnalyse3LimitKey", 0)));
        triggerDelayBefore.setText(String.valueOf(sharedPreference.getInt("FallDetectionDelayBeforeKey", 0)));
        triggerDelayAfter.setText(String.valueOf(sharedPreference.getInt("FallDetectionDelayAfterKey", 0)));



        // Maximum acceleration range stored under this key; it bounds the largest trigger limit
        // that can be accepted.
        float accMax = sharedPreference.getFloat("FallDetectionAccMaxRangeKey", 0);
        DecimalFormat df2 = new DecimalFormat("0.0");
        DecimalFormat df0 = new DecimalFormat("0");
        // Example: with accMax 19.6 the text shows 19.6 and a maximum trigger of 3*19.6-1 = 57.8,
        // formatted as 58.
        sensorInfoTxt.setText("(HUOM: Kiihtyvyysanturin max arvo on " + df2.format(accMax) + "[m/s2].\n" +
                                   "Trigger raja voi siten olla max: " + df0.format(3*accMax-1) + ")");


        // Copied into a final local so the anonymous Save listener can read it.
        final Float finalAccMax = accMax;

        // Show dialog
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Kaatumisen valvonta")
                .setView(para_view)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    // Checks run in a fixed order and stop at the first failure: that field's
                    // toast is shown and nothing is written. Each parse gets -1 as its second
                    // argument. A result of -1 fails every range below, because the lowest minimum
                    // is 0.
                    public void onClick(DialogInterface dialog, int id) {

                        // Check values
                        Integer temp_triggerLimit = Sub.intOf(triggerLimit, -1);
                        if ((temp_triggerLimit < 20) || (temp_triggerLimit > 150)){
                            Toast.makeText(getApplicationContext(), "Triggerraja vääräarvo!", Toast.LENGTH_LONG).show();
                        } else if (temp_triggerLimit > (3*finalAccMax)-0.5) {
                            Toast.makeText(getApplicationContext(), "Triggerraja liian suuri, anturilla ei koskaan saavuteta ko arvoa, ei ikinä triggausta!", Toast.LENGTH_LONG).show();
                        } else {
                            Integer temp_analyse1Limit = Sub.intOf(analyse1Limit, -1);
                            if ((temp_analyse1Limit < 10) || (temp_analyse1Limit > 50)){
                                Toast.makeText(getApplicationContext(), "Analyysiraja 1 vääräarvo!", Toast.LENGTH_LONG).show();
                            } else {
                                Integer temp_analyse2Limit = Sub.intOf(analyse2Limit, -1);
                                if ((temp_analyse2Limit < 1) || (temp_analyse2Limit > 999)){
                                    Toast.makeText(getApplicationContext(), "Analyysiraja 2 vääräarvo!", Toast.LENGTH_LONG).show();
                                } else {
                                    Integer temp_analyse3Limit = Sub.intOf(analyse3Limit, -1);
                                    if ((temp_analyse3Limit < 50) || (temp_analyse3Limit > 999)){
                                        Toast.makeText(getApplicationContext(), "Analyysiraja 3 vääräarvo!", Toast.LENGTH_LONG).show();
                                    } else {
                                        Integer temp_triggerDelayBefore = Sub.intOf(triggerDelayBefore, -1);
                                        if ((temp_triggerDelayBefore < 0) || (temp_triggerDelayBefore > 1000)){
                                            Toast.makeText(getApplicationContext(), "Viive ennen trigger vääräarvo!", Toast.LENGTH_LONG).show();
                                        } else {
                                            Integer temp_triggerDelayAfter = Sub.intOf(triggerDelayAfter, -1);
                                            if ((temp_triggerDelayAfter < 0) || (temp_triggerDelayAfter > 1000)){
                                                Toast.makeText(getApplicationContext(), "Viive jälkeen trigger vääräarvo!", Toast.LENGTH_LONG).show();
                                            } else {
                                                // If we come to this point all values are ok and we can save and use them
                                                mEditor.putBoolean("FallDetectionEnableAlarm1Key", ena1SMSCheckBox.isChecked());
                                                mEditor.putBoolean("FallDetectionEnableAlarm2Key", ena2SMSCheckBox.isChecked());
                                                mEditor.putBoolean("FallDetectionEnableAlarm3Key", ena3SMSCheckBox.isChecked());
                                                mEditor.putInt("FallDetectionTriggerLimitKey", temp_triggerLimit);
                                                mEditor.putInt("FallDetectionAnalyse1LimitKey", temp_analyse1Limit);
                                                mEditor.putInt("FallDetectionAnalyse2LimitKey", temp_analyse2Limit);
                                                mEditor.putInt("FallDetectionAnalyse3LimitKey", temp_analyse3Limit);
                                                mEditor.putInt("FallDetectionDelayBeforeKey", temp_triggerDelayBefore);
                                                mEditor.putInt("FallDetectionDelayAfterKey", temp_triggerDelayAfter);

                                                //Nollaa laskurit ja tila
                                                mEditor.putInt("FallDetectionTriggerCounterKey", 0);
                                                mEditor.putInt("FallDetectionAnalyseYesCounterKey", 0);
                                                mEditor.putInt("FallDetectionAnalyseNoCounterKey", 0);
                                                mEditor.putInt("FallDetectionUserNoCounterKey", 0);
                                                mEditor.putString("FallDetectionAnalyseStatusKey", "");

                                                mEditor.apply();

                                                //Täytä kentät
                                                enaSMS.setChecked(ena1SMSCheckBox.isChecked() || ena2SMSCheckBox.isChecked() || ena3SMSCheckBox.isChecked());
                                                FallDetectionActivity.this.triggerLimit.setText((String.valueOf(temp_triggerLimit)));
                                                FallDetectionActivity.this.analyse1Limit.setText((String.valueOf(temp_analyse1Limit)));
                                                FallDetectionActivity.this.analyse2Limit.setText((String.valueOf(temp_analyse2Limit)));
                                                FallDetectionActivity.this.analyse3Limit.setText((String.valueOf(temp_analyse3Limit)));
                                                FallDetectionActivity.this.triggerDelayBefore.setText((String.valueOf(temp_triggerDelayBefore)));
                                                FallDetectionActivity.this.triggerDelayAfter.setText((String.valueOf(temp_triggerDelayAfter)));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });
        alertDialogBuilder.show();
    }

    /**
     * Click handler that shows a fixed help text for the parameters; OK just closes the dialog.
     */
    public void Info(View view) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Parametri helppi");
        builder.setMessage("Trigger raja: summakiihtyvyys (x,y,z) jonka ylitys käynnistää analyysin.\n\n" +
                "Analyysi 1 raja: asennon muutos. \n\n" +
                "Analyysi 2 raja: asennon muutos ennen trigger. \n\n" +
                "Analyysi 3 raja: max summakiihtyvyys trigger jälkeen. \n\n" +
                "HUOM; kaikkien analyysien pitää olla 10% yli rajan!. \n\n" +
                "Tuloksen jälkeen suluissa mikä analyysi laukaisi valvonnan. \n");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }



    //------------------------------------------------------------------
    // Status checking repetedly.
    //------------------------------------------------------------------
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            //update GUI here.
            sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
            enaSMS.setChecked(sharedpreferences.getBoolean("FallDetectionEnableAlarm1Key", false) || sharedpreferences.getBoolean("FallDetectionEnableAlarm2Key", false) || sharedpreferences.getBoolean("FallDetectionEnableAlarm3Key", false));

            dataBefore.setText(sharedpreferences.getString("FallDetectionDataBeforeKey", ""));
            triggerValue.setText(String.valueOf(sharedpreferences.getInt("FallDetectionTriggerValueKey", 0)));
            dataAfter.setText(sharedpreferences.getString("FallDetectionDataAfterKey", ""));

            result.setText(sharedpreferences.getString("FallDetectionResultKey", ""));

            int triggCounter = sharedpreferences.getInt("FallDetectionTriggerCounterKey", 0);
            int analCounterNo = sharedpreferences.getInt("FallDetectionAnalyseNoCounterKey", 0);
            int analCounterYes = sharedpreferences.getInt("FallDetectionAnalyseYesCounterKey", 0);
            int userCounterNo = sharedpreferences.getInt("FallDetectionUserNoCounterKey", 0);

            // Example: counters 3, 2, 1, 0 give "Trigg=3/No=2/Yes=1/User_No=0".
            statisticTxt = "Trigg=" + String.valueOf(triggCounter) + "/" +
                            "No=" + String.valueOf(analCounterNo) + "/" +
                            "Yes=" + String.valueOf(analCounterYes) + "/" +
                            "User_No=" + String.valueOf(userCounterNo);

            statistic.setText(statisticTxt);

            // Status 4 means a detected fall: show the alert once and keep the notification up
            int fallStatus = sharedpreferences.getInt("FallDetectioStatusKey", 0);
            if (fallStatus == 4) {
                if (!AlertDone) {
                    Sub.doShowFallAlert(FallDetectionActivity.this);
                    AlertDone = true;
                }
                // The notification is refreshed on every poll while the status stays 4, unlike the
                // alert, which AlertDone limits to once.
                Sub.addNotificationFall(getApplicationContext(), true);
            } else {
                // Any other status clears the flag, so a later return to 4 shows the alert again.
                AlertDone = false;
            }

            // Re-posting last means a poll that throws before this line schedules no further
            // polls.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    /**
     * Runs the first poll at once on the calling thread, which then schedules the rest. An
     * exception from that first poll is caught and printed.
     */
    void startRepeatingTask() {
        try {
            mStatusChecker.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes the pending poll from mHandler. If mHandler is still null, for example when onStop
     * comes before any onResume, the resulting exception is caught and printed.
     */
    void stopRepeatingTask() {
        try {
            mHandler.removeCallbacks(mStatusChecker);
        } catch (Exception e) {
            e.printStackTrace();
        };
    }

    /**
     * Refreshes the whole screen from the preferences each time the activity becomes visible, then
     * restarts polling.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //Current status
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        //PASSWORD-lukitus
        boolean passwordLock = sharedpreferences.getBoolean("PasswordLockedKey", true);
        if(passwordLock){
            passwordInfo.setVisibility(View.VISIBLE);
            start.setClickable(false);
            stop.setClickable(false);
            setPara.setClickable(false);
        } else{
            passwordInfo.setVisibility(View.GONE);
            start.setClickable(true);
            stop.setClickable(true);
            setPara.setClickable(true);
        }

        //KAATUMISVAHTI PÄÄLLÄ/POIS?
        boolean currentOnOff = sharedpreferences.getBoolean("FallDetectionOnKey", true);
        if (currentOnOff) {
            start.setBackgroundColor(Color.GREEN);
            stop.setBackgroundColor(Color.LTGRAY);
        } else {
            start.setBackgroundColor(Color.LTGRAY);
            stop.setBackgroundColor(Color.GREEN);
        }

        boolean ena1sms = sharedpreferences.getBoolean("FallDetectionEnableAlarm1Key", false);
        boolean ena2sms = sharedpreferences.getBoolean("FallDetectionEnableAlarm2Key", false);
        boolean ena3sms = sharedpreferences.getBoolean("FallDetectionEnableAlarm3Key", false);
        enaSMS.setChecked(ena1sms || ena2sms || ena3sms);

        triggerLimit.setText(String.valueOf(sharedpreferences.getInt("FallDetectionTriggerLimitKey", 0)));
        analyse1Limit.setText(String.valueOf(sharedpreferences.getInt("FallDetectionAnalyse1LimitKey", 0)));
        analyse2Limit.setText(String.valueOf(sharedpreferences.getInt("FallDetectionAnalyse2LimitKey", 0)));
        analyse3Limit.setText(String.valueOf(sharedpreferences.getInt("FallDetectionAnalyse3LimitKey", 0)));
        triggerDelayBefore.setText(String.valueOf(sharedpreferences.getInt("FallDetectionDelayBeforeKey", 0)));
        triggerDelayAfter.setText(String.valueOf(sharedpreferences.getInt("FallDetectionDelayAfterKey", 0)));


        dataBefore.setText(sharedpreferences.getString("FallDetectionDataBeforeKey", ""));
        triggerValue.setText(String.valueOf(sharedpreferences.getInt("FallDetectionTriggerValueKey", 0)));
        dataAfter.setText(sharedpreferences.getString("FallDetectionDataAfterKey", ""));

        result.setText(sharedpreferences.getString("FallDetectionResultKey", ""));

        // Start timer for comparing if fall status is found and alert is needed to show
        if (mHandler != null) stopRepeatingTask();
        mHandler = new Handler();
        startRepeatingTask();

    }

    @Override
    protected void onStop() {
        super.onStop();
        //Stop timer
        stopRepeatingTask();
    }

}
