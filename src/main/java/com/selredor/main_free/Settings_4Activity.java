/*
 * Shows four stored text messages and lets the user replace each one through a text dialog, with
 * the edit buttons made unclickable while the stored password lock flag is set. onCreate reads the
 * preferences once to fill the four TextViews and to choose the lock state. Each set method opens
 * a dialog prefilled from the same preferences, writes non-empty input back under its own key and
 * copies it into the matching TextView. The four dialog methods differ only in the key and the
 * view they touch. The options menu starts one of the app's other screens for each known item id.
 */
package com.selredor.main_free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen for editing four stored messages: the alarm message, the battery alarm message and two
 * own messages. They live in the "SelreDor_SP_V1" preferences file under messageKey,
 * messageBatKey, ownMessage1Key and ownMessage2Key, so every reader of those keys must use the
 * same file name.
 */
public class Settings_4Activity extends AppCompatActivity {
    /**
     * Read only in onCreate; the dialog methods open the same file again by name instead of using
     * this field.
     */
    private SharedPreferences sharedpreferences;
    private TextView alarmMessage;
    private TextView batAlarmMessage;
    private TextView ownMessage1;
    private TextView ownMessage2;
    /**
     * Visible only while the lock flag is set; otherwise it is GONE, so it takes no space in the
     * layout.
     */
    private TextView passwordInfo;
    /**
     * The four edit buttons. In this file their clickable state is set only in onCreate, so a lock
     * change stored while the screen is open does not reach them until onCreate runs again.
     */
    private Button btnAlarm;
    private Button btnBat;
    private Button btnOwn1;
    private Button btnOwn2;
    /**
     * Cached in onCreate. The dialog methods use it for titles and button labels, so they depend
     * on onCreate having run first.
     */
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_settings_4);

        //set toolbar
        Toolbar settings4toolbar = findViewById(R.id.settings_4_toolbar);
        settings4toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        // Makes the toolbar the action bar, so getSupportActionBar below refers to it and the menu
        // from onCreateOptionsMenu appears on it.
        setSupportActionBar(settings4toolbar);
        //set back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set after enabling the up button, which installs a default arrow, so this white arrow
        // replaces it.
        settings4toolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        //set resource
        res = getResources();

        // Swaps the overflow menu icon for a drawable that suits the white toolbar text.
        settings4toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));//set menu icon color
        //set SharedPreferences
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        //set view
        passwordInfo = findViewById(R.id.passWordInfo);
        // Kept in fields because the Save callbacks in the dialog methods update these views after
        // writing the new text.
        alarmMessage = findViewById(R.id.AlarmMessage);
        batAlarmMessage = findViewById(R.id.BatAlarmMessage);
        ownMessage1 = findViewById(R.id.OwnMessage1);
        ownMessage2 = findViewById(R.id.OwnMessage2);


        btnAlarm = findViewById(R.id.btnAlarm);
        btnBat = findViewById(R.id.btnBatAlarm);
        btnOwn1 = findViewById(R.id.btnOwnMessage1);
        btnOwn2 = findViewById(R.id.btnOwnMessage2);


        // set text
        alarmMessage.setText(sharedpreferences.getString("messageKey",""));
        // A missing key gives an empty string, so a message that was never saved shows as blank
        // rather than failing.
        batAlarmMessage.setText(sharedpreferences.getString("messageBatKey", ""));

        ownMessage1.setText(sharedpreferences.getString("ownMessage1Key", ""));
        ownMessage2.setText(sharedpreferences.getString("ownMessage2Key", ""));



        //set buttons
        if (sharedpreferences.getBoolean("PasswordLockedKey",true)) { //if yes
            // PasswordLockedKey defaults to true. With no stored value, for example on first
            // start, the buttons stay unclickable and the info line shows; only a stored false
            // unlocks them.
            btnAlarm.setClickable(false);
            btnBat.setClickable(false);
            btnOwn1.setClickable(false);
            btnOwn2.setClickable(false);
            passwordInfo.setVisibility(View.VISIBLE);
        }else{ //if no
            // Unlocked: the buttons respond and the info line is GONE, leaving no blank gap where
            // it was.
            btnAlarm.setClickable(true);
            btnBat.setClickable(true);
            btnOwn1.setClickable(true);
            btnOwn2.setClickable(true);
            passwordInfo.setVisibility(View.GONE);
        }
    }


