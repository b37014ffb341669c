/*
 * Shows and edits up to three saved places and their monitoring settings, all kept in one
 * preferences file, including distances and a last known position that this code only reads or
 * resets. Button handlers bound in the layout open dialogs that check input, write through an
 * editor with apply, and then redraw the affected views from the preferences. setPlace1 to
 * setPlace3 store one place's keys in fields before setPlace builds the dialog that uses them.
 * While the screen is resumed, a Handler reruns mStatusChecker about once a minute to redraw
 * statuses, distances and buttons, and onStop removes the pending run.
 */
package com.selredor.main_free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Screen for up to three monitored places. All state lives in the "SelreDor_SP_V1"
 * preferences, and every view here is refreshed from them rather than from fields. Monitoring is
 * switched on and off only through the "Place_MonitoringOnKey" flag.
 */
public class PlaceMoniActivity extends AppCompatActivity {

    /**
     * Several methods reassign this field: setStart, setStop, onResume and each status tick.
     * showMap1, navi1 to navi3 and updateDist read it without fetching it themselves, so they
     * depend on onResume having run first.
     */
    private SharedPreferences sharedpreferences;
    /**
     * A new tracker is created each time setPlace opens a dialog.
     */
    GPSTracker2 gps;
    /**
     * onResume makes these six buttons unclickable while the password lock preference is set.
     * place1 to place3 show the place names and turn green while their place flag is set.
     */
    private Button start, stop, setPara, place1, place2, place3;
    /**
     * Set in onCreate and used by onResume and the status tick. Several handlers fetch their own
     * local Resources instead of using this field.
     */
    private Resources res;

    /**
     * These views only display values. Every value they show is read from preferences and is never
     * kept in a field here.
     */
    private TextView passwordInfo, maxAwaySet, awayTimeAct, dist1, dist2, dist3, status1, status2, status3;
    /**
     * A summary box, not an input. onCreate makes it unclickable, and it is checked when any of
     * the three per-place alarm flags is set.
     */
    private CheckBox enaSMS;

    /**
     * Preference keys of the place whose dialog is open. setPlace1 to setPlace3 write them, and
     * setPlace's listeners read them only when a button is pressed. They must be set before
     * setPlace is called and must not change while its dialog is open.
     */
    private String sha_name, sha_lati, sha_long, sha_radius, sha_loc, sha_status, sha_dist;

    // update TextView in loop
    private int mInterval = 1 * 60 * 1000; // 1 minute
    /**
     * Created in onResume on the main thread, so mStatusChecker runs on the UI thread and may
     * touch views. It stays null until the first resume.
     */
    private Handler mHandler;


    /**
     * Only binds views and sets up the toolbar, reading no preferences. All shown values are
     * filled in by onResume, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placemoni);
        Toolbar myToolbar = findViewById(R.id.placeMoni_toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(myToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Set after the up button is enabled so that the white arrow replaces the default up icon.
        myToolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        res = getResources();
        myToolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

        passwordInfo = findViewById(R.id.passWordInfo);
        enaSMS = findViewById(R.id.enable_SMSCheckBox);
        maxAwaySet = findViewById(R.id.maxAwayTime);
        awayTimeAct = findViewById(R.id.awayTimeAct);

        status1 = findViewById(R.id.status1);
        status2 = findViewById(R.id.status2);
        status3 = findViewById(R.id.status3);
        dist1 = findViewById(R.id.dist1);
        dist2 = findViewById(R.id.dist2);
        dist3 = findViewById(R.id.dist3);

        start = findViewById(R.id.btnStart);
        stop = findViewById(R.id.btnStop);
        setPara = findViewById(R.id.btnSetPara);
        place1 = findViewById(R.id.btnPlace1);
        place2 = findViewById(R.id.btnPlace2);
        place3 = findViewById(R.id.btnPlace3);

        // Keeps the box from toggling when touched. Its state is set only from the alarm
        // preferences in onResume and in the parameters dialog.
        enaSMS.setClickable(false);
    }

    /**
     * Turns monitoring on by writing the flag, then colours the buttons from the separate
     * "onOffKey" switch. When that switch is on, Start turns green. When it is off, Start stays
     * plain with green text and a toast appears. The flag is written in both cases, so monitoring
     * stays flagged on even when the toast appears.
     */
    public void setStart(View view) {
        Resources res = getResources();

        // Uses the application context's preferences, which for this name is the same file the
        // activity's own getSharedPreferences calls use.
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        Log.d("PlaceMonitoring: ", "Start");

        editor.putBoolean("Place_MonitoringOnKey", true);
        editor.apply();
        // A missing "onOffKey" counts as on.
        if (sharedpreferences.getBoolean("onOffKey", true)) {
            start.setBackground(res.getDrawable(R.drawable.button_own_green));
            start.setTextColor(Color.BLACK);
            stop.setBackground(res.getDrawable(R.drawable.button_own));

        }else{
            start.setBackground(res.getDrawable(R.drawable.button_own));
            start.setTextColor(Color.GREEN);
            stop.setBackground(res.getDrawable(R.drawable.button_own));

            // The toast is shown after the flag has already been written, so it informs the user
            // but does not undo the start.
            String toastText = res.getString(R.string.Remote_toast_wd_on_first);
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(getApplicationContext(), toastText, duration);
            toast.show();
        }
    }

