/*
 * Shows and edits the app's settings screen, keeping every value in the private SharedPreferences
 * file "SelreDor_SP_V1", which other screens also read. onCreate loads the stored values into
 * checkboxes and buttons and wires listeners that write changes back with apply(). The public
 * methods that take a View open dialogs for notification text, home location, battery limit, dog
 * name, picture and password, and each saves only from its positive button. A stored lock flag
 * (PasswordLockedKey, treated as locked when absent) makes the same thirteen controls unclickable
 * in onCreate, setPassword and onResume. The picture path runs from selectImage through a gallery
 * pick to onActivityResult, which scales the image and writes it to dog.png on external storage;
 * the static compress flag carries the chosen size mode across that round trip.
 */
package com.selredor.main_free;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;

public class SettingsActivity extends AppCompatActivity {

    private CheckBox    permDogBark;
    private CheckBox    permHomeLocNavi;
    private CheckBox    permNotif;
    private CheckBox    permSportMode;
    private CheckBox    permSportModeStop;
    /**
     * Static, so the size mode chosen in selectImage's dialog outlives this instance for as long
     * as the process lives, and is still readable when onActivityResult runs after the gallery
     * returns. True means a square of half the screen width minus 8 pixels; false means the
     * image's own size, capped at the screen size.
     */
    private static Boolean compress = false;
    private Button      powerMode;
    private Button      btnBatLowLim;
    private Button      openSettings;
    private Button      setHome;
    private Button      setNotifLines;
    private Button      setNotifLines2;
    private Button      btnSelectImage;
    private Button      btnDogName;
    private TextView    dogName;
    private TextView    notifLines2Txt;
    private TextView    passwordLock;
    private TextView    passwordInfo;
    private Resources   res;
    private SharedPreferences   sharedpreferences;
    /**
     * bitmap holds the last gallery image, turned upright if it was landscape; bitmap2 holds the
     * scaled copy that is shown and written to dog.png.
     */
    private Bitmap      bitmap;
    private Bitmap      bitmap2;
    /**
     * These four are filled in setHome's Save handler from the LocAcc2Key, LocLati2Key,
     * LocLong2Key and LocTime2Key preferences, overwriting whatever the GPS read put into latitude
     * and longitude.
     */
    private float       accuracy;
    private double      longitude;
    private double      latitude;
    private long        locTime;
    private ImageView   imageview;
    private File        destination = null;
    private String      imgPath = null;
    private InputStream inputStreamImg;
    /**
     * The two permission codes are matched in onRequestPermissionsResult. onActivityResult
     * branches on PICK_IMAGE_CAMERA and PICK_IMAGE_GALLERY, and selectImage starts its picks with
     * PICK_IMAGE_GALLERY.
     */
    private static final int CAMERA_PERMISSIONS_REQUEST = 20;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST = 21;
    protected static final int PICK_IMAGE_CAMERA     = 1;
    protected static final int PICK_IMAGE_GALLERY   = 2;
    protected static final int PICK_FLIC_SOUND  = 3;
    /**
     * A new tracker is created on each setHome call, and each of that dialog's three buttons calls
     * stopUsingGPS on it.
     */
    GPSTracker2 gps;


    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar has run, so these
        // two lines must keep this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set after the up button is enabled, so this icon replaces the default up arrow.
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        res = getResources();
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));


        permNotif = findViewById(R.id.permNotifCheckBox);
        permSportMode = findViewById(R.id.permSportModeCheckBox);
        permSportModeStop = findViewById(R.id.permSportModeStopCheckBox);
        permHomeLocNavi = findViewById(R.id.permHomeLocNaviCheckBox);
        permDogBark = findViewById(R.id.permDogBarkCheckBox);

        setHome = findViewById(R.id.setHome);
        openSettings = findViewById(R.id.openSettings);
        setNotifLines = findViewById(R.id.btnNotifLines);
        notifLines2Txt = findViewById(R.id.notifLines2Txt);
        setNotifLines2 = findViewById(R.id.btnNotifLines2);
        powerMode = findViewById(R.id.btnPowerMode);
        btnBatLowLim = findViewById(R.id.btnBatLowLim);

        imageview = findViewById(R.id.imageViewDog);
        btnSelectImage = findViewById(R.id.btnPicture);
        btnDogName = findViewById(R.id.btnDogName);
        dogName = findViewById(R.id.dogName);
        passwordLock = findViewById(R.id.PasswordLock);
        passwordInfo = findViewById(R.id.passWordInfo);

        res = getResources();

        // The activity and the application context open the same named file. Every listener below
        // re-opens it by the same name, so renaming it here alone would split the settings.
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        // Each checkbox shows its stored flag and falls back to false when the key is absent, so
        // on first run all five are unchecked.
        permNotif.setChecked(sharedpreferences.getBoolean("EnableNotifKey", false));
        permSportMode.setChecked(sharedpreferences.getBoolean("EnableSportModeKey", false));
        permSportModeStop.setChecked(sharedpreferences.getBoolean("SportModeStopKey", false));
        permHomeLocNavi.setChecked(sharedpreferences.getBoolean("HomeLocNaviKey", false));
        permDogBark.setChecked(sharedpreferences.getBoolean("EnableDogBarkKey", false));
        dogName.setText(sharedpreferences.getString("dogNameKey", ""));
        // The button label is the stored battery limit, which is 0 when batLowLim has never saved
        // one.
        btnBatLowLim.setText ( String.valueOf ( sharedpreferences.getInt("BatLowLimitKey", 0) ) );

        // An absent HomeLocKey counts as set, so the button is green on first run. setHome's Save
        // handler writes false when the last fix is stale, which turns the button grey.
        if ( sharedpreferences.getBoolean("HomeLocKey", true) ) {setHome.setBackground(res.getDrawable(R.drawable.button_own_green));} else {setHome.setBackground(res.getDrawable(R.drawable.button_own));}

        // A missing lock flag counts as locked, so a fresh install starts with all thirteen
        // controls unclickable. onResume runs right after onCreate and repeats this block with the
        // text colours added, so the two blocks must change together.
        if (sharedpreferences.getBoolean("PasswordLockedKey", true) ) {   // password locked
            passwordLock.setText(res.getString(R.string.PasswordLocked));
            // setClickable(false) stops taps on these views, including the layout click handlers
            // that take a View below. The views stay visible, and passwordInfo is shown to explain
            // why.
            permNotif.setClickable(false);
            permSportMode.setClickable(false);
            permSportModeStop.setClickable(false);
            permHomeLocNavi.setClickable(false);
            permDogBark.setClickable(false);
            setHome.setClickable(false);
            setNotifLines.setClickable(false);
            setNotifLines2.setClickable(false);
            openSettings.setClickable(false);
            powerMode.setClickable(false);
            btnSelectImage.setClickable(false);
            btnDogName.setClickable(false);
            btnBatLowLim.setClickable(false);
            passwordInfo.setVisibility(View.VISIBLE);
        } else {    // password unlocked
            passwordLock.setText(res.getString(R.string.PasswordUnLocked));
            permNotif.setClickable(true);
            permSportMode.setClickable(true);
            permSportModeStop.setClickable(true);
            permHomeLocNavi.setClickable(true);
            permDogBark.setClickable(true);
            setHome.setClickable(true);
            setNotifLines.setClickable(true);
            setNotifLines2.setClickable(true);
            openSettings.setClickable(true);
            powerMode.setClickable(true);
            btnSelectImage.setClickable(true);
            btnDogName.setClickable(true);
            btnBatLowLim.setClickable(true);
            passwordInfo.setVisibility(View.GONE);
        }


        // The battery-optimisation check exists from API 23 (M). The button is yellow with
        // "Disable" while the app is still optimised and green with "Done" once it is exempt.
        // onResume does not repeat this, so the button only refreshes when the activity is created
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
          if ( !pm.isIgnoringBatteryOptimizations(packageName) ) {
            powerMode.setBackground( ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_own_yellow) );
            powerMode.setText(res.getString(R.string.Disable));
          } else {
            powerMode.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_own_green));
            powerMode.setText(res.getString(R.string.Done));
          }
        }



        // This dialog appears every time the activity is created while the app is not exempt. Its
        // OK button asks the system to exempt this package; dismissing it changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
            if ( !pm.isIgnoringBatteryOptimizations(packageName) ) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(res.getString(R.string.BatOpt_titel));
                builder.setMessage(res.getString(R.string.BatOpt_text));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        String packageName = getPackageName();

                        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The "package:" data names the app that the system exemption request is
                        // for.
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivity(intent);
                    }

                });
                builder.show();
            }
        }


        // Select Picture
        if ( sharedpreferences.getBoolean("PictureSelectedKey", true) ) {
            try {
                File file = new File(Environment.getExternalStorageDirectory(),"dog.png");
                Bitmap bm;
                BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                bm = BitmapFactory.decodeFile(file.getAbsolutePath(), btmapOptions);
                imageview.setImageBitmap(bm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Only when the key is false: the bundled dog_1 drawable is shown and nothing is
            // written to storage.
            Bitmap bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.dog_1);
            imageview.setImageBitmap(bitmap);
        }



        // Click listeners on a checkbox run after it toggles, so isChecked() here already reports
        // the new state.
        permNotif.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Re-reads the same preferences file as the field; every screen uses the
                // "SelreDor_SP_V1" name, so changing it splits the settings.
                SharedPreferences sharedpreferences = getSharedPreferences( "SelreDor_SP_V1", Context.MODE_PRIVATE );
                SharedPreferences.Editor prefsEditor = sharedpreferences.edit();
                Context context = getApplicationContext();

                if ( permNotif.isChecked() ) {
                    prefsEditor.putBoolean("EnableNotifKey", true ) ;
                    prefsEditor.apply();
                    // All of the app's notifications are cleared first, so the addNotification
                    // call below starts from an empty tray.
                    NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                    mNotifyMgr.cancelAll();

                    // actual status
                    String    startPause = sharedpreferences.getString("startPauseTimeKey", "");
                    String    endPause = sharedpreferences.getString("endPauseTimeKey", "");
                    // Rebuilds the notification from the stored state: onOffKey (on when absent),
                    // RestTimeSecKey (0 when absent), the Sub.checkPause result for the stored
                    // pause window, and Phone1Key.
                    Sub.addNotification(SettingsActivity.this.getApplicationContext(), sharedpreferences.getBoolean("onOffKey", true) , sharedpreferences.getInt("RestTimeSecKey", 0), Sub.checkPause(startPause, endPause), sharedpreferences.getString("Phone1Key", "") );

                    if ( !sharedpreferences.getBoolean("onOffKey", false) ) { // if Off -> start moni alarm (wake up if it not active)
                        // The PendingIntent is matched by request code 0 plus the explicit
                        // AlarmReceiverMoni intent. FLAG_NO_CREATE returns null when no match
                        // exists, so an alarm that is already pending is left alone. Otherwise
                        // FLAG_CANCEL_CURRENT builds a fresh one, and it is set 2*60*1000 = 120000
                        // ms after elapsedRealtime(), waking the device if needed.
                        int alarmRequestCode = 0;
                        Intent intentMoniAlarm = new Intent(getApplicationContext(), AlarmReceiverMoni.class);
                        boolean alarmIsAlreadyActive = (PendingIntent.getBroadcast(context, alarmRequestCode, intentMoniAlarm, PendingIntent.FLAG_NO_CREATE) != null);
                        if (!alarmIsAlreadyActive ) { // if still active -> do nothing
                            PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, alarmRequestCode, intentMoniAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mAlarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                            mAlarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2*60*1000, mAlarmSender); //wake up in 2 min
                        }
                    }
                } else {
                    // Unchecking only stores false and clears the notifications; the monitoring
                    // alarm set above is not cancelled here.
                    prefsEditor.putBoolean("EnableNotifKey", false ) ;
                    prefsEditor.apply();
                    NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    mNotifyMgr.cancelAll();
                }
            }
        });



        permSportMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences sharedpreferences = getSharedPreferences( "SelreDor_SP_V1", Context.MODE_PRIVATE );
                SharedPreferences.Editor prefsEditor = sharedpreferences.edit();

                // Turning sport mode on stores one flag. Turning it off also clears SportModeKey
                // and SportModeDisSensorsKey and restores RestTimeSecKey from setTimeKey (0 when
                // absent), all in one apply, so readers see the four values change together.
                if ( permSportMode.isChecked() ) {
                    prefsEditor.putBoolean("EnableSportModeKey", true ) ;
                    prefsEditor.apply();
                } else {
                    prefsEditor.putBoolean("EnableSportModeKey", false ) ;
                    prefsEditor.putBoolean("SportModeKey", false ) ;
                    prefsEditor.putBoolean("SportModeDisSensorsKey", false ) ;
                    prefsEditor.putInt("RestTimeSecKey", sharedpreferences.getInt("setTimeKey", 0) ) ;
                    Log.d("Testing: ", "Sport Mode Off");
                    Toast.makeText(getApplicationContext(), "Sport Mode Off", Toast.LENGTH_LONG).show();
                    prefsEditor.apply();
                }
            }
        });


        permSportModeStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences sharedpreferences = getSharedPreferences( "SelreDor_SP_V1", Context.MODE_PRIVATE );
                SharedPreferences.Editor prefsEditor = sharedpreferences.edit();

                // A plain mirror of the checkbox into SportModeStopKey; nothing else reacts here.
                if ( permSportModeStop.isChecked() ) {
                    prefsEditor.putBoolean("SportModeStopKey", true ) ;
                    prefsEditor.apply();
                } else {
                    prefsEditor.putBoolean("SportModeStopKey", false ) ;
                    prefsEditor.apply();
                }
            }
        });


        permHomeLocNavi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences sharedpreferences = getSharedPreferences( "SelreDor_SP_V1", Context.MODE_PRIVATE );
                SharedPreferences.Editor prefsEditor = sharedpreferences.edit();

                // A plain mirror of the checkbox into HomeLocNaviKey.
                if ( permHomeLocNavi.isChecked() ) {
                    prefsEditor.putBoolean("HomeLocNaviKey", true ) ;
                    prefsEditor.apply();
                } else {
                    prefsEditor.putBoolean("HomeLocNaviKey", false ) ;
                    prefsEditor.apply();
                }
            }
        });


        permDogBark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences sharedpreferences = getSharedPreferences( "SelreDor_SP_V1", Context.MODE_PRIVATE );
                SharedPreferences.Editor prefsEditor = sharedpreferences.edit();
                if ( permDogBark.isChecked() ) {

                    // Plays the koira sound as a preview when the feature is switched on.
                    // MediaPlayer.create returns null on failure; the resulting exception is
                    // caught, and the flag below is still saved.
                    try {
                        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.koira);
                        // A freshly created player is not yet playing, so this branch normally
                        // falls through to start().
                        if (mp.isPlaying()) {
                            mp.stop();
                            mp.release();
                            mp = MediaPlayer.create(getApplicationContext(), R.raw.koira);
                        }
                        // The player is handed to Sub.RELEASE_WHEN_DONE as its completion
                        // listener, so nothing here keeps a reference to it.
                        mp.setOnCompletionListener(Sub.RELEASE_WHEN_DONE);
                        mp.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    prefsEditor.putBoolean("EnableDogBarkKey", true ) ;
                    prefsEditor.apply();
                } else {
                    prefsEditor.putBoolean("EnableDogBarkKey", false ) ;
                    prefsEditor.apply();
                }
            }
        });



        // Only the picture button is wired in code. The other buttons use the View-argument
        // methods below, which have the signature of layout click handlers.
        btnSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              selectImage();
            }
        });

    }

    //----------------------------------------------------------------------------------------------------
    public void setNotifLines(View v) {

        // Edits the first notification: a title, six lines, an ICE number and two flags. The
        // editor is captured by the Save listener, so nothing is written until Save is pressed and
        // the number passes its length check.
        SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedpreferences.edit();

        // The view is inflated with no parent because the dialog adopts it through setView.
        final View viewPopUp = LayoutInflater.from(this).inflate(R.layout.notif_lines_input, null);

        TextView notifInfo= viewPopUp.findViewById(R.id.notifInfo);
        final EditText title = viewPopUp.findViewById(R.id.editTitle1);
        final EditText input1 = viewPopUp.findViewById(R.id.editText1);
        final EditText input2 = viewPopUp.findViewById(R.id.editText2);
        final EditText input3 = viewPopUp.findViewById(R.id.editText3);
        final EditText input4 = viewPopUp.findViewById(R.id.editText4);
        final EditText input5 = viewPopUp.findViewById(R.id.editText5);
        final EditText input6 = viewPopUp.findViewById(R.id.editText6);
        final EditText iceNumber = viewPopUp.findViewById(R.id.editICE);
        final CheckBox  enaNotif = viewPopUp.findViewById(R.id.enable1_CheckBox);
        final CheckBox  enaICE = viewPopUp.findViewById(R.id.enaCallIceCheckBox);
        final CheckBox  copyContact = viewPopUp.findViewById(R.id.copyContact1CheckBox);
        final CheckBox  copyToTitle = viewPopUp.findViewById(R.id.copyToTitleCheckBox);


        // Each field is prefilled from its key, empty or unchecked when the key is absent, so an
        // untouched Save writes the same values back.
        title.setText(sharedpreferences.getString("Notif1_titleKey", ""), TextView.BufferType.EDITABLE);
        input1.setText(sharedpreferences.getString("NotifLine1Key", ""), TextView.BufferType.EDITABLE);
        input2.setText(sharedpreferences.getString("NotifLine2Key", ""), TextView.BufferType.EDITABLE);
        input3.setText(sharedpreferences.getString("NotifLine3Key", ""), TextView.BufferType.EDITABLE);
        input4.setText(sharedpreferences.getString("NotifLine4Key", ""), TextView.BufferType.EDITABLE);
        input5.setText(sharedpreferences.getString("NotifLine5Key", ""), TextView.BufferType.EDITABLE);
        input6.setText(sharedpreferences.getString("NotifLine6Key", ""), TextView.BufferType.EDITABLE);
        iceNumber.setText(sharedpreferences.getString("Notif1_iceKey", ""), TextView.BufferType.EDITABLE);
        enaNotif.setChecked(sharedpreferences.getBoolean("Notif1_enabledKey", false));
        enaICE.setChecked(sharedpreferences.getBoolean("EnableNotifActionKey", false));

        // The info label opens a second dialog that only shows seven hint strings. Nothing typed
        // into those fields is read back or saved.
        notifInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Resources res = getResources();
                final View viewPopUp = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.notif_info, null);
                EditText input1 = viewPopUp.findViewById(R.id.editText1);
                EditText input2 = viewPopUp.findViewById(R.id.editText2);
                EditText input3 = viewPopUp.findViewById(R.id.editText3);
                EditText input4 = viewPopUp.findViewById(R.id.editText4);
                EditText input5 = viewPopUp.findViewById(R.id.editText5);
                EditText input6 = viewPopUp.findViewById(R.id.editText6);
                EditText input7 = viewPopUp.findViewById(R.id.editText7);

                input1.setText(res.getString(R.string.Notif_hint_html_1), TextView.BufferType.EDITABLE );
                input2.setText(res.getString(R.string.Notif_hint_html_2), TextView.BufferType.EDITABLE );
                input3.setText(res.getString(R.string.Notif_hint_html_3), TextView.BufferType.EDITABLE );
                input4.setText(res.getString(R.string.Notif_hint_html_4), TextView.BufferType.EDITABLE );
                input5.setText(res.getString(R.string.Notif_hint_html_5), TextView.BufferType.EDITABLE );
                input6.setText(res.getString(R.string.Notif_hint_html_6), TextView.BufferType.EDITABLE );
                input7.setText(res.getString(R.string.Notif_hint_html_7), TextView.BufferType.EDITABLE );

                android.support.v7.app.AlertDialog.Builder alertDialogBuilder2 = new android.support.v7.app.AlertDialog.Builder(SettingsActivity.this);
                alertDialogBuilder2.setView(viewPopUp)
                        .setPositiveButton(res.getString(R.string.Ok),  new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                return;
                            }
                        }) ;
                alertDialogBuilder2.show();
            }
        });


        // Copies Phone1Key into the ICE field only at the moment the box becomes checked.
        // Unchecking leaves the copied text in place.
        copyContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( copyContact.isChecked() ) {
                    iceNumber.setText(sharedpreferences.getString("Phone1Key", ""));
                }
            }
        });


        // Builds the title from the Notif_lockICE string plus the ICE field's text at the time of
        // the click. Editing the number afterwards does not update the title unless the box is
        // toggled again.
        copyToTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( copyToTitle.isChecked() ) {
                    title.setText(res.getString(R.string.Notif_lockICE) + iceNumber.getText().toString());
                }
            }
        });


        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(SettingsActivity.this);
        alertDialogBuilder.setView(viewPopUp)
                .setPositiveButton(res.getString(R.string.Save),  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // An ICE number of 1 to 4 characters is rejected: the toast shows and
                        // nothing is saved, even though the dialog still closes. An empty field or
                        // one of 5 or more characters is accepted. For example, "112" is rejected
                        // and "" is saved as empty.
                        if ( iceNumber.length() > 0  && iceNumber.length() < 5 ) {
                            Toast.makeText(getApplicationContext() , res.getString(R.string.Phone_number_too_short), Toast.LENGTH_LONG).show();
                        }  else {
                            prefsEditor.putString("Notif1_titleKey", title.getText().toString());
                            prefsEditor.putString("NotifLine1Key", input1.getText().toString() );
                            prefsEditor.putString("NotifLine2Key", input2.getText().toString() );
                            prefsEditor.putString("NotifLine3Key", input3.getText().toString() );
                            prefsEditor.putString("NotifLine4Key", input4.getText().toString() );
                            prefsEditor.putString("NotifLine5Key", input5.getText().toString() );
                            prefsEditor.putString("NotifLine6Key", input6.getText().toString() );
                            prefsEditor.putString("Notif1_iceKey", iceNumber.getText().toString() );

                            // Each flag is written explicitly, so unchecking stores false rather
                            // than leaving an old true behind.
                            if ( enaNotif.isChecked() ) {
                                prefsEditor.putBoolean("Notif1_enabledKey", true);
                            } else {
                                prefsEditor.putBoolean("Notif1_enabledKey", false);
                            }

                            if ( enaICE.isChecked() ) {
                                prefsEditor.putBoolean("EnableNotifActionKey", true);
                            } else {
                                prefsEditor.putBoolean("EnableNotifActionKey", false);
                            }

                            // apply() updates the in-memory preferences at once, so the
                            // EnableNotifKey and state reads just below already see the values
                            // saved here.
                            prefsEditor.apply();
                            NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                            mNotifyMgr.cancelAll();

                            // The notification is rebuilt only when EnableNotifKey is set.
                            // Otherwise the tray stays cleared by the cancelAll above.
                            if ( sharedpreferences.getBoolean("EnableNotifKey", true) ) { //  actual status -> Update notification
                                String startPause = sharedpreferences.getString("startPauseTimeKey", "");
                                String endPause = sharedpreferences.getString("endPauseTimeKey", "");
                                Sub.addNotification(SettingsActivity.this.getApplicationContext(), sharedpreferences.getBoolean("onOffKey", true), sharedpreferences.getInt("RestTimeSecKey", 0), Sub.checkPause(startPause, endPause), sharedpreferences.getString("Phone1Key", ""));
                            }

                        }
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    // Cancel discards every edit, because nothing was put into the editor before
                    // Save.
                    public void onClick(DialogInterface dialog, int id) { }
                });
        alertDialogBuilder.show();
    }



    //----------------------------------------------------------------------------------------------------
    public void setNotifLines2(View v) {

            // This dialog needs API 24 (N). On older systems only a toast appears, using the res
            // field set in onCreate.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

				SharedPreferences sharedpreferences = getSharedPreferences ( "SelreDor_SP_V1", Context.MODE_PRIVATE );
				SharedPreferences.Editor prefsEditor = sharedpreferences.edit();

				final View viewPopUp = LayoutInflater.from ( this ).inflate ( R.layout.notif_lines_input2, null );
				TextView notifInfo = (TextView) viewPopUp.findViewById ( R.id.notifInfo );
				final EditText title1 = (EditText) viewPopUp.findViewById ( R.id.editTitle1 );
				final EditText text1 = (EditText) viewPopUp.findViewById ( R.id.editText1 );
				final EditText title2 = (EditText) viewPopUp.findViewById ( R.id.editTitle2 );
				final EditText text2 = (EditText) viewPopUp.findViewById ( R.id.editText2 );
				final CheckBox enaNotif1 = (CheckBox) viewPopUp.findViewById ( R.id.enable1_CheckBox );
				final CheckBox enaNotif2 = (CheckBox) viewPopUp.findViewById ( R.id.enable2_CheckBox );

				// Edits two more notifications, stored as the Notif2_* and Notif3_* keys. Both
				// enable flags count as true when absent, unlike the first notification's flag.
				title1.setText ( sharedpreferences.getString ( "Notif2_titleKey", "" ), TextView.BufferType.EDITABLE );
				text1.setText ( sharedpreferences.getString ( "Notif2_textKey", "" ), TextView.BufferType.EDITABLE );
				title2.setText ( sharedpreferences.getString ( "Notif3_titleKey", "" ), TextView.BufferType.EDITABLE );
				text2.setText ( sharedpreferences.getString ( "Notif3_textKey", "" ), TextView.BufferType.EDITABLE );
				enaNotif1.setChecked ( sharedpreferences.getBoolean ( "Notif2_enabledKey", true ) );
				enaNotif2.setChecked ( sharedpreferences.getBoolean ( "Notif3_enabledKey", true ) );

				// Opens the same read-only hint dialog as setNotifLines; nothing entered there is
				// stored.
				notifInfo.setOnClickListener ( new View.OnClickListener () {
					public void onClick ( View v ) {
						Resources res = getResources ();
						final View viewPopUp = LayoutInflater.from ( SettingsActivity.this ).inflate ( R.layout.notif_info, null );
						EditText input1 = (EditText) viewPopUp.findViewById ( R.id.editText1 );
						EditText input2 = (EditText) viewPopUp.findViewById ( R.id.editText2 );
						EditText input3 = (EditText) viewPopUp.findViewById ( R.id.editText3 );
						EditText input4 = (EditText) viewPopUp.findViewById ( R.id.editText4 );
						EditText input5 = (EditText) viewPopUp.findViewById ( R.id.editText5 );
						EditText input6 = (EditText) viewPopUp.findViewById ( R.id.editText6 );
						EditText input7 = (EditText) viewPopUp.findViewById ( R.id.editText7 );

						input1.setText ( res.getString ( R.string.Notif_hint_html_1 ), TextView.BufferType.EDITABLE );
						input2.setText ( res.getString ( R.string.Notif_hint_html_2 ), TextView.BufferType.EDITABLE );
						input3.setText ( res.getString ( R.string.Notif_hint_html_3 ), TextView.BufferType.EDITABLE );
						input4.setText ( res.getString ( R.string.Notif_hint_html_4 ), TextView.BufferType.EDITABLE );
						input5.setText ( res.getString ( R.string.Notif_hint_html_5 ), TextView.BufferType.EDITABLE );
						input6.setText ( res.getString ( R.string.Notif_hint_html_6 ), TextView.BufferType.EDITABLE );
						input7.setText ( res.getString ( R.string.Notif_hint_html_7 ), TextView.BufferType.EDITABLE );

						android.support.v7.app.AlertDialog.Builder alertDialogBuilder2 = new android.support.v7.app.AlertDialog.Builder ( SettingsActivity.this );
						alertDialogBuilder2.setView ( viewPopUp )
								.setPositiveButton ( res.getString ( R.string.Ok ), new DialogInterface.OnClickListener () {
									public void onClick ( DialogInterface dialog, int id ) {
										return;
									}
								} );
						alertDialogBuilder2.show ();
					}
				} );


				android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder ( SettingsActivity.this );
				alertDialogBuilder.setView ( viewPopUp )
						.setPositiveButton ( res.getString ( R.string.Save ), new DialogInterface.OnClickListener () {
							public void onClick ( DialogInterface dialog, int id ) {

								// These titles and texts are saved without any length or content
								// check.
								prefsEditor.putString ( "Notif2_titleKey", title1.getText ().toString () );
								prefsEditor.putString ( "Notif2_textKey", text1.getText ().toString () );
								prefsEditor.putString ( "Notif3_titleKey", title2.getText ().toString () );
								prefsEditor.putString ( "Notif3_textKey", text2.getText ().toString () );

								if ( enaNotif1.isChecked () ) {
									prefsEditor.putBoolean ( "Notif2_enabledKey", true );
								} else {
									prefsEditor.putBoolean ( "Notif2_enabledKey", false );
								}

								if ( enaNotif2.isChecked () ) {
									prefsEditor.putBoolean ( "Notif3_enabledKey", true );
								} else {
									prefsEditor.putBoolean ( "Notif3_enabledKey", false );
								}
								// Applied before the rebuild below, so addNotification reads the
								// new texts through the shared preferences.
								prefsEditor.apply ();

								NotificationManager mNotifyMgr = (NotificationManager) getApplicationContext ().getSystemService ( NOTIFICATION_SERVICE );
								mNotifyMgr.cancelAll ();

								// As in setNotifLines, the notification is rebuilt only while
								// notifications are enabled, after all were cancelled above.
								if ( sharedpreferences.getBoolean ( "EnableNotifKey", true ) ) { //  actual status
									String startPause = sharedpreferences.getString ( "startPauseTimeKey", "" );
									String endPause = sharedpreferences.getString ( "endPauseTimeKey", "" );
									Sub.addNotification ( SettingsActivity.this.getApplicationContext (), sharedpreferences.getBoolean ( "onOffKey", true ), sharedpreferences.getInt ( "RestTimeSecKey", 0 ), Sub.checkPause ( startPause, endPause ), sharedpreferences.getString ( "Phone1Key", "" ) );
								}
							}
						} )
						.setNegativeButton ( res.getString ( R.string.Cancel ), new DialogInterface.OnClickListener () {
							public void onClick ( DialogInterface dialog, int id ) {
							}
						} );
				alertDialogBuilder.show ();

			} else {
                Toast.makeText(getApplicationContext() , res.getString(R.string.Toast_not_possible), Toast.LENGTH_LONG).show();
			}
    }


    //---------------------------------------------------------------------------------------------
    public void setHome(View v) {

        // Lets the user keep the latest stored location fix as home, view that fix on a map, or
        // navigate to the saved home. Coordinates are stored as the raw long bits of a double
        // (Double.doubleToLongBits form), which is why each read goes through
        // Double.longBitsToDouble.
        SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        final View viewPopUp = LayoutInflater.from(this).inflate(R.layout.set_homeloc, null);
        Button btnMap = viewPopUp.findViewById(R.id.btnMap);

        // latitude and longitude set here are replaced by the stored fix when Save is pressed; the
        // tracker is mainly kept so each button can stop it.
        gps = new GPSTracker2(SettingsActivity.this);
        if(gps.canGetLocation()){
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }
        // The map button opens a maps web query for the latest stored fix (LocLati2Key and
        // LocLong2Key), not the saved home. An absent key reads as bits 0, which is 0.0.
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);

                    String urlString = "http://maps.google.com/maps?q=";
                    // The pattern gives five decimals. Replacing a comma with a dot and the
                    // Unicode minus sign (U+2212) with an ASCII hyphen keeps the URL numeric in
                    // locales that format differently; for example, "48,10000" becomes "48.10000".
                    DecimalFormat df = new DecimalFormat("#0.00000");
                    double latitude = Double.longBitsToDouble( sharedpreferences.getLong("LocLati2Key", 0) );
                    String urlStringLat = df.format(latitude).replace(",", ".").replace("\u2212", "-");
                    double longitude = Double.longBitsToDouble( sharedpreferences.getLong("LocLong2Key", 0) );
                    String urlStringLon = df.format(longitude).replace(",", ".").replace("\u2212", "-");
                    String url = urlString + urlStringLat + "," + urlStringLon;
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        });

        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(SettingsActivity.this);
        alertDialogBuilder.setTitle(res.getString(R.string.Notif_set_home_loc));
        alertDialogBuilder.setView(viewPopUp);
        alertDialogBuilder.setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = sharedpreferences.edit();
                        // The candidate home is the last stored fix, not a fresh reading. Its age
                        // is now minus LocTime2Key, in milliseconds.
                        latitude = Double.longBitsToDouble( sharedpreferences.getLong("LocLati2Key", 0) );
                        longitude = Double.longBitsToDouble( sharedpreferences.getLong("LocLong2Key", 0) );
                        accuracy = sharedpreferences.getFloat("LocAcc2Key", 0);
                        locTime = sharedpreferences.getLong ("LocTime2Key", 0);
                        gps.stopUsingGPS();

                        // A stale fix clears the home (both coordinates written as bits 0,
                        // HomeLocKey false) and greys the button. The toast shows the age in
                        // seconds: an age of 125000 ms shows "125". Any age above 9999000 ms shows
                        // ">9999", including the case where no fix time was ever stored and
                        // locTime is 0.
                        if ( ( System.currentTimeMillis() - locTime ) > 60000  ) { // older than 1 min

                            String    time_text = String.valueOf ( (System.currentTimeMillis() - locTime) / 1000 );
                            if ( ( System.currentTimeMillis() - locTime ) > 9999000 ) {time_text = ">9999";}

                            Toast.makeText(getApplicationContext() , res.getString(R.string.Toast_Loc_too_old_home) + time_text + res.getString(R.string.Toast_Loc_too_old2_home), Toast.LENGTH_LONG).show();
                            prefsEditor.putLong( "HomeLocLatiKey", 0 );
                            prefsEditor.putLong("HomeLocLongKey",  0 );
                            prefsEditor.putBoolean("HomeLocKey", false);
                            prefsEditor.apply();
                            setHome.setBackground(res.getDrawable(R.drawable.button_own));


                        } else if (accuracy < 100) {
                            // A fresh fix is kept only when its accuracy is under 100, which the
                            // toast below reports in metres. The raw long bits are copied
                            // unchanged, so no precision is lost.
                            prefsEditor.putLong("HomeLocLatiKey", sharedpreferences.getLong("LocLati2Key", 0)  );
                            prefsEditor.putLong("HomeLocLongKey",  sharedpreferences.getLong("LocLong2Key", 0)  );
                            prefsEditor.putBoolean("HomeLocKey", true);
                            prefsEditor.apply();

                            // The display string ends up as "\nLat: <lat>\nLong: <lon>". For
                            // example, 48.1 and -2.5 give "\nLat: 48.10000\nLong: -2.50000".
                            String dispPos= "";
                            DecimalFormat df = new DecimalFormat("#0.00000");
                            dispPos = dispPos + df.format(latitude).replace(",", ".").replace("\u2212", "-") + "\nLong: ";
                            dispPos = dispPos + df.format(longitude).replace(",", ".").replace("\u2212", "-");
                            dispPos = "\nLat: " + dispPos;
                            Toast.makeText(getApplicationContext() , res.getString(R.string.Toast_home_is_set) + dispPos, Toast.LENGTH_LONG).show();
                            Log.d("SettingsAct: HomePos: ", dispPos);
                            setHome.setBackground(res.getDrawable(R.drawable.button_own_green));

                        } else {
                            // A fresh but inaccurate fix leaves the previous home and the button
                            // colour untouched.
                            Toast.makeText(getApplicationContext() , res.getString(R.string.Toast_Acc_too_bad_home) + String.valueOf(accuracy) + "m", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNeutralButton(res.getString(R.string.Navi), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Navigation needs both stored bit patterns to be non-zero. Zero is what a
                    // stale Save writes and what an absent key returns, so a home at exactly 0.0
                    // also counts as unset. The URI asks for walking mode with "&mode=w".
                    if ( sharedpreferences.getLong("HomeLocLatiKey", 0) != 0 && sharedpreferences.getLong("HomeLocLongKey",  0) != 0 ) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            String navigation = "google.navigation:q=";
                            DecimalFormat df = new DecimalFormat("#0.00000");
                            double homeLat = Double.longBitsToDouble( sharedpreferences.getLong("HomeLocLatiKey", 0) );
                            String homeLatStr = df.format(homeLat).replace(",", ".").replace("\u2212", "-");
                            double homeLon = Double.longBitsToDouble( sharedpreferences.getLong("HomeLocLongKey", 0) );
                            String homeLonStr = df.format(homeLon).replace(",", ".").replace("\u2212", "-");
                            String uri = navigation + homeLatStr + "," + homeLonStr + "&mode=w";
                            intent.setData(Uri.parse(uri));
                            startActivity(intent);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(getApplicationContext() , res.getString(R.string.Toast_home_is_not_set), Toast.LENGTH_LONG).show();
                    }
                    // Navi and Cancel both stop the tracker and close the dialog; Save stops it
                    // inside its own handler.
                    gps.stopUsingGPS();
                    dialog.cancel();
                }
            })

            .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    gps.stopUsingGPS();
                    dialog.cancel();
                }
            });


        // Built with create() so the three buttons above are attached before the dialog is shown.
        android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    //---------------------------------------------------------------------------------------------
    public void openSettings(View v) {

        // Opens the system app-details page for this package, where its permissions and
        // notifications can be changed.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }


    //----------------------------------------------------------------------------------------------
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void  powerMode(View v) {

        // The runtime check guards the API 23 calls. An exempt app is sent to the general
        // optimisation list, where the user can revoke the exemption; an optimised app gets the
        // direct exemption request for this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            } else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
            }
            startActivity(intent);
        }
    }


    //---------------------------------------------------------------------------------------------
    public void batLowLim(View v){

        // Edits the battery-low limit as a whole number through a digits-only text field.
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(res.getString(R.string.Battery_low_limit));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(input);

        SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        // Clearing and then appending leaves the cursor after the stored number, so typing
        // continues at the end.
        input.setText("");
        input.append(String.valueOf(sharedpreferences.getInt("BatLowLimitKey", 0)));

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = sharedpreferences.edit();

                        try {
                            // Empty or non-numeric text throws NumberFormatException, which is
                            // caught below; nothing is saved and no toast appears.
                            int limit = Integer.valueOf(input.getText().toString());
                            // Entering exactly 2310 also stores Display_status_linesKey as true.
                            // That value is then outside 0..99, so the limit itself is rejected
                            // with the toast and BatLowLimitKey stays unchanged.
                            if ( limit == 2310 ) {prefsEditor.putBoolean("Display_status_linesKey", true); }
                            prefsEditor.apply();
                               // Only 0 to 99 is stored. For example, 15 updates the button to
                               // "15" and saves it, while 120 shows the Wrong_bat_limit toast.
                               if (limit < 0 || limit > 99) {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_bat_limit), Toast.LENGTH_LONG).show();
                            } else {
                                btnBatLowLim.setText(String.valueOf(limit));
                                prefsEditor.putInt("BatLowLimitKey", limit);
                                prefsEditor.apply();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
     });

        alert.setNegativeButton(res.getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        return;
                    }
                });

        alert.show();
    }


    //---------------------------------------------------------------------------------------------
    public void selectImage() {

        // Declared final so the dialog listener can use them after this method returns.
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = sharedpreferences.edit();


        // requestPermissions works asynchronously, so the check just below still sees the old
        // state. On the first request the missing-permission toast shows, and the user has to tap
        // again after granting.
        getPermissionToWriteExternalStorage();
        try {
            PackageManager pm = getPackageManager();
            int hasPerm = pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName());
            if (hasPerm == PackageManager.PERMISSION_GRANTED) {

                // The switch below depends on this order: 0 and 1 pick from the gallery
                // (compressed or not), 2 and 3 use the bundled pictures, 4 rotates, 5 deletes and
                // 6 cancels. Inserting an option shifts every case.
                final CharSequence[] options = {res.getString(R.string.Notif_pict_opt_2), res.getString(R.string.Notif_pict_opt_3), res.getString(R.string.Notif_pict_opt_4), res.getString(R.string.Notif_pict_opt_5), res.getString(R.string.Notif_pict_opt_6), res.getString(R.string.Notif_pict_opt_7),  res.getString(R.string.Cancel)};

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(res.getString(R.string.Notif_select_option));
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {

                        // Every choice, including cancel and delete, stores PictureSelectedKey as
                        // true and resets compress, so only case 0 leaves it true.
                        prefsEditor.putBoolean("PictureSelectedKey", true);
                        prefsEditor.apply();
                        compress = false;
                        switch (item) {
                            case 0: // pick from gallery, compressed
                                // compress must be set before startActivityForResult, because
                                // onActivityResult reads it when the gallery returns.
                                compress = true;
                                dialog.dismiss();
                                Intent intent;
                                // ACTION_PICK on the external images collection returns a content
                                // Uri in the result data, which onActivityResult loads.
                                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, PICK_IMAGE_GALLERY);
                                break;
                            case 1: // pick from gallery, not compressed
                                compress = false;
                                dialog.dismiss();
                                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, PICK_IMAGE_GALLERY);
                                prefsEditor.putBoolean("PictureSelectedKey", true);
                                break;
                            case 2: // default picture 1
                                dialog.dismiss();

                                try {
                                    Bitmap                  bitmap;
                                    // Shows the bundled dog_1 and writes it over dog.png, so the
                                    // next onCreate loads it from storage. The quality value of
                                    // 100 has no effect for lossless PNG.
                                    bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.dog_1);

                                    File file = new File(Environment.getExternalStorageDirectory(),"dog.png");


                                    imageview.setImageBitmap(bitmap);

                                    file = new File(Environment.getExternalStorageDirectory(),"dog.png");
                                    // Open output stream
                                    FileOutputStream fOut = new FileOutputStream(file);

                                    // Write bitmap to file as PNG
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                    fOut.flush();
                                    fOut.close();
                                    // This put, like the one in case 1, is committed by the apply
                                    // after the switch.
                                    prefsEditor.putBoolean("PictureSelectedKey", true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;


                            case 3: // default picture 2
                                dialog.dismiss();

                                try {
                                    Bitmap                  bitmap;
                                    // The same as case 2, but with the bundled dog_2.
                                    bitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.dog_2);

                                    File file = new File(Environment.getExternalStorageDirectory(),"dog.png");

                                    imageview.setImageBitmap(bitmap);

                                    file = new File(Environment.getExternalStorageDirectory(),"dog.png");
                                    // Open output stream
                                    FileOutputStream fOut = new FileOutputStream(file);

                                    // Write bitmap to file as PNG
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                    fOut.flush();
                                    fOut.close();
                                    prefsEditor.putBoolean("PictureSelectedKey", true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;


                            case 4: // Rotate picture
                                dialog.dismiss();
                                try {
                                    // Rotates the saved file by -90 degrees, which is a quarter
                                    // turn anticlockwise, and saves it back; four rotations return
                                    // the original. If dog.png is missing, decodeFile returns null
                                    // and the exception is caught before anything is written.
                                    File file = new File(Environment.getExternalStorageDirectory(),"dog.png");
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(-90);
                                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                    imageview.setImageBitmap(rotatedBitmap);

                                    FileOutputStream fOut = new FileOutputStream(file);
                                    // Write bitmap to file as PNG
                                    rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                    fOut.flush();
                                    fOut.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                            case 5: // delete picture
                                dialog.dismiss();

                                // Deleting removes the file and blanks the view.
                                // PictureSelectedKey stays true, so the next onCreate finds no
                                // file and shows an empty image.
                                File file = new File(Environment.getExternalStorageDirectory(),"dog.png");
                                file.delete();
                                imageview.setImageBitmap(null);
                                imageview.destroyDrawingCache();

                                break;


                            case 6: // cancel
                                dialog.dismiss();
                                break;
                        }
                        // A second apply commits the puts made inside the cases after the first
                        // apply.
                        prefsEditor.apply();
                    }
                });

                builder.show();

            } else {
                // Shown when storage permission is not granted, including right after the request
                // above starts.
                Toast.makeText(getApplicationContext(), res.getString(R.string.Enable_to_write_ext_missing_in_permission), Toast.LENGTH_LONG).show();
            }

        } catch (Exception e) {
            Toast.makeText(SettingsActivity.this, "Picture selection error", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }


    //-------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Called for both picture flows. Every failure is caught and logged, so the previous
        // dog.png survives a failed load.
        inputStreamImg = null;
        if (requestCode == PICK_IMAGE_CAMERA) {

            File file = new File(Environment.getExternalStorageDirectory(),"dog.png");
            try {
                // The camera result carries its bitmap in the "data" extra. A null intent or a
                // missing extra throws and is caught below.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                Display display = SettingsActivity.this.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                // With compress set, the result is a square of half the screen width minus 8: a
                // 1080-pixel-wide screen gives 532x532, whatever the source proportions.
                if ( compress ) {
                    bitmap2 = Bitmap.createScaledBitmap(bitmap, width / 2 - 8, width / 2 - 8, false);
                } else {
                    // Without compress, the image keeps its own size only if it is smaller than
                    // the screen in both dimensions. Otherwise it is stretched to the full screen
                    // size without keeping its aspect ratio.
                    if ( bitmap.getWidth() < width && bitmap.getHeight() < height){
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                    }
                    bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, false);
                }

                imageview.setImageBitmap(bitmap2);

                FileOutputStream fOut = new FileOutputStream(file);
                bitmap2.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                fOut.flush();
                fOut.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == PICK_IMAGE_GALLERY) {    //----------------------- from gallery
            try {
                // A cancelled pick gives null data, and a full-size photo or its rotated copy can
                // run out of memory. The outer catch handles both and the stored picture is not
                // touched.
                Uri selectedImage = data.getData();
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

                Display display = SettingsActivity.this.getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;

                // Landscape images are turned a quarter turn clockwise so they end up portrait;
                // for example, 4000x3000 becomes 3000x4000.
                if ( bitmap.getWidth() > bitmap.getHeight() ) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(90);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
                if ( compress ) {
                    bitmap2 = Bitmap.createScaledBitmap(bitmap, width / 2 - 8, width / 2 - 8, false);
                } else {
                    int b2_width = bitmap.getWidth();
                    int b2_height = bitmap.getHeight();
                   // The same size rule as the camera branch: 600x800 on a 1080x1920 screen stays
                   // 600x800, while 3000x4000 is scaled to 1080x1920.
                   if ( b2_width < width && b2_height < height ){
                        width = b2_width;
                        height = b2_height;
                    }
                    bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, false);
                }

                File file = new File(Environment.getExternalStorageDirectory(),"dog.png");

                // The view is updated before the write, so the picture still changes on screen if
                // saving fails. The inner catch keeps a write failure from reaching the outer
                // handler.
                imageview.setImageBitmap(bitmap2);

                try {
                    FileOutputStream fOut = new FileOutputStream(file);
                    bitmap2.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }

        }
    }

    //-------------------------------------------------------------------
    public void setDogName(View v){
        // Edits the dog name shown on this screen. Any text, including an empty string, is saved
        // and copied to the label.
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setTitle(res.getString(R.string.Notif_name_dog));

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alert.setView(input);

        // Clearing and then appending puts the cursor after the stored name.
        input.setText("");
        input.append(sharedpreferences.getString("dogNameKey", ""));

        alert.setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = sharedpreferences.edit();

                String name = input.getText().toString();
                prefsEditor.putString("dogNameKey", name ) ;
                prefsEditor.apply();
                dogName.setText(name);
            }
        });
        alert.setNegativeButton(res.getString(R.string.Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        return;
                    }
                });
        alert.show();
    }


    //---------------------------------------------------------------

    public void setPassword(View v) {

        // One dialog serves three actions. The positive button locks with a new number, the
        // neutral button unlocks with the stored number, and the negative button does nothing.
        final SharedPreferences    sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor       prefsEditor = sharedpreferences.edit();
        final Resources            res = getResources();

        final View viewPopUp = LayoutInflater.from(this).inflate(R.layout.password, null);
        final EditText input1 = viewPopUp.findViewById(R.id.Password1);
        final EditText input2 = viewPopUp.findViewById(R.id.Password2);
        input1.setText("");
        input2.setText("");

        android.support.v7.app.AlertDialog.Builder alertDialog2 = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialog2.setTitle(res.getString(R.string.Password))
                .setView(viewPopUp)
                .setPositiveButton(res.getString(R.string.PasswordLock), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // An absent flag counts as unlocked here, so locking is refused only when
                        // a lock is already stored.
                        if (sharedpreferences.getBoolean("PasswordLockedKey", false) ) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.PasswordUnlockFirst), Toast.LENGTH_LONG).show();
                        } else {
                            String string1 = input1.getText().toString();
                            String string2 = input2.getText().toString();
                            // Both fields must be non-empty, equal and fit a long. The digits are
                            // stored as a long, so leading zeros are lost: "007" and "7" lock with
                            // the same value.
                            if ( string1.equals(string2) && string1.length() > 0 && string2.length() > 0 && fitsLong(string1) ) {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.PasswordOkLock), Toast.LENGTH_LONG).show();
                                // Sets the flag and the number in one apply, then disables the
                                // same thirteen controls as onCreate and onResume.
                                prefsEditor.putBoolean("PasswordLockedKey", true ) ;
                                prefsEditor.putLong("PasswordKey", Long.parseLong(string1) ) ;
                                prefsEditor.apply();
                                passwordLock.setText(res.getString(R.string.PasswordLocked));
                                passwordLock.setTextColor(Color.RED);
                                permNotif.setClickable(false);
                                permSportMode.setClickable(false);
                                permSportModeStop.setClickable(false);
                                permHomeLocNavi.setClickable(false);
                                permDogBark.setClickable(false);
                                setHome.setClickable(false);
                                setNotifLines.setClickable(false);
                                setNotifLines2.setClickable(false);
                                openSettings.setClickable(false);
                                powerMode.setClickable(false);
                                btnSelectImage.setClickable(false);
                                btnDogName.setClickable(false);
                                btnBatLowLim.setClickable(false);
                                passwordInfo.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.PasswordNotSame), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                })
                .setNeutralButton(res.getString(R.string.PasswordUnLock), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String string1 = input1.getText().toString();
                        String string2 = input2.getText().toString();
                        // An absent PasswordKey reads as 0; the Long is unboxed for the comparison
                        // below.
                        Long password = sharedpreferences.getLong("PasswordKey", 0);

                        // Both fields must match and be non-empty before the stored number is
                        // checked. fitsLong guards the parse, so text like "abc" gives the not-ok
                        // toast instead of an exception.
                        if ( string1.equals(string2) && string1.length() > 0  && string2.length() > 0 ) {
                            if (fitsLong(string1) && password == Long.parseLong(string1)) {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.PasswordOkUnlock), Toast.LENGTH_LONG).show();
                                // Only this flag changes; the stored number stays, so the same
                                // password can be used later.
                                prefsEditor.putBoolean("PasswordLockedKey", false ) ;
                                prefsEditor.apply();
                                passwordLock.setText(res.getString(R.string.PasswordUnLocked));
                                passwordLock.setTextColor(Color.GREEN);
                                permNotif.setClickable(true);
                                permSportMode.setClickable(true);
                                permSportModeStop.setClickable(true);
                                permHomeLocNavi.setClickable(true);
                                permDogBark.setClickable(true);
                                setHome.setClickable(true);
                                setNotifLines.setClickable(true);
                                setNotifLines2.setClickable(true);
                                openSettings.setClickable(true);
                                powerMode.setClickable(true);
                                btnSelectImage.setClickable(true);
                                btnDogName.setClickable(true);
                                btnBatLowLim.setClickable(true);
                                passwordInfo.setVisibility(View.GONE);
                            } else {
                                Toast.makeText(getApplicationContext(), res.getString(R.string.PasswordNotOk), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.PasswordNotSame), Toast.LENGTH_LONG).show();
                        }
                    }
                                       })

                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialog2.show();
    }


    /** True when the typed digits fit the long that PasswordKey stores. */
    private static boolean fitsLong(String digits) {
        // Long.parseLong accepts a leading sign, so "-5" passes. A number above
        // 9223372036854775807 (Long.MAX_VALUE), such as one with 20 digits, throws and returns
        // false.
        try {
            Long.parseLong(digits);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    //----------------------------------------------------------------------------------------------
    protected void getPermissionToWriteExternalStorage() {
        // A request is made only when storage permission is missing and no rationale is due. If
        // the user has already refused once, the rationale check is true, no request is sent, and
        // selectImage shows its missing-permission toast.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (!shouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST);
            }
        }
    }

    //----------------------------- Permission request callback
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The camera result toasts on refusal and then asks for storage on API 23 and above, so
        // the two requests run one after another.
        switch (requestCode) {
            case CAMERA_PERMISSIONS_REQUEST: {
                if (grantResults.length != 1
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(SettingsActivity.this, "Camera permission denied", Toast.LENGTH_SHORT).show();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getPermissionToWriteExternalStorage();
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_PERMISSIONS_REQUEST: {
                // A cancelled request arrives with an empty grantResults array, which counts as
                // denied here.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(SettingsActivity.this, "Storage permission denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                // Request codes not handled here go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    //---------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        // Re-reads the lock every time the screen returns, so a lock state changed elsewhere takes
        // effect. This block also sets the red or green text colour.
        res = getResources();
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        if (sharedpreferences.getBoolean("PasswordLockedKey", true) ) {   // password locked
            passwordLock.setText(res.getString(R.string.PasswordLocked));
            passwordLock.setTextColor(Color.RED);
            permNotif.setClickable(false);
            permSportMode.setClickable(false);
            permSportModeStop.setClickable(false);
            permHomeLocNavi.setClickable(false);
            permDogBark.setClickable(false);
            setHome.setClickable(false);
            setNotifLines.setClickable(false);
            setNotifLines2.setClickable(false);
            openSettings.setClickable(false);
            powerMode.setClickable(false);
            btnSelectImage.setClickable(false);
            btnDogName.setClickable(false);
            btnBatLowLim.setClickable(false);
            passwordInfo.setVisibility(View.VISIBLE);

        } else {    // password unlocked
            passwordLock.setText(res.getString(R.string.PasswordUnLocked));
            passwordLock.setTextColor(Color.GREEN);
            permNotif.setClickable(true);
            permSportMode.setClickable(true);
            permSportModeStop.setClickable(true);
            permHomeLocNavi.setClickable(true);
            permDogBark.setClickable(true);
            setHome.setClickable(true);
            setNotifLines.setClickable(true);
            setNotifLines2.setClickable(true);
            openSettings.setClickable(true);
            powerMode.setClickable(true);
            btnSelectImage.setClickable(true);
            btnDogName.setClickable(true);
            btnBatLowLim.setClickable(true);
            passwordInfo.setVisibility(View.GONE);
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        // Returning true makes the menu shown from the toolbar's overflow icon.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Each item starts a new activity on top of this one. action_settings opens another
        // SettingsActivity above the current one, which stays in the back stack.
        if (id == R.id.action_main) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_remoteSMS) {
            Intent intent = new Intent(this, RemoteSMSActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_placeMoni) {
            Intent intent = new Intent(this, PlaceMoniActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_settings2) {
            Intent intent = new Intent(this, Settings_2Activity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_settings3) {
            Intent intent = new Intent(this, Settings_3Activity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_settings4) {
            Intent intent = new Intent(this, Settings_4Activity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_flic) {
            Intent intent = new Intent(this, FlicActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_feedback) {
            Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_terms) {
            Intent intent = new Intent(this, TermsActivity.class);
            startActivity(intent);
            return true;
        }

        if (id == R.id.action_help) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            return true;
        }

        // Any item not matched above is passed to the base class.
        return super.onOptionsItemSelected(item);
    }
}
