/*
 * Lets the user switch remote SMS handling on or off and edit the codes and enable flags of each
 * command group, with every value read from and written to one preferences file. Start and Stop
 * write a single on/off flag and recolour the two buttons. Each setPara handler opens a dialog
 * prefilled from preferences, checks the typed codes, and on a valid save writes that group's
 * keys, clears its last-entry text and counter, and calls showData. onResume applies the password
 * lock and the on/off colours, draws the summary rows, and starts a Handler loop that redraws them
 * every mInterval ms until onStop removes it.
 */
package com.selredor.main_free;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

/**
 * Screen for configuring three groups of SMS commands: status requests, watchdog on/off and the
 * group whose keys carry the Pm prefix. Each group keeps its enable flags, codes, last entry text
 * and counter in the shared preferences file SelreDor_SP_V1.
 */
public class RemoteSMSActivity extends AppCompatActivity {

    /**
     * Opened in onCreate and reopened by several handlers; showData reads through this field, so
     * it must be set before the first showData call, which onCreate ensures ahead of onResume.
     */
    private SharedPreferences sharedpreferences;

    /**
     * Cached in onCreate and used by onResume for the button backgrounds; other methods fetch
     * their own Resources locally.
     */
    private Resources res;
    /**
     * Start and Stop show the on/off state by colour; the three setPara buttons open the group
     * dialogs. onResume makes all five unclickable while the password lock flag is set.
     */
    private Button start, stop, setPara1, setPara2, setPara3;
    /**
     * Only enaReq, enaOnOff and enaPmOnOff are looked up in onCreate; they are summary boxes that
     * showData checks when any enable flag of their group is set.
     */
    private CheckBox enaReq, enaOnOff, enaPmOnOff, enaPause, waitUser;
    /**
     * Per group, one view shows the stored last-entry text and one shows a label followed by the
     * stored counter, both filled by showData.
     */
    private TextView lastReq, reqCounter, lastOnOff, onOffCounter, lastPmOnOff, pmOnOffCounter, passwordInfo, permissionInfo;

    private Handler mHandler; //for repeated requests
    private int mInterval = 60000; //repetition of requests in ms
    private Boolean AlertDone = false;

    private String statisticTxt;