    /**
     * Turns monitoring off and clears the away time, the three place flags and the three status
     * texts. It then redraws those views by reading the same keys back. apply updates the
     * in-memory preferences before returning, so the reads see the cleared values at once: 0,
     * empty texts and plain place buttons.
     */
    public void setStop(View view) {
        Resources res = getResources();

        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putBoolean("Place_MonitoringOnKey", false);
        editor.putInt("Place_AwayTimeActKey", 0);
        editor.putBoolean("Place1LocKey", false);
        editor.putBoolean("Place2LocKey", false);
        editor.putBoolean("Place3LocKey", false);
        editor.putString("Place1StatusKey", "");
        editor.putString("Place2StatusKey", "");
        editor.putString("Place3StatusKey", "");
        editor.apply();

        Log.d("PlaceMonitoring: ", "Stop");

        start.setBackground(res.getDrawable(R.drawable.button_own));
        start.setTextColor(Color.BLACK);
        // A red Stop marks the stopped state, matching the colouring onResume uses when the
        // monitoring flag is off.
        stop.setBackground(res.getDrawable(R.drawable.button_own_red));

        // Integer division by 60: a stored 150 shows as 2, and anything under 60 shows as 0.
        awayTimeAct.setText(String.valueOf(sharedpreferences.getInt("Place_AwayTimeActKey", 0) / 60));
        status1.setText(sharedpreferences.getString("Place1StatusKey", ""));
        status2.setText(sharedpreferences.getString("Place2StatusKey", ""));
        status3.setText(sharedpreferences.getString("Place3StatusKey", ""));
        // Same colouring rule as onResume and the status tick: a button is green while its place
        // flag is set.
        if (sharedpreferences.getBoolean("Place1LocKey", true)) {
            place1.setBackground(res.getDrawable(R.drawable.button_own_green));
        }else{
            place1.setBackground(res.getDrawable(R.drawable.button_own));
        }
        if (sharedpreferences.getBoolean("Place2LocKey", true)) {
            place2.setBackground(res.getDrawable(R.drawable.button_own_green));
        }else{
            place2.setBackground(res.getDrawable(R.drawable.button_own));
        }
        if (sharedpreferences.getBoolean("Place3LocKey", true)) {
            place3.setBackground(res.getDrawable(R.drawable.button_own_green));
        }else{
            place3.setBackground(res.getDrawable(R.drawable.button_own));
        }
    }

    /**
     * Opens the dialog for the three per-place alarm switches and the maximum away time,
     * pre-filled from preferences (alarms off and time 0 when unset). Save checks the time before
     * writing anything. A refused value only produces a toast, and since the dialog still closes,
     * nothing is stored.
     */
    public void setPara(View view) {
        final DecimalFormat precision = new DecimalFormat("0");
        final DecimalFormat precision1 = new DecimalFormat("0.0");
        final Resources res = getResources();
        // The activity's getSharedPreferences with this name returns the same file as the
        // application-context calls elsewhere in this class.
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedpreferences.edit();

        //Set Parameters Dialog
        LayoutInflater li = LayoutInflater.from(this);
        // Inflated without a parent because the AlertDialog attaches it through setView.
        View promptsView = li.inflate(R.layout.place_setpara, null);

        final CheckBox ena1SMS = promptsView.findViewById(R.id.enable1_SMSCheckBox);
        final CheckBox ena2SMS = promptsView.findViewById(R.id.enable2_SMSCheckBox);
        final CheckBox ena3SMS = promptsView.findViewById(R.id.enable3_SMSCheckBox);
        final EditText paraMaxAwayTime = promptsView.findViewById(R.id.maxAwayTime);

        ena1SMS.setChecked(sharedpreferences.getBoolean("Place_EnableAlarm1Key", false));
        ena2SMS.setChecked(sharedpreferences.getBoolean("Place_EnableAlarm2Key", false));
        ena3SMS.setChecked(sharedpreferences.getBoolean("Place_EnableAlarm3Key", false));
        // An unset time shows as "0", which Save refuses. The user must therefore enter a time
        // from 1 to 999 before the alarm switches can be saved.
        paraMaxAwayTime.setText(String.valueOf(sharedpreferences.getInt("Place_MaxTimeSetKey", 0)));
        // Dialog with input and buttons

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message

        alertDialogBuilder.setTitle(res.getString(R.string.Homeloc_titel)).setView(promptsView)


                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // check for wrong data
                        if ( TextUtils.isEmpty(paraMaxAwayTime.getText().toString()) ){

                            String toastText = res.getString(R.string.Wrong_time_format);
                            int duration = Toast.LENGTH_LONG;

                            Toast toast = Toast.makeText(getApplicationContext(), toastText, duration);
                            toast.show();
                        }else{
                            // More digits than an int holds gives 1000, refused below like any
                            // time over 999.
                            Integer tempTimeS = Sub.intOf(paraMaxAwayTime, 1000);
                            // Accepts 1 to 999 inclusive. For example, 0 and 1000 are refused with
                            // the same toast, while 999 is kept.
                            if (tempTimeS < 1 || tempTimeS >999) {

                                String toastText = res.getString(R.string.Homeloc_max_time_wrong);
                                int duration = Toast.LENGTH_LONG;

                                Toast toast = Toast.makeText(getApplicationContext(), toastText, duration);
                                toast.show();
                            }else{
                                // Each checkbox maps to its own flag. All three flags and the time
                                // go into one apply, so they are saved together or not at all.
                                if (ena1SMS.isChecked()){
                                    editor.putBoolean("Place_EnableAlarm1Key", true);
                                }else{
                                    editor.putBoolean("Place_EnableAlarm1Key", false);
                                }
                                if (ena2SMS.isChecked()){
                                    editor.putBoolean("Place_EnableAlarm2Key", true);
                                }else{
                                    editor.putBoolean("Place_EnableAlarm2Key", false);
                                }
                                if (ena3SMS.isChecked()){
                                    editor.putBoolean("Place_EnableAlarm3Key", true);
                                }else{
                                    editor.putBoolean("Place_EnableAlarm3Key", false);
                                }
                                editor.putInt("Place_MaxTimeSetKey", tempTimeS);
                                editor.apply();

                                // Read back from preferences after apply rather than from the
                                // checkboxes. The summary box is checked when at least one alarm
                                // is on; for example, off, on, off gives checked.
                                enaSMS.setChecked(sharedpreferences.getBoolean("Place_EnableAlarm1Key", true) || sharedpreferences.getBoolean("Place_EnableAlarm2Key", true) || sharedpreferences.getBoolean("Place_EnableAlarm3Key", true));
                                maxAwaySet.setText(String.valueOf(sharedpreferences.getInt("Place_MaxTimeSetKey", 0)));
                            }

                        }

                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            // Does nothing; the dialog closes on its own when this button is
                            // pressed.
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }


    /**
     * Points the shared key fields at place 1 and opens its dialog. setPlace2 and setPlace3 differ
     * only in the digit.
     */
    public void setPlace1(View view) {
        sha_name = "Place1NameKey";
        sha_lati = "Place1LocLatiKey";
        sha_long = "Place1LocLongKey";
        sha_radius = "Place1RadiusKey";
        sha_loc = "Place1LocKey";
        sha_status = "Place1StatusKey";
        sha_dist = "Place1DistKey";

        setPlace(1);

    }

    /**
     * Same as setPlace1, using the second place's keys.
     */
    public void setPlace2(View view) {
        sha_name = "Place2NameKey";
        sha_lati = "Place2LocLatiKey";
        sha_long = "Place2LocLongKey";
        sha_radius = "Place2RadiusKey";
        sha_loc = "Place2LocKey";
        sha_status = "Place2StatusKey";
        sha_dist = "Place2DistKey";

        setPlace(2);
    }

    /**
     * Same as setPlace1, using the third place's keys.
     */
    public void setPlace3(View view) {
        sha_name = "Place3NameKey";
        sha_lati = "Place3LocLatiKey";
        sha_long = "Place3LocLongKey";
        sha_radius = "Place3RadiusKey";
        sha_loc = "Place3LocKey";
        sha_status = "Place3StatusKey";
        sha_dist = "Place3DistKey";

        setPlace(3);
    }

    /**
     * Builds the edit dialog for one place from the key fields set just before the call. Name,
     * coordinates and radius are pre-filled, two inner buttons fill in or show coordinates, and
     * Save, Delete and Cancel close the dialog. placeNumber is used only by Delete, which turns it
     * into the default name.
     */
    protected void setPlace(Integer placeNumber) {
        // Copied into a final local so the Delete listener can use it.
        final int placeIndex = placeNumber;
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        final Resources res = getResources();

        //Set Parameters Dialog
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.place_para, null);

        final EditText paraPlaceName = promptsView.findViewById(R.id.placeName);
        final EditText paraPlaceLati = promptsView.findViewById(R.id.latitude);
        final EditText paraPlaceLong = promptsView.findViewById(R.id.longitude);
        final EditText paraPlaceRadius = promptsView.findViewById(R.id.radius);
        Button btnSet = promptsView.findViewById(R.id.btnSet);
        Button btnMap = promptsView.findViewById(R.id.btnMap);

        paraPlaceName.setText(sharedpreferences.getString(sha_name, ""));
        // Coordinates are kept as the raw bits of a double in a long, because SharedPreferences
        // has no double type. An unset key gives bits 0, which is 0.0 and is shown as "0.0".
        paraPlaceLati.setText(String.valueOf(Double.longBitsToDouble(sharedpreferences.getLong(sha_lati,0))));
        paraPlaceLong.setText(String.valueOf(Double.longBitsToDouble(sharedpreferences.getLong(sha_long,0))));
        // An unset radius shows as "0.0", which Save refuses because it is under 100.
        paraPlaceRadius.setText(String.valueOf(sharedpreferences.getFloat(sha_radius,0)));
        gps = new GPSTracker2(this);