// ALARM
    public void setAlarm(View v) {
        //create message dialog, input message
        AlertDialog.Builder alert = new AlertDialog.Builder(Settings_4Activity.this);
        // Each call builds a new dialog and a new EditText, so text typed in an earlier, cancelled
        // dialog does not carry over.
        alert.setTitle(res.getString(R.string.Message_input_title));
        final EditText input = new EditText(Settings_4Activity.this);
        // The multi-line flag lets a message span several lines, with Enter adding a line break.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        alert.setView(input);

        // Reads the value from preferences at click time rather than from alarmMessage, so the
        // field starts with the saved text.
        SharedPreferences sharedpref = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        String text = sharedpref.getString("messageKey", "");

        // Clears the field, then adds the stored text; with nothing stored, the field stays empty.
        input.setText("");
        input.append(text);

        // AlertDialog buttons close the dialog once this handler returns, so rejected input only
        // produces the toast. Nothing is written, and the old message stays both stored and shown.
        alert.setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences sharedpref = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpref.edit();

                String mainMessage = input.getText().toString();

                // TextUtils.isEmpty is true only for null or length 0. An input of two spaces has
                // length 2, so it passes and is saved as the message.
                if (TextUtils.isEmpty(mainMessage)) {
                    input.setError("Empty");
                    Toast.makeText(getApplicationContext(),res.getString(R.string.Message_empty), Toast.LENGTH_LONG).show();
                } else {
                    if (!mainMessage.equals(null) && !mainMessage.equals("")) {
                        // The TextView is updated at once. apply changes the in-memory preferences
                        // immediately and writes the file in the background.
                        editor.putString("messageKey", mainMessage);
                        alarmMessage.setText(mainMessage);
                        editor.apply();
                    } else {
                        Toast.makeText(getApplicationContext(), res.getString(R.string.Message_empty), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        alert.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel writes nothing; the stored and shown message stay as they were.
                dialog.cancel();
            }
        });
        alert.show();
    }