    /**
     * Binds the toolbar and all views once and opens the preferences; it draws no data itself,
     * because onResume runs right after and calls showData.
     */
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_sms);

        // The toolbar becomes the support action bar so the overflow menu from onCreateOptionsMenu
        // and the up arrow appear on it.
        Toolbar toolbar = findViewById(R.id.remoteSMS_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        res = getResources();

        Drawable drawable = ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_stat_menu);
        toolbar.setOverflowIcon(drawable);

        // Only views from the activity layout are bound here; the setPara dialogs inflate their
        // own layouts and look up their own views.
        passwordInfo      = findViewById(R.id.passWordInfo);
        permissionInfo    = findViewById(R.id.permissionInfo);
        start        = findViewById(R.id.btnStart);
        stop         = findViewById(R.id.btnStop);
        setPara1     = findViewById(R.id.btnSetPara1);
        setPara2     = findViewById(R.id.btnSetPara2);
        setPara3     = findViewById(R.id.btnSetPara3);

        enaReq      = findViewById(R.id.enable_statusReqCheckBox);
        lastReq     = findViewById(R.id.last_req);
        reqCounter  = findViewById(R.id.req_counter);

        enaOnOff    = findViewById(R.id.enable_onOffReqCheckBox);
        lastOnOff   = findViewById(R.id.last_onOff_req);
        onOffCounter = findViewById(R.id.onOff_counter);

        enaPmOnOff     = findViewById(R.id.enable_pm_onOffReqCheckBox);
        lastPmOnOff    = findViewById(R.id.last_pm_onOff_req);
        pmOnOffCounter = findViewById(R.id.pmOnOff_counter);


        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        // A missing permission flag counts as granted (default true), so the notice stays hidden
        // until some code writes false.
        if (sharedpreferences.getBoolean("ReceiveSMSpermissionKey", true)) {
            permissionInfo.setVisibility(View.GONE);
        } else {
            // Without the permission the Start and Stop buttons are removed, so the on/off flag
            // cannot be changed from this screen; the notice is left visible.
            start.setVisibility(View.GONE);
            stop.setVisibility(View.GONE);

        }
    }

    /**
     * Click handler for the Start button; it turns remote SMS on by writing true to RemoteSmsOnKey
     * and marks Start green and Stop neutral, the same colouring onResume picks for true.
     */
    public void setStart(View v) {
        Resources res = getResources();
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor; editor = sharedpreferences.edit();

        Log.d("RemoteSMS: ", "Start");

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following showData or onResume already sees the new value.
        editor.putBoolean("RemoteSmsOnKey", true);editor.apply();

        start.setBackground(res.getDrawable(R.drawable.button_own_green));
        stop.setBackground( res.getDrawable(R.drawable.button_own));
    }

    /**
     * Click handler for the Stop button and mirror of setStart: it writes false and marks Stop
     * red, the colouring onResume picks for false.
     */
    public void setStop(View v) {
        Resources res = getResources();
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor; editor = sharedpreferences.edit();
        editor.putBoolean("RemoteSmsOnKey", false);editor.apply();

        Log.d("RemoteSMS: ", "Stop");

        start.setBackground(res.getDrawable(R.drawable.button_own));
        stop.setBackground( res.getDrawable(R.drawable.button_own_red));
    }

    /**
     * Opens the status request dialog, prefilled from the stored enable flags and code. On Save
     * with a valid code it writes all fields and resets this group's history; Cancel writes
     * nothing.
     */
    public void setPara1(View v){

        // The editor is created before the dialog is shown but only receives values inside the
        // Save listener, so a cancel leaves it with no pending changes.
        SharedPreferences sharedPref = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = sharedPref.edit();

        final Resources res = getResources();

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // The layout is inflated with no parent because the dialog becomes its parent through
        // setView.
        View content = layoutInflater.inflate(R.layout.remote_sms_para1, null);

        final CheckBox ena1SMS,ena2SMS,ena3SMS,enaAllSMS;
        final EditText password;

        ena1SMS  = content.findViewById(R.id.enable1_SMSCheckBox);
        ena2SMS  = content.findViewById(R.id.enable2_SMSCheckBox);
        ena3SMS  = content.findViewById(R.id.enable3_SMSCheckBox);
        enaAllSMS  = content.findViewById(R.id.enableAll_SMSCheckBox);
        password = content.findViewById(R.id.password);

        // Keys that were never written load as false here, so a first opening shows every box
        // unchecked and an empty code field.
        ena1SMS.setChecked(sharedPref.getBoolean("RemoteSms_enableReq1Key", false));
        ena2SMS.setChecked(sharedPref.getBoolean("RemoteSms_enableReq2Key", false));
        ena3SMS.setChecked(sharedPref.getBoolean("RemoteSms_enableReq3Key", false));
        enaAllSMS.setChecked(sharedPref.getBoolean("RemoteSms_enableReqAllKey", false));
        password.setText(sharedPref.getString("RemoteSms_req_SMS_codeKey", ""));

        DecimalFormat df = new DecimalFormat("0.0");
        DecimalFormat dd = new DecimalFormat("0");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.Remote_req_titel))
                .setView(content)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The code must hold 1 to 8 characters: "1234" passes, "" is refused as
                        // too short and "123456789" as too long. A builder button closes the
                        // dialog after its listener returns, so a refused entry is dropped and
                        // nothing is stored.
                        if (password.getText().length() < 1) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_short), Toast.LENGTH_LONG).show();
                            return;
                        } else if (password.getText().length() > 8) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_long), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Each of the four checkbox states is stored under its own key; showData
                        // later combines them with OR into the single summary box.
                        editor.putBoolean("RemoteSms_enableReq1Key", ena1SMS.isChecked());
                        editor.putBoolean("RemoteSms_enableReq2Key", ena2SMS.isChecked());
                        editor.putBoolean("RemoteSms_enableReq3Key", ena3SMS.isChecked());
                        editor.putBoolean("RemoteSms_enableReqAllKey", enaAllSMS.isChecked());
                        editor.putBoolean("RemoteSms_enableReqPauseKey", true); // disable pause function
                        // Besides the dialog fields, Save also forces the wait-for-user flag off
                        // and its time to 0 for this group, whatever they held before.
                        editor.putBoolean("RemoteSms_req_wait_userKey", false);
                        editor.putInt("RemoteSms_req_wait_user_timeKey", 0);
                        editor.putString("RemoteSms_req_SMS_codeKey", password.getText().toString());
                        // A save wipes the shown last request text and restarts the request
                        // counter at 0, so the summary row starts fresh under the new settings.
                        editor.putString("RemoteSms_last_reqKey", "");
                        editor.putInt("RemoteSms_req_counterKey", 0);

                        editor.apply();

                        // Redraws the summary rows at once instead of waiting up to mInterval ms
                        // for the next loop run.
                        showData();

                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    // An empty listener still creates the Cancel button; the dialog closes and the
                    // pending editor is discarded.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    /**
     * Same flow as setPara1 for the watchdog on/off group, with separate on and off codes and
     * their own enable boxes.
     */
    public void setPara2(View v){

        SharedPreferences sharedPref = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = sharedPref.edit();

        final Resources res = getResources();

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View content = layoutInflater.inflate(R.layout.remote_sms_para2, null);

        final CheckBox ena1SMS,ena2SMS,ena3SMS,enaAllSMS;
        final CheckBox enaOn,enaOff;
        final EditText onCode,offCode;

        ena1SMS  = content.findViewById(R.id.enable1_SMSCheckBox);
        ena2SMS  = content.findViewById(R.id.enable2_SMSCheckBox);
        ena3SMS  = content.findViewById(R.id.enable3_SMSCheckBox);
        enaAllSMS  = content.findViewById(R.id.enableAll_SMSCheckBox);
        enaOn  = content.findViewById(R.id.enable_on_CheckBox);
        enaOff  = content.findViewById(R.id.enable_off_CheckBox);
        onCode = content.findViewById(R.id.passwordOn);
        offCode = content.findViewById(R.id.passwordOff);

        // These keys carry the WdOnOff and WdOn/WdOff names; showData reads the first four to set
        // enaOnOff.
        ena1SMS.setChecked(sharedPref.getBoolean("RemoteSms_enableWdOnOff1Key", false));
        ena2SMS.setChecked(sharedPref.getBoolean("RemoteSms_enableWdOnOff2Key", false));
        ena3SMS.setChecked(sharedPref.getBoolean("RemoteSms_enableWdOnOff3Key", false));
        enaAllSMS.setChecked(sharedPref.getBoolean("RemoteSms_enableWdOnOffAllKey", false));
        enaOn.setChecked(sharedPref.getBoolean("RemoteSms_enableWdOnKey", false));
        enaOff.setChecked(sharedPref.getBoolean("RemoteSms_enableWdOffKey", false));
        onCode.setText(sharedPref.getString("RemoteSms_WdOnOff_OnCodeKey", ""));
        offCode.setText(sharedPref.getString("RemoteSms_WdOnOff_OffCodeKey", ""));

        DecimalFormat df = new DecimalFormat("0.0");
        DecimalFormat dd = new DecimalFormat("0");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.Remote_wd_titel))
                .setView(content)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both codes are checked together: if either is empty the too-short
                        // message wins, even when the other is over 8 characters.
                        if (onCode.getText().length() < 1 || offCode.getText().length() < 1 ) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_short), Toast.LENGTH_LONG).show();
                            return;
                        } else if (onCode.getText().length() > 8 || offCode.getText().length() > 8) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_long), Toast.LENGTH_LONG).show();
                            return;
                        } else if (onCode.getText().toString().equals(offCode.getText().toString())) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_same), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Every field is written in one batch by the single apply() below, so the
                        // group's keys change together.
                        editor.putBoolean("RemoteSms_enableWdOnOff1Key", ena1SMS.isChecked());
                        editor.putBoolean("RemoteSms_enableWdOnOff2Key", ena2SMS.isChecked());
                        editor.putBoolean("RemoteSms_enableWdOnOff3Key", ena3SMS.isChecked());
                        editor.putBoolean("RemoteSms_enableWdOnOffAllKey", enaAllSMS.isChecked());
                        editor.putBoolean("RemoteSms_enableWdOnKey", enaOn.isChecked());
                        editor.putBoolean("RemoteSms_enableWdOffKey", enaOff.isChecked());
                        editor.putString("RemoteSms_WdOnOff_OnCodeKey", onCode.getText().toString());
                        editor.putString("RemoteSms_WdOnOff_OffCodeKey", offCode.getText().toString());
                        // As in setPara1, saving clears this group's last-entry text and resets
                        // its counter to 0.
                        editor.putString("RemoteSms_last_WdOnOffKey", "");
                        editor.putInt("RemoteSms_WdOnOff_counterKey", 0);

                        editor.apply();

                        showData();

                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    // Cancel closes the dialog with nothing written.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }

    /**
     * Same flow and checks as setPara2, applied to the keys that contain PmOnOff and PmOn/PmOff,
     * shown in the third summary row.
     */
    public void setPara3(View v){

        SharedPreferences sharedPref = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = sharedPref.edit();

        final Resources res = getResources();

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View content = layoutInflater.inflate(R.layout.remote_sms_para3, null);

        final CheckBox ena1SMS,ena2SMS,ena3SMS,enaAllSMS;
        final CheckBox enaOn,enaOff;
        final EditText onCode,offCode;

        ena1SMS  = content.findViewById(R.id.enable1_SMSCheckBox);
        ena2SMS  = content.findViewById(R.id.enable2_SMSCheckBox);
        ena3SMS  = content.findViewById(R.id.enable3_SMSCheckBox);
        enaAllSMS  = content.findViewById(R.id.enableAll_SMSCheckBox);
        enaOn  = content.findViewById(R.id.enable_on_CheckBox);
        enaOff  = content.findViewById(R.id.enable_off_CheckBox);
        onCode = content.findViewById(R.id.passwordOn);
        offCode = content.findViewById(R.id.passwordOff);

        // Values load from the Pm keys; missing keys give unchecked boxes and empty code fields.
        ena1SMS.setChecked(sharedPref.getBoolean("RemoteSms_enablePmOnOff1Key", false));
        ena2SMS.setChecked(sharedPref.getBoolean("RemoteSms_enablePmOnOff2Key", false));
        ena3SMS.setChecked(sharedPref.getBoolean("RemoteSms_enablePmOnOff3Key", false));
        enaAllSMS.setChecked(sharedPref.getBoolean("RemoteSms_enablePmOnOffAllKey", false));
        enaOn.setChecked(sharedPref.getBoolean("RemoteSms_enablePmOnKey", false));
        enaOff.setChecked(sharedPref.getBoolean("RemoteSms_enablePmOffKey", false));
        onCode.setText(sharedPref.getString("RemoteSms_PmOnOff_OnCodeKey", ""));
        offCode.setText(sharedPref.getString("RemoteSms_PmOnOff_OffCodeKey", ""));

        DecimalFormat df = new DecimalFormat("0.0");
        DecimalFormat dd = new DecimalFormat("0");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.Remote_pm_titel))
                .setView(content)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Same rules as the watchdog dialog: each code 1 to 8 characters, and the
                        // on and off codes must differ.
                        if (onCode.getText().length() < 1 || offCode.getText().length() < 1 ) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_short), Toast.LENGTH_LONG).show();
                            return;
                        } else if (onCode.getText().length() > 8 || offCode.getText().length() > 8) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_too_long), Toast.LENGTH_LONG).show();
                            return;
                        } else if (onCode.getText().toString().equals(offCode.getText().toString())) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Remote_toast_code_same), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Stores the six flags and two codes under the Pm keys; showData ORs the
                        // first four into enaPmOnOff.
                        editor.putBoolean("RemoteSms_enablePmOnOff1Key", ena1SMS.isChecked());
                        editor.putBoolean("RemoteSms_enablePmOnOff2Key", ena2SMS.isChecked());
                        editor.putBoolean("RemoteSms_enablePmOnOff3Key", ena3SMS.isChecked());
                        editor.putBoolean("RemoteSms_enablePmOnOffAllKey", enaAllSMS.isChecked());
                        editor.putBoolean("RemoteSms_enablePmOnKey", enaOn.isChecked());
                        editor.putBoolean("RemoteSms_enablePmOffKey", enaOff.isChecked());
                        editor.putString("RemoteSms_PmOnOff_OnCodeKey", onCode.getText().toString());
                        editor.putString("RemoteSms_PmOnOff_OffCodeKey", offCode.getText().toString());
                        // Clears the Pm group's last-entry text and restarts its counter at 0.
                        editor.putString("RemoteSms_last_PmOnOffKey", "");
                        editor.putInt("RemoteSms_PmOnOff_counterKey", 0);

                        editor.apply();

                        showData();

                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.show();
    }


    /**
     * Shows a help dialog for the status request group built with the framework AlertDialog rather
     * than the support one; OK just cancels it.
     */
    public void Info1(View v){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Status request help");
        builder.setMessage("......");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.cancel();
            }
        });
        builder.show();
    }
    /**
     * Help dialog for the watchdog control group, built the same way as Info1.
     */
    public void Info2(View v){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Watchdog control help");
        builder.setMessage("......");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Help dialog for the third group, built the same way as Info1.
     */
    public void Info3(View v){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Homelocation monitoring help");
        builder.setMessage("......");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                dialog.cancel();
            }
        });
        builder.show();
    }




    /**
     * Loop body: each run redraws the summary from preferences and posts itself again on mHandler,
     * so it keeps repeating until stopRepeatingTask removes the pending post.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {

            // The preferences field is reloaded before showData, which reads only through that
            // field.
            sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

            showData();

            // refresh the displayed data again after mInterval
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    /**
     * Starts the loop by running the body once at once on the calling thread; that run does the
     * scheduling. If mHandler were null, the NullPointerException from postDelayed is caught and
     * printed, and the loop does not start.
     */
    void startRepeatingTask() {
        try {
            mStatusChecker.run();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes any pending run of mStatusChecker from mHandler; a run already executing still posts
     * its successor. A null mHandler throws a NullPointerException here, which is caught and
     * printed.
     */
    void stopRepeatingTask() {
        try {
            mHandler.removeCallbacks(mStatusChecker);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void startDownload(){
        DownloadManager downloadManager;
        downloadManager = (DownloadManager) getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse("http://www.vendor-site.example/data/documents/app_V46.apk");
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDescription("This is Test File");
        downloadManager.enqueue(request);

    }

    /**
     * Runs on each return to the screen and redraws everything from preferences, so changes made
     * elsewhere show up here.
     */
    @Override
    protected void onResume() {
        super.onResume(); // always call the superclass method first

        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        // A missing lock flag counts as locked (default true): the notice shows and the five
        // buttons stop responding until the flag is stored as false.
        if (sharedpreferences.getBoolean("PasswordLockedKey", true)) {
            passwordInfo.setVisibility(View.VISIBLE);
            // setClickable(false) keeps the buttons visible and in their colours; it only makes
            // taps have no effect.
            start.setClickable(false);
            stop.setClickable(false);
            setPara1.setClickable(false);
            setPara2.setClickable(false);
            setPara3.setClickable(false);
        } else {
            passwordInfo.setVisibility(View.GONE);
            start.setClickable(true);
            stop.setClickable(true);
            setPara1.setClickable(true);
            setPara2.setClickable(true);
            setPara3.setClickable(true);

        }

        // A missing on/off flag counts as on (default true), so before any Start or Stop, Start is
        // drawn green.
        if (sharedpreferences.getBoolean("RemoteSmsOnKey", true)) {
            start.setBackground(res.getDrawable(R.drawable.button_own_green));
            stop.setBackground( res.getDrawable(R.drawable.button_own));
        }else {
            start.setBackground(res.getDrawable(R.drawable.button_own));
            stop.setBackground( res.getDrawable(R.drawable.button_own_red));
        }

        // Draws the summary once here; startRepeatingTask below draws it again right away while
        // starting the loop.
        showData();

        // The handler has to exist before startRepeatingTask runs. The first run of mStatusChecker
        // happens right here and posts its next run on mHandler. A pause without a stop leaves the
        // old loop pending on the old handler, so it is removed first.
        if (mHandler != null) stopRepeatingTask();
        mHandler = new Handler();
        startRepeatingTask();

    }

    /**
     * Fills the three summary rows from preferences. Each row's box is the OR of its four enable
     * flags, and each counter line is a label string followed by the stored number.
     */
    protected void showData(){
        Resources res = getResources();

        // Missing enable keys count as true here, unlike the false default in the dialogs, so
        // before any save all three boxes show checked. Once saved, only four false values give an
        // unchecked box; one true among them, e.g. Req2, checks it.
        enaReq.setChecked( sharedpreferences.getBoolean("RemoteSms_enableReq1Key", true) || sharedpreferences.getBoolean("RemoteSms_enableReq2Key", true) || sharedpreferences.getBoolean("RemoteSms_enableReq3Key", true) || sharedpreferences.getBoolean("RemoteSms_enableReqAllKey", true));
        lastReq.setText(sharedpreferences.getString("RemoteSms_last_reqKey", ""));
        // String.valueOf turns the stored int into digits, so a count of 3 appears as the label
        // followed directly by "3", with no separator added here.
        reqCounter.setText(res.getString(R.string.Remote_number_req)+String.valueOf(sharedpreferences.getInt("RemoteSms_req_counterKey",0)));

        // Same OR rule for the watchdog group, with missing keys counting as true.
        enaOnOff.setChecked( sharedpreferences.getBoolean("RemoteSms_enableWdOnOff1Key", true) || sharedpreferences.getBoolean("RemoteSms_enableWdOnOff2Key", true) || sharedpreferences.getBoolean("RemoteSms_enableWdOnOff3Key", true) || sharedpreferences.getBoolean("RemoteSms_enableWdOnOffAllKey", true));
        lastOnOff.setText(sharedpreferences.getString("RemoteSms_last_WdOnOffKey", ""));
        onOffCounter.setText(res.getString(R.string.Remote_number_controls)+String.valueOf(sharedpreferences.getInt("RemoteSms_WdOnOff_counterKey",0)));

        // Same OR rule for the Pm group. Its counter reuses the controls label of the watchdog
        // row.
        enaPmOnOff.setChecked( sharedpreferences.getBoolean("RemoteSms_enablePmOnOff1Key", true) || sharedpreferences.getBoolean("RemoteSms_enablePmOnOff2Key", true) || sharedpreferences.getBoolean("RemoteSms_enablePmOnOff3Key", true) || sharedpreferences.getBoolean("RemoteSms_enablePmOnOffAllKey", true));
        lastPmOnOff.setText(sharedpreferences.getString("RemoteSms_last_PmOnOffKey", ""));
        pmOnOffCounter.setText(res.getString(R.string.Remote_number_controls)+String.valueOf(sharedpreferences.getInt("RemoteSms_PmOnOff_counterKey",0)));

    }

    /**
     * Stopping the loop here ends the redraws once the screen is no longer visible; onResume makes
     * a fresh handler and restarts the loop.
     */
    @Override
    protected void onStop() {
        super.onStop(); // always call the superclass method first

        stopRepeatingTask();

    }
    /**
     * Adds the shared overflow menu; returning true lets it show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }
    /**
     * Each known menu item starts its activity with an explicit intent and returns true to mark
     * the item handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_main:
                startActivity(new Intent(RemoteSMSActivity.this, MainActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(RemoteSMSActivity.this, SettingsActivity.class));
                return true;
            case R.id.action_settings2:
                startActivity(new Intent(RemoteSMSActivity.this, Settings_2Activity.class));
                return true;
            case R.id.action_settings3:
                startActivity(new Intent(RemoteSMSActivity.this, Settings_3Activity.class));
                return true;
            case R.id.action_settings4:
                startActivity(new Intent(RemoteSMSActivity.this, Settings_4Activity.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(RemoteSMSActivity.this, FeedbackActivity.class));
                return true;
            case R.id.action_terms:
                startActivity(new Intent(RemoteSMSActivity.this, TermsActivity.class));
                return true;
            case R.id.action_flic:
                startActivity(new Intent(RemoteSMSActivity.this, FlicActivity.class));
                return true;
            case R.id.action_help:
                startActivity(new Intent(RemoteSMSActivity.this, HelpActivity.class));
                return true;
            // Starts this same activity class again through a new intent.
            case R.id.action_remoteSMS:
                startActivity(new Intent(RemoteSMSActivity.this, RemoteSMSActivity.class));
                return true;
            case R.id.action_placeMoni:
                startActivity(new Intent(RemoteSMSActivity.this, PlaceMoniActivity.class));
                return true;

            // Any other item, such as the toolbar up arrow, goes to the superclass.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