        // Copies the last known position from "LocLati2Key" and "LocLong2Key" into this place's
        // keys and into the fields. The copy is applied at once, so the stored coordinates change
        // even if the dialog is later cancelled. Name and radius are stored only by Save.
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    long longLati = sharedpreferences.getLong("LocLati2Key", 0);
                    long longLong = sharedpreferences.getLong("LocLong2Key", 0);
                    editor.putLong(sha_lati, longLati);
                    editor.putLong(sha_long, longLong);
                    editor.apply();
                    DecimalFormat precision = new DecimalFormat("#0.00000");
                    double dLati = Double.longBitsToDouble(longLati);
                    double dLong = Double.longBitsToDouble(longLong);
                    // DecimalFormat follows the default locale, which may produce a decimal comma
                    // or a Unicode minus sign. Both are replaced so the field holds text
                    // Double.valueOf can parse; for example, "−12,34567" becomes "-12.34567".
                    String strPrecisionLatitude = (precision.format(dLati).replace(",", ".")).replace("−", "-");
                    String strPrecisionLongitude = (precision.format(dLong).replace(",", ".")).replace("−", "-");

                    paraPlaceLati.setText(strPrecisionLatitude);
                    paraPlaceLong.setText(strPrecisionLongitude);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens a map at the coordinates typed in the fields. When both parse to exactly 0, it
        // first takes the last known position, stores it for this place at once, writes it into
        // the fields, and then maps that position.
        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);

                    DecimalFormat precision = new DecimalFormat("#0.00000");
                    // Parsed from the fields rather than from preferences, so unsaved edits are
                    // what gets mapped. Text that is not a number raises NumberFormatException,
                    // which is caught below.
                    double dLatitude = Double.valueOf(paraPlaceLati.getText().toString());
                    double dLongitude = Double.valueOf(paraPlaceLong.getText().toString());
                    double testNull = 0;

                    // The fallback runs only when both values are zero. A place at latitude 0 with
                    // a nonzero longitude is mapped as typed.
                    if (dLatitude == testNull && dLongitude == testNull){
                        long longLati = sharedpreferences.getLong("LocLati2Key", 0);
                        long longLong = sharedpreferences.getLong("LocLong2Key", 0);
                        editor.putLong(sha_lati, longLati);
                        editor.putLong(sha_long, longLong);
                        editor.apply();

                        dLatitude = Double.longBitsToDouble(longLati);
                        dLongitude = Double.longBitsToDouble(longLong);

                        String strPrecisionLatitude = (precision.format(dLatitude).replace(",", ".")).replace("−", "-");
                        String strPrecisionLongitude = (precision.format(dLongitude).replace(",", ".")).replace("−", "-");

                        paraPlaceLati.setText(strPrecisionLatitude);
                        paraPlaceLong.setText(strPrecisionLongitude);

                    }

                    // The query is "latitude,longitude" with five decimals and a dot separator;
                    // for example, 48.2 and 16.37 become "48.20000,16.37000".
                    String strLatitude = "http://maps.google.com/maps?q=" + (precision.format(dLatitude).replace(",", ".")).replace("−", "-") + ",";
                    String strLongitude = strLatitude + (precision.format(dLongitude).replace(",", ".")).replace("−", "-");
                    intent.setData(Uri.parse(strLongitude));
                    startActivity(intent);

                } catch (NumberFormatException e) {
                    // An empty or unfinished coordinate field opens no map: say so, as navi1-3 do.
                    Toast.makeText(getApplicationContext(), "No location!", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });




        // Dialog with input and buttons
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message

        alertDialogBuilder.setTitle(res.getString(R.string.Homeloc_data_of_place)).setView(promptsView)


                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    // Checks name, latitude, longitude and radius in that order and stops at the
                    // first failure with that field's toast. The dialog closes either way, so a
                    // refused entry is lost. The date is taken before the checks but is used only
                    // in the status text.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Calendar c = Calendar.getInstance();
                        // The single d gives the day without a leading zero. With
                        // SimpleDateFormat, any count of y other than two prints the full year.
                        SimpleDateFormat sdf = new SimpleDateFormat("d.MM.yyy, HH:mm");
                        String strDate = sdf.format(c.getTime());
                        String placeNameParaValue = paraPlaceName.getText().toString();

                        // check for wrong data
                        if ( (placeNameParaValue.length() < 1) || (placeNameParaValue.length() > 15) ){
                            String toastText = res.getString(R.string.Homeloc_name_wrong);
                            int duration = Toast.LENGTH_LONG;

                            Toast toast = Toast.makeText(getApplicationContext(), toastText, duration);
                            toast.show();
                        }else{
                            // numberOf turns unparsable text into infinity, so a blank field fails
                            // this range test instead of throwing.
                            Double LocLatiTemp = numberOf(paraPlaceLati);
                            if ( (LocLatiTemp < -90.0) || (LocLatiTemp > 90.0) ) {
                                String toastText = res.getString(R.string.Homeloc_latitude_wrong);
                                int duration = Toast.LENGTH_LONG;
                                Toast toast = Toast.makeText(getApplicationContext(), toastText, duration);
                                toast.show();
                            }else{
                                Double LocLongTemp = numberOf(paraPlaceLong);
                                if ( (LocLongTemp < -180.0) || (LocLongTemp > 180.0) ) {
                                    String toastText = res.getString(R.string.Homeloc_longitude_wrong);
                                    int duration = Toast.LENGTH_LONG;
                                    Toast toast = Toast.makeText(getApplicationContext(), toastText, duration);
                                    toast.show();
                                }else{
                                    // The range is 100 to 99999 inclusive. The "0.0" shown for an
                                    // unset place is refused, so a radius must be typed.
                                    float RadiusTemp = (float) numberOf(paraPlaceRadius);
                                    if ( (RadiusTemp < 100) || (RadiusTemp > 99999) ) {
                                        String toastText = res.getString(R.string.Homeloc_radius_wrong);
                                        int duration = Toast.LENGTH_LONG;
                                        Toast toast = Toast.makeText(getApplicationContext(), toastText, duration);
                                        toast.show();
                                    }else{
                                        //everything ok - save place parameters
                                        editor.putString(sha_name, placeNameParaValue);
                                        // Stored as raw bits, matching how the dialog, showMap1
                                        // and navi1 to navi3 read coordinates back.
                                        editor.putLong(sha_lati, Double.doubleToLongBits(LocLatiTemp));
                                        editor.putLong(sha_long, Double.doubleToLongBits(LocLongTemp));
                                        editor.putFloat(sha_radius, RadiusTemp);
                                        // A newly saved place starts with its flag cleared, a
                                        // "saved" status with the time, and distance 0, so
                                        // updateDist shows "0.0[m]" for it.
                                        editor.putBoolean(sha_loc, false);
                                        editor.putString(sha_status, res.getString(R.string.Homeloc_saved) + strDate);
                                        editor.putFloat(sha_dist, 0);
                                        editor.apply();


                                        // All three places are redrawn, not only the edited one.
                                        // The listener works only through the key fields and does
                                        // not pick the matching views.
                                        place1.setText(sharedpreferences.getString("Place1NameKey", ""));
                                        place2.setText(sharedpreferences.getString("Place2NameKey", ""));
                                        place3.setText(sharedpreferences.getString("Place3NameKey", ""));

                                        status1.setText(sharedpreferences.getString("Place1StatusKey", ""));
                                        status2.setText(sharedpreferences.getString("Place2StatusKey", ""));
                                        status3.setText(sharedpreferences.getString("Place3StatusKey", ""));

                                        if (sharedpreferences.getBoolean("Place1LocKey", true)) {
                                            place1.setBackground(res.getDrawable(R.drawable.button_own_green));
                                        }else{
                                            place1.setBackground(res.getDrawable(R.drawable.button_own));
                                        }
                                        if (sharedpreferences.getBoolean("Place2LocKey", true)) {
                                            place2.setBackground(res.getDrawable(R.drawable.button_own_green));
                                        }else{
                                            place2.setBackground(res.getDrawable(R.drawable.button_own));
                                        }
                                        if (sharedpreferences.getBoolean("Place3LocKey", true)) {
                                            place3.setBackground(res.getDrawable(R.drawable.button_own_green));
                                        }else{
                                            place3.setBackground(res.getDrawable(R.drawable.button_own));
                                        }

                                        updateDist();
                                    }
                                }
                            }

                        }

                    }
                }).setNeutralButton(res.getString(R.string.Delete), new DialogInterface.OnClickListener() {
                    // Resets the place instead of removing its keys. The name becomes its number
                    // (for example "2"), the coordinates become 0.0, the radius 500, the flag is
                    // cleared, the status reads "deleted" with the time, and the distance becomes
                    // 0. Unlike Save, it needs no valid input and ignores the fields.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat("d.MM.yyy, HH:mm");
                        String strDate = sdf.format(c.getTime());
                        // reset place parameters to defaults
                        editor.putString(sha_name, String.valueOf(placeIndex));
                        // The bits of 0.0 are 0, the same value navi1 to navi3 treat as no
                        // location.
                        editor.putLong(sha_lati, Double.doubleToLongBits(0));
                        editor.putLong(sha_long, Double.doubleToLongBits(0));
                        // 500 lies inside the 100 to 99999 range that Save accepts, so the reset
                        // radius would pass a later Save unchanged.
                        editor.putFloat(sha_radius, 500);
                        editor.putBoolean(sha_loc, false);
                        editor.putString(sha_status, res.getString(R.string.Homeloc_deleted) + strDate);
                        editor.putFloat(sha_dist, 0);
                        editor.apply();

                        place1.setText(sharedpreferences.getString("Place1NameKey", ""));
                        place2.setText(sharedpreferences.getString("Place2NameKey", ""));
                        place3.setText(sharedpreferences.getString("Place3NameKey", ""));

                        status1.setText(sharedpreferences.getString("Place1StatusKey", ""));
                        status2.setText(sharedpreferences.getString("Place2StatusKey", ""));
                        status3.setText(sharedpreferences.getString("Place3StatusKey", ""));

                        if (sharedpreferences.getBoolean("Place1LocKey", true)) {
                            place1.setBackground(res.getDrawable(R.drawable.button_own_green));
                        }else{
                            place1.setBackground(res.getDrawable(R.drawable.button_own));
                        }
                        if (sharedpreferences.getBoolean("Place2LocKey", true)) {
                            place2.setBackground(res.getDrawable(R.drawable.button_own_green));
                        }else{
                            place2.setBackground(res.getDrawable(R.drawable.button_own));
                        }
                        if (sharedpreferences.getBoolean("Place3LocKey", true)) {
                            place3.setBackground(res.getDrawable(R.drawable.button_own_green));
                        }else{
                            place3.setBackground(res.getDrawable(R.drawable.button_own));
                        }

                        updateDist();

                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // cancel

                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

    }

    /**
     * The number in a field of the place dialog. An empty field, or one that is no number such as
     * "-" alone, gives infinity, which the range check after it refuses with that field's toast.
     */
    private static double numberOf(EditText field) {
        try {
            // Double.valueOf trims surrounding whitespace, so " 12.5 " parses as 12.5.
            return Double.valueOf(field.getText().toString());
        } catch (NumberFormatException e) {
            return Double.POSITIVE_INFINITY;
        }
    }

    /**
     * Shows a fixed info text. It uses the platform AlertDialog builder, unlike the other dialogs
     * here, and its OK button only cancels it.
     */
    public void Info(View view) {
        Resources res = getResources();
        android.app.AlertDialog.Builder builder;
        builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.Homeloc_info));
        builder.setMessage(res.getString(R.string.Homeloc_infoTxt));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Opens a map for place 1 from the stored coordinates, without checking whether the place is
     * set; an unset place is shown at 0.00000,0.00000. Any failure, such as no app handling the
     * link, is only printed.
     */
    public void showMap1(View view) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            DecimalFormat precision = new DecimalFormat("#0.00000");
            double dLatitude = Double.longBitsToDouble(sharedpreferences.getLong("Place1LocLatiKey", 0));
            double dLongitude = Double.longBitsToDouble(sharedpreferences.getLong("Place1LocLongKey", 0));

            String strLatitude = "http://maps.google.com/maps?q=" + (precision.format(dLatitude).replace(",", ".")).replace("−", "-") + ",";
            String strLongitude = strLatitude + (precision.format(dLongitude).replace(",", ".")).replace("−", "-");
            intent.setData(Uri.parse(strLongitude));
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts navigation to place 1 from its stored coordinates, appending "&mode=w" to the
     * navigation query.
     */
    public void navi1(View view) {
        long longLat = sharedpreferences.getLong("Place1LocLatiKey", 0);
        long longLong = sharedpreferences.getLong("Place1LocLongKey", 0);
        // A bit pattern of 0 is exactly +0.0. That is both the default for a missing key and what
        // Delete stores, so an unset or deleted place gives the toast. A stored coordinate of
        // exactly 0.0 in either field does too.
        if ((longLat == 0) || (longLong == 0)) {
            Toast toast = Toast.makeText(getApplicationContext(), "No location!", Toast.LENGTH_LONG);
            toast.show();
        }else {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                DecimalFormat precision = new DecimalFormat("#0.00000");
                double dLatitude = Double.longBitsToDouble(longLat);
                double dLongitude = Double.longBitsToDouble(longLong);

                // Uses the same five-decimal, dot-separated coordinate text as the map links.
                String strLatitude = "google.navigation:q=" + (precision.format(dLatitude).replace(",", ".")).replace("−", "-") + ",";
                String strLongitude = strLatitude + (precision.format(dLongitude).replace(",", ".")).replace("−", "-");
                String strMode = strLongitude + "&mode=w";

                intent.setData(Uri.parse(strMode));
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as navi1, using place 2's stored coordinates.
     */
    public void navi2(View view) {
        long longLat = sharedpreferences.getLong("Place2LocLatiKey", 0);
        long longLong = sharedpreferences.getLong("Place2LocLongKey", 0);

        if ((longLat == 0) || (longLong == 0)) {
            Toast toast = Toast.makeText(getApplicationContext(), "No location!", Toast.LENGTH_LONG);
            toast.show();
        }else {

            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                DecimalFormat precision = new DecimalFormat("#0.00000");
                double dLatitude = Double.longBitsToDouble(longLat);
                double dLongitude = Double.longBitsToDouble(longLong);

                String strLatitude = "google.navigation:q=" + (precision.format(dLatitude).replace(",", ".")).replace("−", "-") + ",";
                String strLongitude = strLatitude + (precision.format(dLongitude).replace(",", ".")).replace("−", "-");
                String strMode = strLongitude + "&mode=w";

                intent.setData(Uri.parse(strMode));
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as navi1, using place 3's stored coordinates.
     */
    public void navi3(View view) {
        long longLat = sharedpreferences.getLong("Place3LocLatiKey", 0);
        long longLong = sharedpreferences.getLong("Place3LocLongKey", 0);
        if ((longLat == 0) || (longLong == 0)) {
            Toast toast = Toast.makeText(getApplicationContext(), "No location!", Toast.LENGTH_LONG);
            toast.show();
        }else {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);

                DecimalFormat precision = new DecimalFormat("#0.00000");
                double dLatitude = Double.longBitsToDouble(longLat);
                double dLongitude = Double.longBitsToDouble(longLong);

                String strLatitude = "google.navigation:q=" + (precision.format(dLatitude).replace(",", ".")).replace("−", "-") + ",";
                String strLongitude = strLatitude + (precision.format(dLongitude).replace(",", ".")).replace("−", "-");
                String strMode = strLongitude + "&mode=w";

                intent.setData(Uri.parse(strMode));
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One refresh tick: it rereads the away time, the statuses, the distances and the place flags,
     * then schedules itself again on mHandler after mInterval. The repost is the last step, so
     * each completed run schedules exactly one next run.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            // Refetched on each tick. This also sets the field that updateDist and the navigation
            // handlers read.
            sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
            awayTimeAct.setText(String.valueOf(sharedpreferences.getInt("Place_AwayTimeActKey", 0) / 60));
            status1.setText(sharedpreferences.getString("Place1StatusKey", ""));
            status2.setText(sharedpreferences.getString("Place2StatusKey", ""));
            status3.setText(sharedpreferences.getString("Place3StatusKey", ""));

            //update distance
            updateDist();

            // Green marks a set flag, and a missing key counts as set.
            if (sharedpreferences.getBoolean("Place1LocKey", true)) {
                place1.setBackground(res.getDrawable(R.drawable.button_own_green));
            }else{
                place1.setBackground(res.getDrawable(R.drawable.button_own));
            }
            if (sharedpreferences.getBoolean("Place2LocKey", true)) {
                place2.setBackground(res.getDrawable(R.drawable.button_own_green));
            }else{
                place2.setBackground(res.getDrawable(R.drawable.button_own));
            }
            if (sharedpreferences.getBoolean("Place3LocKey", true)) {
                place3.setBackground(res.getDrawable(R.drawable.button_own_green));
            }else{
                place3.setBackground(res.getDrawable(R.drawable.button_own));
            }


            // The next tick comes mInterval (60000 ms) later on the main thread. removeCallbacks
            // in stopRepeatingTask cancels it.
            mHandler.postDelayed(mStatusChecker, mInterval);
        }
    };

    /**
     * Runs the first tick synchronously instead of posting it, so the views are fresh before
     * onResume returns; that tick then posts the next one. Only this first run is inside the try.
     */
    void startRepeatingTask() {

        try {
            mStatusChecker.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every pending post of mStatusChecker from mHandler. Calling it when nothing is
     * pending has no effect.
     */
    void stopRepeatingTask() {
        try {
            mHandler.removeCallbacks(mStatusChecker);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Formats each place's stored distance with one decimal. Values below 10000 are shown in
     * metres; larger ones are divided by 1000 and shown in kilometres. For example, 9876.54 shows
     * "9876.5[m]" and 12345 shows "12.3[km]". An unset key gives "0.0[m]". The decimal separator
     * follows the default locale.
     */
    void updateDist() {
        final DecimalFormat precision = new DecimalFormat("0.0");
        String unit;
        float dist;
        //Distance to each place in meters
        dist = sharedpreferences.getFloat("Place1DistKey", 0);

        // Exactly 10000 switches to kilometres and shows "10.0[km]".
        if (dist < 10000) {
            unit = "[m]";
        } else {
            unit = "[km]";
            dist = dist / 1000;
        }
        String strDist = precision.format(dist);
        dist1.setText(strDist + unit);

        dist = sharedpreferences.getFloat("Place2DistKey", 0);

        if (dist < 10000) {
            unit = "[m]";
        } else {
            unit = "[km]";
            dist = dist / 1000;
        }
        strDist = precision.format(dist);
        dist2.setText(strDist + unit);

        dist = sharedpreferences.getFloat("Place3DistKey", 0);

        if (dist < 10000) {
            unit = "[m]";
        } else {
            unit = "[km]";
            dist = dist / 1000;
        }
        strDist = precision.format(dist);
        dist3.setText(strDist + unit);
    }

    /**
     * Redraws the whole screen from preferences each time the screen comes to the front, so
     * changes made while it was hidden show up. It then restarts the tick cycle.
     */
    @Override
    protected void onResume() {
        super.onResume();

        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        // A missing lock key counts as locked, so the six buttons stay unclickable until the key
        // is stored as false.
        if (sharedpreferences.getBoolean("PasswordLockedKey", true)) {
            passwordInfo.setVisibility(View.VISIBLE);
            // buttons not clickable
            start.setClickable(false);
            stop.setClickable(false);
            setPara.setClickable(false);
            place1.setClickable(false);
            place2.setClickable(false);
            place3.setClickable(false);
        } else {
            passwordInfo.setVisibility(View.GONE);
            start.setClickable(true);
            stop.setClickable(true);
            setPara.setClickable(true);
            place1.setClickable(true);
            place2.setClickable(true);
            place3.setClickable(true);
        }

        // Same start and stop colouring as setStart and setStop. A missing monitoring flag counts
        // as on, and the toast repeats on every resume while monitoring is on but "onOffKey" is
        // off.
        if (sharedpreferences.getBoolean("Place_MonitoringOnKey", true)) {
            if (sharedpreferences.getBoolean("onOffKey", true)) {
                start.setBackground(res.getDrawable(R.drawable.button_own_green));
                start.setTextColor(Color.BLACK);
                stop.setBackground(res.getDrawable(R.drawable.button_own));

            } else {
                start.setBackground(res.getDrawable(R.drawable.button_own));
                start.setTextColor(Color.GREEN);
                stop.setBackground(res.getDrawable(R.drawable.button_own));

                String toastText = res.getString(R.string.Remote_toast_wd_on_first);
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(getApplicationContext(), toastText, duration);
                toast.show();
            }
        } else {
            start.setBackground(res.getDrawable(R.drawable.button_own));
            start.setTextColor(Color.BLACK);
            stop.setBackground(res.getDrawable(R.drawable.button_own_red));


        }

        // Checked when any of the three alarm flags is set, with each flag counting as on when its
        // key is missing.
        enaSMS.setChecked(sharedpreferences.getBoolean("Place_EnableAlarm1Key", true) || sharedpreferences.getBoolean("Place_EnableAlarm2Key", true) || sharedpreferences.getBoolean("Place_EnableAlarm3Key", true));
        maxAwaySet.setText(String.valueOf(sharedpreferences.getInt("Place_MaxTimeSetKey", 0)));
        awayTimeAct.setText(String.valueOf(sharedpreferences.getInt("Place_AwayTimeActKey", 0) / 60));

        place1.setText(sharedpreferences.getString("Place1NameKey", ""));
        place2.setText(sharedpreferences.getString("Place2NameKey", ""));
        place3.setText(sharedpreferences.getString("Place3NameKey", ""));

        status1.setText(sharedpreferences.getString("Place1StatusKey", ""));
        status2.setText(sharedpreferences.getString("Place2StatusKey", ""));
        status3.setText(sharedpreferences.getString("Place3StatusKey", ""));

        if (sharedpreferences.getBoolean("Place1LocKey", true)) {
            place1.setBackground(res.getDrawable(R.drawable.button_own_green));
        }else{
            place1.setBackground(res.getDrawable(R.drawable.button_own));
        }
        if (sharedpreferences.getBoolean("Place2LocKey", true)) {
            place2.setBackground(res.getDrawable(R.drawable.button_own_green));
        }else{
            place2.setBackground(res.getDrawable(R.drawable.button_own));
        }
        if (sharedpreferences.getBoolean("Place3LocKey", true)) {
            place3.setBackground(res.getDrawable(R.drawable.button_own_green));
        }else{
            place3.setBackground(res.getDrawable(R.drawable.button_own));
        }

        // Relies on sharedpreferences, which is set at the top of this method.
        updateDist();

        // mHandler must exist before the first run, because mStatusChecker posts its next tick
        // through it. A new Handler is created on each resume, after the tick still pending on
        // the previous one is removed, since a resume need not follow onStop.
        if (mHandler != null) stopRepeatingTask();
        mHandler = new Handler();
        startRepeatingTask();
    }

    /**
     * Stops the tick cycle so no refresh runs while the screen is hidden. onResume creates a new
     * Handler and starts a new cycle.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopRepeatingTask();
    }


    //khi tao menu bam vao se duoc goi
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //lay menu tu file res/menu
        getMenuInflater().inflate(R.menu.menu_a, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    /**
     * Each listed item opens its screen with a plain explicit intent and returns true;
     * action_placeMoni starts this same activity class again. Any other id, including the up
     * arrow, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id){
            //neu bam vao main -> mo main
            case R.id.action_main:

                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_placeMoni:

                startActivity(new Intent(this, PlaceMoniActivity.class));
                return true;
            case R.id.action_remoteSMS:

                startActivity(new Intent(this, RemoteSMSActivity.class));
                return true;
            case R.id.action_feedback:

                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_terms:

                startActivity(new Intent(this, TermsActivity.class));
                return true;
            case R.id.action_help:

                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.action_settings:

                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_settings2:

                startActivity(new Intent(this, Settings_2Activity.class));
                return true;
            case R.id.action_settings3:

                startActivity(new Intent(this, Settings_3Activity.class));
                return true;
            case R.id.action_settings4:

                startActivity(new Intent(this, Settings_4Activity.class));
                return true;
            case R.id.action_flic:

                startActivity(new Intent(this, FlicActivity.class));
                return true;


        }


        return super.onOptionsItemSelected(item);
    }

}