// BAT ALARM
    public void setBatAlarm(View v) {
        //create message dialog, input message
        AlertDialog.Builder alert = new AlertDialog.Builder(Settings_4Activity.this);
        // Same flow as setAlarm, but for messageBatKey and the batAlarmMessage view. A change to
        // the save rules has to be repeated in all four dialog methods.
        alert.setTitle(res.getString(R.string.Message_input_title));
        final EditText input = new EditText(Settings_4Activity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        alert.setView(input);

        SharedPreferences sharedpref = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        String text = sharedpref.getString("messageBatKey", "");

        input.setText("");
        input.append(text);

        alert.setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences sharedpref = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpref.edit();

                String mainMessage = input.getText().toString();

                // Same emptiness rule as the alarm dialog: an empty input is refused, while input
                // made only of spaces is stored.
                if (TextUtils.isEmpty(mainMessage)) {
                    input.setError("Empty");
                    Toast.makeText(getApplicationContext(),res.getString(R.string.Message_empty), Toast.LENGTH_LONG).show();
                } else {
                    if (!mainMessage.equals(null) && !mainMessage.equals("")) {
                        editor.putString("messageBatKey", mainMessage);
                        batAlarmMessage.setText(mainMessage);
                        editor.apply();
                    } else {
                        Toast.makeText(getApplicationContext(), res.getString(R.string.Message_empty), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        alert.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

// OWN MESSAGE 1
    public void setOwnMessage1(View v) {
        //create message dialog, input message
        AlertDialog.Builder alert = new AlertDialog.Builder(Settings_4Activity.this);
        // Same flow again, for ownMessage1Key and the ownMessage1 view.
        alert.setTitle(res.getString(R.string.Message_input_title));
        final EditText input = new EditText(Settings_4Activity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        alert.setView(input);

        SharedPreferences sharedpref = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        String text = sharedpref.getString("ownMessage1Key", "");

        input.setText("");
        input.append(text);

        alert.setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences sharedpref = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpref.edit();

                String mainMessage = input.getText().toString();

                // Empty input leaves ownMessage1Key unchanged; any other text, including spaces
                // alone, replaces it.
                if (TextUtils.isEmpty(mainMessage)) {
                    input.setError("Empty");
                    Toast.makeText(getApplicationContext(),res.getString(R.string.Message_empty), Toast.LENGTH_LONG).show();
                } else {
                    if (!mainMessage.equals(null) && !mainMessage.equals("")) {
                        editor.putString("ownMessage1Key", mainMessage);
                        // Keeps the shown text equal to what was just stored, so the screen need
                        // not reload preferences.
                        ownMessage1.setText(mainMessage);
                        editor.apply();
                    } else {
                        Toast.makeText(getApplicationContext(), res.getString(R.string.Message_empty), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        alert.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

// OWN MESSAGE 2
    public void setOwnMessage2(View v) {
        //create message dialog, input message
        AlertDialog.Builder alert = new AlertDialog.Builder(Settings_4Activity.this);
        // Same flow for the second own message, using ownMessage2Key and the ownMessage2 view.
        alert.setTitle(res.getString(R.string.Message_input_title));
        final EditText input = new EditText(Settings_4Activity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        alert.setView(input);

        SharedPreferences sharedpref = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        String text = sharedpref.getString("ownMessage2Key", "");

        input.setText("");
        input.append(text);

        alert.setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences sharedpref = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpref.edit();

                String mainMessage = input.getText().toString();

                // Empty input is refused with the same toast and the old value kept.
                if (TextUtils.isEmpty(mainMessage)) {
                    input.setError("Empty");
                    Toast.makeText(getApplicationContext(),res.getString(R.string.Message_empty), Toast.LENGTH_LONG).show();
                } else {
                    if (!mainMessage.equals(null) && !mainMessage.equals("")) {
                        editor.putString("ownMessage2Key", mainMessage);
                        // Shown text follows the stored value, as in the other three dialogs.
                        ownMessage2.setText(mainMessage);
                        editor.apply();
                    } else {
                        Toast.makeText(getApplicationContext(), res.getString(R.string.Message_empty), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        alert.setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }

    // MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        // Returning true makes the inflated menu_a items show on the toolbar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each matched id below starts the target activity without calling finish, then returns
        // true to mark the item as handled.
        int id = item.getItemId();

        Intent intent;
        switch (id) {
            case R.id.action_main:
                intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_settings2:
                intent = new Intent(this, Settings_2Activity.class);
                startActivity(intent);
                return true; 
            case R.id.action_settings3:
                intent = new Intent(this, Settings_3Activity.class);
                startActivity(intent);
                return true;
            // Targets this same class, so choosing it starts another copy of this screen.
            case R.id.action_settings4:
                intent = new Intent(this, Settings_4Activity.class);
                startActivity(intent);
                return true;
            case R.id.action_remoteSMS:
                intent = new Intent(this, RemoteSMSActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_placeMoni:
                intent = new Intent(this, PlaceMoniActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_flic:
                intent = new Intent(this, FlicActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_terms:
                intent = new Intent(this, TermsActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_help:
                intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                return true;
            case R.id.action_feedback:
                intent = new Intent(this, FeedbackActivity.class);
                startActivity(intent);
                return true;
            // Unmatched ids, including the up arrow's android.R.id.home, go to the default
            // handling and return its result.
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
