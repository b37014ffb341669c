/*
 * Explains the app's controls: each help button shows a long toast or a dialog with text from
 * string resources, and a toolbar menu opens the app's other screens. onCreate installs the
 * toolbar as the action bar with a white title, a back arrow and a menu icon. The other methods
 * run only when tapped, and they reuse the fields res and text as scratch state.
 */
package com.selredor.main_free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

public class HelpActivity extends AppCompatActivity {
    /**
     * Holds only the last string shown; every handler overwrites it before use, so no value
     * carries over between taps.
     */
    private String text = "";
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar myToolbar = findViewById(R.id.help_toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(myToolbar);
        // Valid only after setSupportActionBar above; before that, getSupportActionBar returns
        // null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set after the up button is enabled so that the white arrow replaces the default
        // navigation icon.
        myToolbar.setNavigationIcon(R.drawable.icon_white_arrow);


        // Text

        res=getResources();

        //Menu button to Support ActionBar (start*******************************************)
        myToolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));
        //Menu button to Support ActionBar (end*******************************************)

    }



    /**
     * The View-parameter form has the signature that layout onClick attributes require; it
     * forwards to the no-argument version, which can also be called directly.
     */
    public void StartInfo(View v) {StartInfo();}

    public void StartInfo() {
        // The title comes from Terms_StartInfo and the body from Terms_Info; the OK button only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        res = getResources();
        text = res.getString(R.string.Terms_StartInfo);
        builder.setTitle(text);
        res = getResources();
        text = res.getString(R.string.Terms_Info);

        builder.setMessage(text)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel dismisses the dialog; no result is passed back.
                        dialog.cancel();
                    }
                });

        builder.show();

    }



    /**
     * Opens the help web page in whatever app handles a browsable ACTION_VIEW; if none exists,
     * startActivity throws ActivityNotFoundException, which is caught and only printed.
     */
    public void HomePage(View v) {
        try {
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            i.setData(Uri.parse("http://www.apphelp.example/ohjeet/"));
            startActivity(i);

        } catch (Exception e) {
            e.printStackTrace();
        }}

    /**
     * The same dialog pattern as StartInfo, with Help_info as the title and Help_long as the body.
     */
    public void Info(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        res = getResources();
        text = res.getString(R.string.Help_info);
        builder.setTitle(text);
        res = getResources();
        text = res.getString(R.string.Help_long);

        builder.setMessage(text)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }



    // help **********************************************


    public void OnOff(View v) {

        // Each help handler from here to enable_Dog_bark follows one pattern: load one Help_
        // string into text, then show it as a long toast through the application context.
        res = getResources();
        text = res.getString(R.string.Help_on_off);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void CallPhone(View v) {

        res = getResources();
        text = res.getString(R.string.Help_call_phone);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void SetTime(View v) {
        res = getResources();
        text = res.getString(R.string.Help_setTime);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

   public void btnNaviHome(View v) {
        res = getResources();
        text = res.getString(R.string.Help_btnNaviHome);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void btnFall(View v) {
        res = getResources();
        text = res.getString(R.string.Help_btnFall);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Shows the general Help_set text, which is separate from SetTime's Help_setTime above.
     */
    public void Set(View v) {
        res = getResources();
        text = res.getString(R.string.Help_set);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void sendSMS(View v) {
        res = getResources();
        text = res.getString(R.string.Help_sendSMS);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void EndPause(View v) {
        res = getResources();
        text = res.getString(R.string.Help_endPause);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void StartPause(View v) {
        res = getResources();
        text = res.getString(R.string.Help_startPause);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void Counter(View v) {
        res = getResources();
        text = res.getString(R.string.Help_counter);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }


    /**
     * Sport_Mode and enable_SportMode below show different strings, Help_sport_mode and
     * Help_ena_sport_mode.
     */
    public void Sport_Mode(View v) {
        res = getResources();
        text = res.getString(R.string.Help_sport_mode);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void enable_Notification(View v) {
        res = getResources();
        text = res.getString(R.string.Help_ena_notification);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    /**
     * setNotifLines2 below differs only in reading Help_notif_lines2.
     */
    public void setNotifLines(View v) {
        res = getResources();
        text = res.getString(R.string.Help_notif_lines);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void setNotifLines2(View v) {
        res = getResources();
        text = res.getString(R.string.Help_notif_lines2);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void enable_SportMode(View v) {
        res = getResources();
        text = res.getString(R.string.Help_ena_sport_mode);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Differs from enable_SportMode only in showing Help_ena_sport_mode_autostop.
     */
    public void enable_SportModeAutoStop(View v) {
        res = getResources();
        text = res.getString(R.string.Help_ena_sport_mode_autostop);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void setHome(View v) {
        res = getResources();
        text = res.getString(R.string.Help_set_home_loc);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void enable_HomeLocNavi(View v) {
        res = getResources();
        text = res.getString(R.string.Help_home_loc_navi);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Only shows the Help_perms text; no settings screen is opened.
     */
    public void openSettings(View v) {
        res = getResources();
        text = res.getString(R.string.Help_perms);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Shows the Help_bat_opt text and changes no power setting.
     */
    public void powerMode(View v) {
        res = getResources();
        text = res.getString(R.string.Help_bat_opt);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void bat_low_lim(View v) {
        res = getResources();
        text = res.getString(R.string.Help_bat_low);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void setPicture(View v) {
        res = getResources();
        text = res.getString(R.string.Help_picture);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void setDogName(View v) {
        res = getResources();
        text = res.getString(R.string.Help_dog_name);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }

    public void enable_Dog_bark(View v) {
        res = getResources();
        text = res.getString(R.string.Help_ena_dog_bark);

        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG
        ).show();
    }


    // Menu to Support ActionBar (start***************************)
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        // Returning true makes the inflated menu_a show in the toolbar's overflow menu.
        return true;
    }

    //Change Activities with Support ActionBar Menu items
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each case starts its screen on top of this one and returns true to mark the
            // selection as handled.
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
            // Choosing help while on this screen starts another HelpActivity above the current
            // one.
            case R.id.action_help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            case R.id.action_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                return true;
            case R.id.action_placeMoni:
                startActivity(new Intent(this, PlaceMoniActivity.class));
                return true;
            case R.id.action_flic:
                startActivity(new Intent(this, FlicActivity.class));
                return true;
            case R.id.action_main:
                startActivity(new Intent(this, MainActivity.class));
                return true;
            case R.id.action_terms:
                startActivity(new Intent(this, TermsActivity.class));
                return true;
            case R.id.action_remoteSMS:
                startActivity(new Intent(this, RemoteSMSActivity.class));
                return true;
            default:
                // Ids not listed here, including the toolbar's up arrow, go to the superclass
                // handler.
                return super.onOptionsItemSelected(item);
        }
    }
    //Menu button to Support ActionBar (end***************************)

}
