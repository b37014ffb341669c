/*
 * Pairs up to two Flic buttons with the app and sets what their clicks do, keeping all state in
 * the shared preferences file "SelreDor_SP_V1". The connect buttons start a grab through
 * FlicManager, and the result comes back in onActivityResult, which stores the button in slot 1 or
 * 2 according to connect_index. The set1 and set2 dialogs write numeric action codes, and showData
 * turns those codes and the stored click data into labels. mStatusChecker reruns showData every
 * minute between onResume and onStop, which picks up values such as click counts that this class
 * only resets. A separate group of methods plays and stops a chosen sound through one static
 * MediaPlayer.
 */
package com.selredor.main_free;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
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

import io.flic.lib.FlicAppNotInstalledException;
import io.flic.lib.FlicButton;
import io.flic.lib.FlicManager;
import io.flic.lib.FlicManagerInitializedCallback;

import java.io.IOException;

/**
 * Every handler here assumes onCreate has already found the views, and most of them reread the
 * preferences file instead of keeping values in fields.
 */
public class FlicActivity extends AppCompatActivity {

    /**
     * Reassigned by most handlers before use; showData reads whatever this holds, so it must be
     * set first, which onResume does before its first call.
     */
    private SharedPreferences sharedpreferences;
    /**
     * Which slot the next grab result fills: connect1 sets 1 and connect2 sets 2. The starting 0
     * matches neither branch in onActivityResult, so a result arriving while it is 0 stores
     * nothing.
     */
    private int connect_index = 0;
    private TextView passwordInfo ,singleClick, doubleClick, longClick, buttonName, onClick, offClick,
            buttonName2, lastClick, clickCounter, lastClick2, clickCounter2;
    /**
     * These eight buttons are made unclickable together in onResume while the password lock is on.
     */
    private Button start, stop, reset, connect1, set1, connect2, set2, selectSound;
    /**
     * Created anew in each onResume; mStatusChecker posts itself to whatever this holds when it
     * runs.
     */
    private Handler mHandler;
    /**
     * Delay in milliseconds between label refreshes: 60000 is one minute.
     */
    private int mInterval = 60000;
    /**
     * Assigned in onCreate and used by onResume; several methods shadow it with a local of the
     * same name.
     */
    private Resources res;
    /**
     * Static, so the player, the chosen sound, the audio manager and the context are shared by
     * every instance of this activity rather than owned by one screen.
     */
    static MediaPlayer mp;
    static Uri selectedSound;
    static AudioManager mAudioManager;
    static Context context;
    /**
     * Alarm-stream volume that stopSound restores; AlarmController overwrites this starting value
     * before any playback begins.
     */
    static Integer userVolume = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flic);

        // Setup Toolbar (a) with also Overflow
        Toolbar toolbar = findViewById(R.id.flic_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        // Overflow Icon:
        res = getResources();
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

        // Visible only while the password lock is on; see onResume.
        passwordInfo = findViewById(R.id.passWordInfo);

        start = findViewById(R.id.btnStart);
        stop = findViewById(R.id.btnStop);
        reset = findViewById(R.id.btnReset);
        connect1 = findViewById(R.id.btnConnect1);
        set1 = findViewById(R.id.btnSet1);
        connect2 = findViewById(R.id.btnConnect2);
        set2 = findViewById(R.id.btnSet2);
        selectSound = findViewById(R.id.btnSelectSound);

        // Labels for button 1's single, double and long click actions, filled by showData from the
        // stored codes.
        singleClick = findViewById(R.id.singleClickMode);
        doubleClick = findViewById(R.id.doubleClickMode);
        longClick = findViewById(R.id.longClickMode);
        buttonName = findViewById(R.id.buttonName);
        lastClick = findViewById(R.id.last_click);
        clickCounter = findViewById(R.id.click_counter);

        // Labels for button 2, which has one action pair: onClick and offClick show what a press
        // starts and what it stops.
        onClick = findViewById(R.id.onClickMode);
        offClick = findViewById(R.id.offClickMode);
        buttonName2 = findViewById(R.id.buttonName2);
        lastClick2 = findViewById(R.id.last_click2);
        clickCounter2 = findViewById(R.id.click_counter2);

        // FlicManager is used only on KitKat or later here, and the credentials are registered
        // before connect1, connect2 or onActivityResult ask for its instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            FlicManager.setAppCredentials("[YOUR_FLIC_APP_ID]", "[YOUR_FLIC_APP_SECRET]", "[ICE Watchdog SAVE]");
        }
    }

    /**
     * Turns the Flic button feature on by storing FlicButtonOnKey, then colours the buttons by the
     * separate watchdog switch onOffKey. Start turns green only if that switch is on or unset
     * (default true); otherwise both buttons stay plain and a toast asks to switch the watchdog on
     * first. The stored flag is true in both cases.
     */
    public void setStart(View view) {
        Resources res = getResources();
        // The same file name and mode are used everywhere in this class; changing them in one
        // place only would split the stored state.
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        Log.d("FlicActivity: ", "Start");
        editor.putBoolean("FlicButtonOnKey", true);
        // apply updates the in-memory copy at once and writes to disk in the background, so the
        // read below already sees the new value.
        editor.apply();

        // With no stored onOffKey, the watchdog counts as on.
        if (sharedpreferences.getBoolean("onOffKey",true)) {
            start.setBackground(res.getDrawable(R.drawable.button_own_green));
            start.setTextColor(Color.parseColor("#000000"));
            stop.setBackground(res.getDrawable(R.drawable.button_own));
        } else {
            // If On-Off-Button is 'off', show a Toast message showing that you have to switch on watchdog first
            start.setBackground(res.getDrawable(R.drawable.button_own));
            // Off case: Start keeps the plain background but gets green text.
            start.setTextColor(Color.parseColor("#00ff00"));
            stop.setBackground(res.getDrawable(R.drawable.button_own));
            Toast.makeText(getApplicationContext(),res.getString(R.string.Remote_toast_wd_on_first), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the feature off and marks Stop red; unlike setStart, the result does not depend on
     * onOffKey.
     */
    public void setStop(View view) {
        Resources res = getResources();
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("FlicButtonOnKey", false);
        editor.apply();
        Log.d("FlicActivity: ", "Stop");
        start.setBackground(res.getDrawable(R.drawable.button_own));
        start.setTextColor(Color.parseColor("#000000"));
        stop.setBackground(res.getDrawable(R.drawable.button_own_red));
    }

    /**
     * Asks for confirmation, then clears both slots: connected and grabbed flags, colour, name,
     * last click and click counter. The chosen click actions are kept, including button 1's three
     * codes and button 2's DownClick code and outdoor sound, and no FlicManager call is made.
     */
    public void reset(View view) {
        final Resources res = getResources();

        //Build an AlertDialog:
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(res.getString(R.string.Flic_reset_titel));
        alertDialogBuilder.setMessage(res.getString(R.string.Flic_reset_text));
        // The dialog closes by itself after this listener returns.
        alertDialogBuilder.setPositiveButton(res.getString(R.string.Delete),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putBoolean("FlicButtonConnectedKey", false);
                editor.putBoolean("FlicButtonGrabbedKey", false);
                editor.putString("FlicButtonColorKey","");
                editor.putString("FlicButtonNameKey","");
                editor.putString("FlicButton_last_clickKey","");
                editor.putInt("FlicButton_click_counterKey",0);
                editor.putBoolean("FlicButton2ConnectedKey", false);
                editor.putBoolean("FlicButton2GrabbedKey", false);
                editor.putString("FlicButton2ColorKey","");
                editor.putString("FlicButton2NameKey","");
                editor.putString("FlicButton2_last_clickKey","");
                editor.putInt("FlicButton2_click_counterKey",0);
                editor.apply();
                // The grey background marks both slots as unconnected until onResume repaints them
                // with the drawables.
                connect1.setBackgroundColor(Color.LTGRAY);
                connect2.setBackgroundColor(Color.LTGRAY);
                // The labels are refilled from the values just cleared, so names and last clicks
                // become empty and both counters read 0.
                buttonName.setText(sharedpreferences.getString("FlicButtonNameKey",""));
                lastClick.setText(sharedpreferences.getString("FlicButton_last_clickKey",""));
                clickCounter.setText(res.getString(R.string.Flic_number_of_clicks) + String.valueOf(sharedpreferences.getInt("FlicButton_click_counterKey",0)));
                buttonName2.setText(sharedpreferences.getString("FlicButton2NameKey",""));
                lastClick2.setText(sharedpreferences.getString("FlicButton2_last_clickKey",""));
                clickCounter2.setText(res.getString(R.string.Flic_number_of_clicks) + String.valueOf(sharedpreferences.getInt("FlicButton2_click_counterKey",0)));
                Log.d("FlicActivity: ", "Reset all");
            }
        });
        alertDialogBuilder.setNegativeButton(res.getString(R.string.Cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel(); // dismiss the alert...
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Starts pairing for slot 1. connect_index is set before FlicManager is requested because the
     * grab result arrives later in onActivityResult, and only this field says which slot it
     * belongs to. If the Flic app is missing, getInstance throws and a toast says so. Below
     * KitKat, only a toast appears.
     */
    public void connect1(View view) {
        Resources res = getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                connect_index = 1;
                FlicManager.getInstance(this, new FlicManagerInitializedCallback() {
                    @Override
                    public void onInitialized(FlicManager manager) {
                        // Runs once FlicManager is ready; the grab flow is started from this
                        // activity, so its outcome comes back through onActivityResult.
                        manager.initiateGrabButton(FlicActivity.this);
                    }
                });
            } catch (FlicAppNotInstalledException err) {
                Toast.makeText(this, res.getString(R.string.Flic_app_not_installed), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, res.getString(R.string.Flic_app_not_possible), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as connect1 but for slot 2; the two must stay in step because onActivityResult relies
     * on connect_index being 1 or 2.
     */
    public void connect2(View view) {
        Resources res = getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                connect_index = 2;
                FlicManager.getInstance(this, new FlicManagerInitializedCallback() {
                    @Override
                    public void onInitialized(FlicManager manager) {
                        manager.initiateGrabButton(FlicActivity.this);
                    }
                });
            } catch (FlicAppNotInstalledException err) {
                Toast.makeText(this, res.getString(R.string.Flic_app_not_installed), Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(this, res.getString(R.string.Flic_app_not_possible), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Edits button 1's three action codes in a dialog prefilled with the stored values, showing 0
     * where none is stored.
     */
    public void set1(View view) {
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        final Resources res = getResources();
        LayoutInflater li = LayoutInflater.from(this);
        // Inflated with a null parent because the dialog supplies the container through setView.
        View promptsView = li.inflate(R.layout.flic1_set, null);
        final EditText singleCode = promptsView.findViewById(R.id.singleCode);
        final EditText doubleCode = promptsView.findViewById(R.id.doubleCode);
        final EditText longCode = promptsView.findViewById(R.id.longCode);

        // Codes appear as decimal text, and the save handler parses them back.
        singleCode.setText(String.valueOf(sharedpreferences.getInt("FlicButtonSingleClickKey",0)));
        doubleCode.setText(String.valueOf(sharedpreferences.getInt("FlicButtonDoubleClickKey",0)));
        longCode.setText(String.valueOf(sharedpreferences.getInt("FlicButtonLongClickKey",0)));

        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(res.getString(R.string.Flic_action_select))
                .setView(promptsView)
                .setPositiveButton(res.getString(R.string.Save),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Each field must hold decimal text that Integer.valueOf accepts. Any int
                        // is stored, and showData shows "?????" for anything other than 0 to 5,
                        // 11, 21 or 30. An empty or too long field saves nothing and shows the
                        // list of action codes instead.
                        try {
                            Integer value1 = Integer.valueOf(singleCode.getText().toString());
                            Integer value2 = Integer.valueOf(doubleCode.getText().toString());
                            Integer value3 = Integer.valueOf(longCode.getText().toString());

                            editor.putInt("FlicButtonSingleClickKey", value1);
                            editor.putInt("FlicButtonDoubleClickKey", value2);
                            editor.putInt("FlicButtonLongClickKey", value3);

                            editor.apply();
                            // Refreshes the labels at once instead of waiting up to a minute for
                            // mStatusChecker.
                            showData();
                        } catch (NumberFormatException e) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Flic_select_infoTxt), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel),new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; the editor is never applied, so nothing is
                    // written.
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        // create alert dialog
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Chooses button 2's press action with five checkboxes that act like radio buttons, except
     * that outdoor can be combined with one sound. Indoor, dog, siren and own sound each clear
     * every other box, while outdoor clears only indoor. Ticking dog and then outdoor leaves both
     * ticked and saves code 9 with outdoor sound 3. Ticking outdoor and then dog leaves only dog
     * and saves code 3.
     */
    public void set2(View view) {
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        final Resources res = getResources();
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.flic2_set, null);
        final CheckBox indoor = promptsView.findViewById(R.id.indoorCheckBox);
        final CheckBox outdoor = promptsView.findViewById(R.id.outdoorCheckBox);
        final CheckBox dog = promptsView.findViewById(R.id.dogBarkCheckBox);
        final CheckBox siren = promptsView.findViewById(R.id.sirenCheckBox);
        final CheckBox own_sound = promptsView.findViewById(R.id.ownSoundCheckBox);

        // Preselects from storage: code 1 ticks indoor, 9 ticks outdoor plus its stored sound (3,
        // 4 or 5), and 3, 4 or 5 tick that sound alone. Any other code ticks nothing.
        if (sharedpreferences.getInt("FlicButton2DownClickKey",0)==1)
            indoor.setChecked(true);
        if (sharedpreferences.getInt("FlicButton2DownClickKey",0)==9) {
            outdoor.setChecked(true);
            if (sharedpreferences.getInt("FlicButton2_outdoorSoundKey",0)==3)
                dog.setChecked(true);
            if (sharedpreferences.getInt("FlicButton2_outdoorSoundKey",0)==4)
                siren.setChecked(true);
            if (sharedpreferences.getInt("FlicButton2_outdoorSoundKey",0)==5)
                own_sound.setChecked(true);
        }
        if (sharedpreferences.getInt("FlicButton2DownClickKey",0)==3)
            dog.setChecked(true);
        if (sharedpreferences.getInt("FlicButton2DownClickKey",0)==4)
            siren.setChecked(true);
        if (sharedpreferences.getInt("FlicButton2DownClickKey",0)==5)
            own_sound.setChecked(true);

        indoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (indoor.isChecked()) {
                    outdoor.setChecked(false);
                    dog.setChecked(false);
                    siren.setChecked(false);
                    own_sound.setChecked(false);
                }
            }
        });
        // Outdoor clears only indoor, which is what lets it pair with a sound ticked before it.
        outdoor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (outdoor.isChecked()) {
                    indoor.setChecked(false);
                }
            }
        });
        dog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dog.isChecked()) {
                    indoor.setChecked(false);
                    outdoor.setChecked(false);
                    siren.setChecked(false);
                    own_sound.setChecked(false);
                }
            }
        });
        siren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (siren.isChecked()) {
                    indoor.setChecked(false);
                    outdoor.setChecked(false);
                    dog.setChecked(false);
                    own_sound.setChecked(false);
                }
            }
        });
        own_sound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (own_sound.isChecked()) {
                    indoor.setChecked(false);
                    outdoor.setChecked(false);
                    dog.setChecked(false);
                    siren.setChecked(false);
                }
            }
        });

        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(res.getString(R.string.Flic_action_select))
                .setView(promptsView)
                .setPositiveButton(res.getString(R.string.Save),new DialogInterface.OnClickListener() {
                    // Boxes are checked in a fixed order, so the first ticked one wins. With
                    // nothing ticked, nothing is written and the labels stay. Outdoor with no
                    // sound ticked keeps whatever outdoor sound was stored before. The labels set
                    // here are replaced by showData on the next refresh, which shows "nothing"
                    // while button 2 is not connected.
                    public void onClick(DialogInterface dialog,int id) {
                        if (indoor.isChecked()) {
                            editor.putInt("FlicButton2DownClickKey", 1);
                            onClick.setText(res.getString(R.string.Flic_action_reset));
                            offClick.setText(res.getString(R.string.Flic_action_reset));
                        } else if (outdoor.isChecked()) {
                            editor.putInt("FlicButton2DownClickKey", 9);
                            if (dog.isChecked())
                                editor.putInt("FlicButton2_outdoorSoundKey", 3);
                            else if (siren.isChecked())
                                editor.putInt("FlicButton2_outdoorSoundKey", 4);
                            else if (own_sound.isChecked())
                                editor.putInt("FlicButton2_outdoorSoundKey", 5);
                            onClick.setText(res.getString(R.string.Flic_reset_or_alarm));
                            offClick.setText(res.getString(R.string.Flic_reset_or_alarm));
                        } else if (dog.isChecked()) {
                            editor.putInt("FlicButton2DownClickKey", 3);
                            onClick.setText(res.getString(R.string.Flic_start_barking));
                            offClick.setText(res.getString(R.string.Flic_stop_barking));
                        } else if (siren.isChecked()) {
                            editor.putInt("FlicButton2DownClickKey", 4);
                            onClick.setText(res.getString(R.string.Flic_start_siren));
                            offClick.setText(res.getString(R.string.Flic_stop_siren));
                        } else if (own_sound.isChecked()) {
                            editor.putInt("FlicButton2DownClickKey", 5);
                            onClick.setText(res.getString(R.string.Flic_start_own_sound));
                            offClick.setText(res.getString(R.string.Flic_stop_own_sound));
                        }
                        editor.apply();
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        // create alert dialog
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

    }

    /**
     * Handles two kinds of results. Request code 3 comes from the sound picker in selectSound: on
     * success the picked URI is stored as the own sound, and a cancelled pick keeps the old one.
     * Every other request code is treated as a Flic grab and passed to completeGrabButton once
     * FlicManager is ready.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RINGTONE is compared with requestCode; the two button constants are compared with
        // connect_index.
        final int FLIC_CONNECT_BUTTON1 = 1;
        final int FLIC_CONNECT_BUTTON2 = 2;
        final int RINGTONE = 3;
        // Assigned to the field so that later reads, including those in showData, use this same
        // preferences object.
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        if (requestCode == RINGTONE) {
            if (resultCode == RESULT_OK) {
                // getData holds the picked item's content URI, and its string form is what
                // playSound later parses.
                editor.putString("FlicButtonOwnSoundUriKey", data.getData().toString());
                editor.apply();
            }
        } else {
            // The grab result needs the FlicManager instance, so it is handled inside the ready
            // callback.
            FlicManager.getInstance(this, new FlicManagerInitializedCallback() {
                @Override
                public void onInitialized(FlicManager manager) {
                    sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sharedpreferences.edit();
                    Resources res = getResources();

                    // completeGrabButton returns the grabbed button, or null when none was
                    // grabbed, which leads to the toast below.
                    final FlicButton button = manager.completeGrabButton(requestCode, resultCode, data);

                    // Didn't grab any button?
                    if (button != null) {
                        // Slot 1 records colour and name, marks itself connected and grabbed, and
                        // starts counting clicks from zero.
                        if (connect_index == FLIC_CONNECT_BUTTON1) {
                            // The button has now been grabbed.
                            button.registerListenForBroadcast(24);
                            // Show a toast that we grabbed a button
                            Toast.makeText(FlicActivity.this,res.getString(R.string.Flic_grabbed_button1), Toast.LENGTH_SHORT).show();
                            Log.d("FlicActivity: ", "Grabbed a button 1");
                            editor.putString("FlicButtonColorKey",button.getColor());
                            editor.putString("FlicButtonNameKey",button.getName());
                            editor.putBoolean("FlicButtonConnectedKey", true);
                            editor.putBoolean("FlicButtonGrabbedKey", true);
                            // A newly grabbed button starts this slot with no last click and a
                            // counter of 0.
                            editor.putString("FlicButton_last_clickKey","");
                            editor.putInt("FlicButton_click_counterKey",0);
                            // If slot 2 already holds a button with the same name, slot 2 is
                            // cleared so one button is not listed in both slots. The read happens
                            // before apply, so it sees slot 2's old name.
                            if (sharedpreferences.getString("FlicButton2NameKey","").equals(button.getName())) {
                                editor.putBoolean("FlicButton2ConnectedKey", false);
                                editor.putBoolean("FlicButton2GrabbedKey", false);
                                editor.putString("FlicButton2NameKey","");
                                editor.putString("FlicButton2_last_clickKey","");
                                editor.putInt("FlicButton2_click_counterKey",0);
                            }
                            editor.apply();
                        } else if (connect_index == FLIC_CONNECT_BUTTON2) {
                            // The button has now been grabbed.
                            button.registerListenForBroadcast(17);
                            // Show a toast that we grabbed a button
                            Toast.makeText(FlicActivity.this,res.getString(R.string.Flic_grabbed_button2), Toast.LENGTH_SHORT).show();
                            Log.d("FlicActivity: ", "Grabbed a button 2");
                            editor.putString("FlicButton2ColorKey",button.getColor());
                            editor.putString("FlicButton2NameKey",button.getName());
                            editor.putBoolean("FlicButton2ConnectedKey", true);
                            editor.putBoolean("FlicButton2GrabbedKey", true);
                            editor.putString("FlicButton2_last_clickKey","");
                            editor.putInt("FlicButton2_click_counterKey",0);
                            // Mirror of the slot 1 check: a button with the same name in slot 1 is
                            // cleared from it.
                            if (sharedpreferences.getString("FlicButtonNameKey","").equals(button.getName())) {
                                editor.putBoolean("FlicButtonConnectedKey", false);
                                editor.putBoolean("FlicButtonGrabbedKey", false);
                                editor.putString("FlicButtonNameKey","");
                                editor.putString("FlicButton_last_clickKey","");
                                editor.putInt("FlicButton_click_counterKey",0);
                            }
                            editor.apply();
                        }
                    } else {
                        // Show a toast that we did not grab any button
                        Toast.makeText(FlicActivity.this,res.getString(R.string.Flic_did_not_grab_any_button), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
    /**
     * A help dialog whose OK button only closes it.
     */
    public void Info1(View view) {
        Resources res = getResources();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(res.getString(R.string.Flic_help_titel));
        alertDialogBuilder.setMessage(res.getString(R.string.Flic_help_txt));
        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Shows the list of action codes, the same text set1 shows in a toast after input it cannot
     * parse.
     */
    public void selectInfo(View view) {
        Resources res = getResources();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(res.getString(R.string.Flic_select_titel));
        alertDialogBuilder.setMessage(res.getString(R.string.Flic_select_infoTxt));
        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Opens the audio picker over external media. The chosen item comes back to onActivityResult
     * under request code 3, which must match RINGTONE there.
     */
    public void selectSound(View view) {
        final int RINGTONE = 3;
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, RINGTONE);
    }

    /**
     * Playback requires WRITE_EXTERNAL_STORAGE to be granted; without it only a toast appears.
     * Each press builds a fresh MediaPlayer through AlarmController before playing, which first
     * releases the previous one, so a sound still playing starts over.
     */
    public void play(View view) {
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        Resources res = getResources();

        int permissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ((permissionCheck) != PackageManager.PERMISSION_GRANTED)
            Toast.makeText(getApplicationContext(),res.getString(R.string.Enable_to_write_ext_missing_in_permission), Toast.LENGTH_LONG).show();
        else {
            AlarmController(getApplicationContext());
            // An unset own sound arrives here as an empty string, which playSound turns into the
            // default ringtone.
            playSound(sharedpreferences.getString("FlicButtonOwnSoundUriKey", ""));
        }
    }
    /**
     * Stops playback, restores the alarm volume and then frees the player. play builds a new
     * player through AlarmController before each playback, so releasing it here does not block the
     * next play.
     */
    public void stop(View view) {
        stopSound();
        releasePlayer();
    }

    /**
     * Stores the application context, the audio manager and a new player in static fields, after
     * releasing the previous player. The alarm-stream volume read here is what stopSound later
     * restores.
     */
    public void AlarmController(Context context) {
        // Written into the static field, where playSound reads it for setDataSource.
        this.context = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        userVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);

        releasePlayer();
        mp = new MediaPlayer();

    }

    /**
     * Falls back to the default ringtone when the stored string is empty or fails to parse. The
     * sound plays once on the alarm stream. Nothing happens if the player is already playing, and
     * an IOException from an unreadable source ends playback silently.
     */
    public void playSound(String sound) {

        Uri default_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Uri myUri;

        try {
            myUri = Uri.parse(sound);
            if (myUri == null || Uri.EMPTY.equals(myUri))
                myUri = default_uri;
        } catch (Exception e) {
            myUri = default_uri;
        }

        try {
            // The isPlaying check skips reconfiguring a player that is already playing; play
            // always supplies a fresh idle one, so the check passes from there.
            if (!mp.isPlaying()) {
                // MediaPlayer needs this order: data source and stream type before prepare, and
                // prepare before start. prepare blocks until the source is ready.
                mp.setDataSource(context, myUri);
                mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                mp.setLooping(false);
                mp.prepare();
                mp.start();
            }

        } catch (IOException e) {}
    }

    /**
     * Restores the alarm-stream volume saved by AlarmController, then stops the player and resets
     * it to idle. Any exception is swallowed. If no audio manager has been created yet, the first
     * call throws and nothing happens.
     */
    public void stopSound() {
        try {
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, userVolume, AudioManager.FLAG_PLAY_SOUND);
            mp.stop();
            mp.reset();

        } catch (Exception e) {}
    }

    /**
     * Frees the player's resources; any exception, such as from a null player before the first
     * AlarmController call, is ignored.
     */
    public void releasePlayer() {
        try {
            mp.release();

        } catch (Exception e) {}
    }

    /**
     * Refreshes the labels from storage and reposts itself, so it runs once right away and then
     * every mInterval milliseconds until stopRepeatingTask removes it. mHandler must be non-null
     * whenever it runs.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
            showData();
            // 60 seconds repeat action to update clicks
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    /**
     * Runs the first refresh directly on the caller's thread, and that run posts the next one.
     * Exceptions are only printed.
     */
    void startRepeatingTask() {
        try {
            mStatusChecker.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes any pending refresh so that none runs after onStop.
     */
    void stopRepeatingTask() {
        try {
            mHandler.removeCallbacks(mStatusChecker);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reapplies stored state each time the screen becomes visible: lock state, start and stop
     * colours, connection colours and names, then all labels through showData.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Read fresh on each resume so that values changed while this screen was hidden appear.
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        //Is the password locked? Then make all user-changeable settings unclickable
        if (sharedpreferences.getBoolean("PasswordLockedKey",true)) {
            // The lock key defaults to true, so with no stored value the screen starts locked and
            // these eight buttons ignore taps.
            passwordInfo.setVisibility(View.VISIBLE);
            start.setClickable(false);
            stop.setClickable(false);
            reset.setClickable(false);
            connect1.setClickable(false);
            connect2.setClickable(false);
            set1.setClickable(false);
            set2.setClickable(false);
            selectSound.setClickable(false);
        } else {
            passwordInfo.setVisibility(View.GONE);
            start.setClickable(true);
            stop.setClickable(true);
            reset.setClickable(true);
            connect1.setClickable(true);
            connect2.setClickable(true);
            set1.setClickable(true);
            set2.setClickable(true);
            selectSound.setClickable(true);
        }
        //Watchdog Button On:
        if (sharedpreferences.getBoolean("FlicButtonOnKey",true)) {
            // Same colouring as setStart; an unset FlicButtonOnKey counts as on.
            if (sharedpreferences.getBoolean("onOffKey",true)) {
                start.setBackground(res.getDrawable(R.drawable.button_own_green));
                start.setTextColor(Color.parseColor("#000000"));
                stop.setBackground(res.getDrawable(R.drawable.button_own));
            } else {
                // If On-Off-Button is 'off', show a Toast message showing that you have to switch on watchdog first
                start.setBackground(res.getDrawable(R.drawable.button_own));
                start.setTextColor(Color.parseColor("#00ff00"));
                stop.setBackground(res.getDrawable(R.drawable.button_own));
                Toast.makeText(getApplicationContext(),res.getString(R.string.Remote_toast_wd_on_first), Toast.LENGTH_LONG).show();
            }
        } else {
            start.setBackground(res.getDrawable(R.drawable.button_own));
            start.setTextColor(Color.parseColor("#000000"));
            stop.setBackground(res.getDrawable(R.drawable.button_own_red));
        }
        // An unset connected flag also counts as connected and gives a green Connect button; reset
        // stores false, which makes it plain.
        if (sharedpreferences.getBoolean("FlicButtonConnectedKey",true)) {
            connect1.setBackground(res.getDrawable(R.drawable.button_own_green));
        } else {
            connect1.setBackground(res.getDrawable(R.drawable.button_own));
        }
        // Shown straight away; showData below sets the name again.
        buttonName.setText(sharedpreferences.getString("FlicButtonNameKey",""));
        if (sharedpreferences.getBoolean("FlicButton2ConnectedKey",true)) {
            connect2.setBackground(res.getDrawable(R.drawable.button_own_green));
        } else {
            connect2.setBackground(res.getDrawable(R.drawable.button_own));
        }
        buttonName2.setText(sharedpreferences.getString("FlicButton2NameKey",""));
        showData();

        // A new Handler is created on every resume, after the old one's pending refresh is
        // removed (a resume need not follow onStop). mStatusChecker posts to whatever mHandler
        // holds at that moment.
        if (mHandler != null) stopRepeatingTask();
        mHandler = new Handler();
        startRepeatingTask();
    }

    /**
     * Fills all labels from the sharedpreferences field, which must already be assigned. Button 1
     * codes map to 0 Flic_action_nothing, 1 reset, 2 alarm, 3 dog, 4 siren, 5 own sound, 11
     * Flic_action_sms, 21 Flic_action_call and 30 Flic_action_navi. A stored double-click code of
     * 21 shows the call label, and a code of 7 shows "?????". A counter of 4 shows the label, a
     * space and "4".
     */
    protected void showData() {
        Resources res = getResources();
        buttonName.setText(sharedpreferences.getString("FlicButtonNameKey",""));
        lastClick.setText(sharedpreferences.getString("FlicButton_last_clickKey",""));
        clickCounter.setText(res.getString(R.string.Flic_number_of_clicks) + " " + String.valueOf(sharedpreferences.getInt("FlicButton_click_counterKey",0)));

        switch (sharedpreferences.getInt("FlicButtonSingleClickKey",0)) {
            case 0:  singleClick.setText(res.getString(R.string.Flic_action_nothing));break;
            case 1:  singleClick.setText(res.getString(R.string.Flic_action_reset));break;
            case 2:  singleClick.setText(res.getString(R.string.Flic_action_alarm));break;
            case 3:  singleClick.setText(res.getString(R.string.Flic_action_dog));break;
            case 4:  singleClick.setText(res.getString(R.string.Flic_action_siren));break;
            case 5:  singleClick.setText(res.getString(R.string.Flic_action_own_sound));break;
            case 11: singleClick.setText(res.getString(R.string.Flic_action_sms));break;
            case 21: singleClick.setText(res.getString(R.string.Flic_action_call));break;
            case 30: singleClick.setText(res.getString(R.string.Flic_action_navi));break;
            default: singleClick.setText("?????");
        }
        switch (sharedpreferences.getInt("FlicButtonDoubleClickKey",0)) {
            case 0:  doubleClick.setText(res.getString(R.string.Flic_action_nothing));break;
            case 1:  doubleClick.setText(res.getString(R.string.Flic_action_reset));break;
            case 2:  doubleClick.setText(res.getString(R.string.Flic_action_alarm));break;
            case 3:  doubleClick.setText(res.getString(R.string.Flic_action_dog));break;
            case 4:  doubleClick.setText(res.getString(R.string.Flic_action_siren));break;
            case 5:  doubleClick.setText(res.getString(R.string.Flic_action_own_sound));break;
            case 11: doubleClick.setText(res.getString(R.string.Flic_action_sms));break;
            case 21: doubleClick.setText(res.getString(R.string.Flic_action_call));break;
            case 30: doubleClick.setText(res.getString(R.string.Flic_action_navi));break;
            default: doubleClick.setText("?????");
        }
        switch (sharedpreferences.getInt("FlicButtonLongClickKey",0)) {
            case 0:  longClick.setText(res.getString(R.string.Flic_action_nothing));break;
            case 1:  longClick.setText(res.getString(R.string.Flic_action_reset));break;
            case 2:  longClick.setText(res.getString(R.string.Flic_action_alarm));break;
            case 3:  longClick.setText(res.getString(R.string.Flic_action_dog));break;
            case 4:  longClick.setText(res.getString(R.string.Flic_action_siren));break;
            case 5:  longClick.setText(res.getString(R.string.Flic_action_own_sound));break;
            case 11: longClick.setText(res.getString(R.string.Flic_action_sms));break;
            case 21: longClick.setText(res.getString(R.string.Flic_action_call));break;
            case 30: longClick.setText(res.getString(R.string.Flic_action_navi));break;
            default: longClick.setText("?????");
        }
        // Button 2 shows nothing while it is not connected, whatever code is stored; here the flag
        // defaults to false, unlike in onResume. Otherwise codes 1, 3, 4, 5 and 9 each pick a
        // start and stop label pair, and any other code blanks both.
        if (!sharedpreferences.getBoolean("FlicButton2ConnectedKey",false)) {
            onClick.setText(res.getString(R.string.Flic_action_nothing));
            offClick.setText(res.getString(R.string.Flic_action_nothing));
        } else if (sharedpreferences.getInt("FlicButton2DownClickKey",0)==1) {
            onClick.setText(res.getString(R.string.Flic_action_reset));
            offClick.setText(res.getString(R.string.Flic_action_reset));
        } else if (sharedpreferences.getInt("FlicButton2DownClickKey",0)==3) {
            onClick.setText(res.getString(R.string.Flic_start_barking));
            offClick.setText(res.getString(R.string.Flic_stop_barking));
        } else if (sharedpreferences.getInt("FlicButton2DownClickKey",0)==4) {
            onClick.setText(res.getString(R.string.Flic_start_siren));
            offClick.setText(res.getString(R.string.Flic_stop_siren));
        } else if (sharedpreferences.getInt("FlicButton2DownClickKey",0)==5) {
            onClick.setText(res.getString(R.string.Flic_start_own_sound));
            offClick.setText(res.getString(R.string.Flic_stop_own_sound));
        } else if (sharedpreferences.getInt("FlicButton2DownClickKey",0)==9) {
            onClick.setText(res.getString(R.string.Flic_reset_or_alarm));
            offClick.setText(res.getString(R.string.Flic_reset_or_alarm));
        } else {
            onClick.setText("");
            offClick.setText("");
        }
        // Button 2's name, last click and counter are refreshed the same way as button 1's.
        buttonName2.setText(sharedpreferences.getString("FlicButton2NameKey",""));
        lastClick2.setText(sharedpreferences.getString("FlicButton2_last_clickKey",""));
        clickCounter2.setText(res.getString(R.string.Flic_number_of_clicks) + " " + String.valueOf(sharedpreferences.getInt("FlicButton2_click_counterKey",0)));

    }

    /**
     * Stops the refresh loop; onResume starts a new one.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopRepeatingTask();
    }

    // Load the OverFlow Menu:
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        // Returning true lets the inflated menu show.
        return true;
    }

    // what happens when an a overflow item is selected:
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item opens its screen on top of this one and reports the item as handled;
        // action_flic starts another FlicActivity instance. Any other id goes to the superclass.
        switch(item.getItemId()) {
            case R.id.action_placeMoni:
                Intent PLMIntent = new Intent(this, PlaceMoniActivity.class);
                startActivity(PLMIntent);
                return true;
            case R.id.action_remoteSMS:
                Intent SMSIntent = new Intent(this, RemoteSMSActivity.class);
                startActivity(SMSIntent);
                return true;
            case R.id.action_flic:
                Intent FLICIntent = new Intent(this, FlicActivity.class);
                startActivity(FLICIntent);
                return true;
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;
            case R.id.action_settings2:
                Intent settings2Intent = new Intent(this, Settings_2Activity.class);
                startActivity(settings2Intent);
                return true;
            case R.id.action_settings3:
                Intent settings3Intent = new Intent(this, Settings_3Activity.class);
                startActivity(settings3Intent);
                return true;
            case R.id.action_settings4:
                Intent settings4Intent = new Intent(this, Settings_4Activity.class);
                startActivity(settings4Intent);
                return true;
            case R.id.action_feedback:
                Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
                startActivity(feedbackIntent);
                return true;
            case R.id.action_help:
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                return true;
            case R.id.action_main:
                Intent myIntent = new Intent(this, MainActivity.class);
                startActivity(myIntent);
                return true;
            case R.id.action_terms:
                Intent termsIntent = new Intent(this, TermsActivity.class);
                startActivity(termsIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
