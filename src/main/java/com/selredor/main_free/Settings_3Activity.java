/*
 * Shows and edits three alarm contacts. Each contact has a name, a phone number, a delay and four
 * enable flags, all kept in one private SharedPreferences file under keys ending in 1, 2 or 3.
 * onCreate binds the on-screen views for each slot, fills them from the stored keys, and lets the
 * three edit buttons respond only when the stored lock flag is false. setName1, setName2 and
 * setName3 follow the same steps for their own slot: each opens a dialog prefilled from storage,
 * keeps its four delay checkboxes mutually exclusive through the shared set_time field, and on
 * Save or Delete writes the keys and then reloads that slot's views from storage. The options menu
 * starts the other activities.
 */
package com.selredor.main_free;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Screen for the three contact slots; storage is the single source of truth, and the views are
 * always refreshed by reading the keys back after a write.
 */
public class Settings_3Activity extends AppCompatActivity {
    private SharedPreferences sharedpreferences;
    /**
     * Read-only labels for each slot's name, number and delay, plus the hint that is shown while
     * editing is locked.
     */
    private TextView name1, number1, delay1, name2,number2,delay2, name3,number3,delay3,passwordInfo;
    /**
     * Delay value of whichever dialog was opened last. Each setNameN reloads it from storage, the
     * delay checkbox listeners overwrite it, and Save reads it. It holds the stored unit, not the
     * displayed one, so 900 is shown on screen as 15.
     */
    private Integer set_time = 0;
    private Button btnSetName1,btnSetName2,btnSetName3;
    /**
     * Flag checkboxes on the main screen; onCreate makes them non-clickable, so they only mirror
     * the stored booleans.
     */
    private CheckBox ena1SMS,ena1Phone,ena1Loc,ena1Bat,ena2SMS,ena2Phone,ena2Loc,ena2Bat,ena3SMS,ena3Phone,ena3Loc,ena3Bat;
    /**
     * Assigned in onCreate, but the setNameN methods use their own local Resources instead of this
     * field.
     */
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those calls return null.
        setContentView(R.layout.activity_settings_3);

        Toolbar myToolbar = findViewById(R.id.settings_3_toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(myToolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was called on the
        // previous line.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        myToolbar.setNavigationIcon(R.drawable.icon_white_arrow);

        // Get resources
        res = getResources();

        // overflow menu icon
        myToolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

        passwordInfo = findViewById(R.id.passWordInfo);
        name1 = findViewById(R.id.Name1Txt);
        number1 = findViewById(R.id.Number1Txt);
        delay1 = findViewById(R.id.alarm1_delay);
        ena1SMS = findViewById(R.id.enable1_SMSCheckBox);
        ena1Phone = findViewById(R.id.enable1_phoneCheckBox);
        ena1Loc = findViewById(R.id.enable1_locCheckBox);
        ena1Bat = findViewById(R.id.enable1_batCheckBox);

        name2 = findViewById(R.id.Name2Txt);
        number2 = findViewById(R.id.Number2Txt);
        delay2 = findViewById(R.id.alarm2_delay);
        ena2SMS = findViewById(R.id.enable2_SMSCheckBox);
        ena2Phone = findViewById(R.id.enable2_phoneCheckBox);
        ena2Loc = findViewById(R.id.enable2_locCheckBox);
        ena2Bat = findViewById(R.id.enable2_batCheckBox);

        name3 = findViewById(R.id.Name3Txt);
        number3 = findViewById(R.id.Number3Txt);
        delay3 = findViewById(R.id.alarm3_delay);
        ena3SMS = findViewById(R.id.enable3_SMSCheckBox);
        ena3Phone = findViewById(R.id.enable3_phoneCheckBox);
        ena3Loc = findViewById(R.id.enable3_locCheckBox);
        ena3Bat = findViewById(R.id.enable3_batCheckBox);

        btnSetName1 = findViewById(R.id.btnSetName1);
        btnSetName2 = findViewById(R.id.btnSetName2);
        btnSetName3 = findViewById(R.id.btnSetName3);

        // Same file name and mode that the setNameN methods open through the activity context, so
        // both read and write one preferences file.
        sharedpreferences = getApplicationContext().getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

        // restore user data
        ena1SMS.setChecked(sharedpreferences.getBoolean("Ena1SMSKey",false));
        // Every boolean flag defaults to false, so a slot that was never saved shows all four
        // boxes unchecked.
        ena1Phone.setChecked(sharedpreferences.getBoolean("Ena1CallKey",false));
        ena1Loc.setChecked(sharedpreferences.getBoolean("Ena1LocKey",false));
        ena1Bat.setChecked(sharedpreferences.getBoolean("Ena1BatKey",false));
        // Name and number default to the empty string when the key is absent.
        name1.setText(sharedpreferences.getString("Name1Key",""));
        number1.setText(sharedpreferences.getString("Phone1Key",""));
        // The stored delay is divided by 60 with integer division before display, for example 1800
        // shows as 30 and 900 as 15. A missing key gives 0, which shows as 0.
        delay1.setText(String.valueOf(sharedpreferences.getInt("Alarm1DelayKey",0)/60));

        ena2SMS.setChecked(sharedpreferences.getBoolean("Ena2SMSKey",false));
        ena2Phone.setChecked(sharedpreferences.getBoolean("Ena2CallKey",false));
        ena2Loc.setChecked(sharedpreferences.getBoolean("Ena2LocKey",false));
        ena2Bat.setChecked(sharedpreferences.getBoolean("Ena2BatKey",false));
        name2.setText(sharedpreferences.getString("Name2Key",""));
        number2.setText(sharedpreferences.getString("Phone2Key",""));
        // Second slot, same conversion: a stored 3600 is shown as 60.
        delay2.setText(String.valueOf(sharedpreferences.getInt("Alarm2DelayKey",0)/60));

        ena3SMS.setChecked(sharedpreferences.getBoolean("Ena3SMSKey",false));
        ena3Phone.setChecked(sharedpreferences.getBoolean("Ena3CallKey",false));
        ena3Loc.setChecked(sharedpreferences.getBoolean("Ena3LocKey",false));
        ena3Bat.setChecked(sharedpreferences.getBoolean("Ena3BatKey",false));
        name3.setText(sharedpreferences.getString("Name3Key",""));
        number3.setText(sharedpreferences.getString("Phone3Key",""));
        // Third slot, same conversion and the same defaults as the first two slots.
        delay3.setText(String.valueOf(sharedpreferences.getInt("Alarm3DelayKey",0)/60));

        // With clicking disabled, taps do not toggle these boxes; the flags change only through
        // the dialog opened by the matching setNameN.
        ena1SMS.setClickable(false);
        ena1Phone.setClickable(false);
        ena1Loc.setClickable(false);
        ena1Bat.setClickable(false);
        ena2SMS.setClickable(false);
        ena2Phone.setClickable(false);
        ena2Loc.setClickable(false);
        ena2Bat.setClickable(false);
        ena3SMS.setClickable(false);
        ena3Phone.setClickable(false);
        ena3Loc.setClickable(false);
        ena3Bat.setClickable(false);

        // editing is only allowed when the password lock is off
        boolean isLocked;
        // A missing key counts as locked, so on a fresh install the edit buttons start disabled.
        isLocked = sharedpreferences.getBoolean("PasswordLockedKey",true);
        if (isLocked)
        {
            // Non-clickable buttons ignore taps, so none of the contact dialogs can be opened
            // while locked.
            btnSetName1.setClickable(false);
            btnSetName2.setClickable(false);
            btnSetName3.setClickable(false);
            // The hint is visible only in the locked state and is removed from the layout again in
            // the unlocked branch.
            passwordInfo.setVisibility(TextView.VISIBLE);
        }
        else
        {
            btnSetName1.setClickable(true);
            btnSetName2.setClickable(true);
            btnSetName3.setClickable(true);
            // GONE rather than INVISIBLE, so the hint takes no space when editing is allowed.
            passwordInfo.setVisibility(TextView.GONE);
        }
    }

    /**
     * Opens the edit dialog for slot 1 and writes the Name1, Phone1, Alarm1Delay and Ena1 keys.
     * The view argument is not used. Nothing is saved until the user presses Save or Delete.
     */
    public void setName1(View view) {
        // open contact_input dialog
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        // One editor serves both the Save and the Delete handler, and each handler ends with
        // apply, so no puts from an earlier click are left pending.
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        // Local Resources captured by the button listeners for titles and toast texts.
        final Resources res = getResources();

        // Inflated with a null parent, since AlertDialog.setView attaches it later; a fresh view
        // is built on every call, so no checkbox state carries over between dialogs.
        View contactInputView = LayoutInflater.from(this).inflate(R.layout.contact_input, null);
        final EditText nameInputField = contactInputView.findViewById(R.id.Name);
        final EditText numberInputField = contactInputView.findViewById(R.id.Number);
        final CheckBox enaSMS = contactInputView.findViewById(R.id.enable_SMSCheckBox);
        final CheckBox enaPhone = contactInputView.findViewById(R.id.enable_phoneCheckBox);
        final CheckBox enaLoc = contactInputView.findViewById(R.id.enable_locCheckBox);
        final CheckBox enaBat = contactInputView.findViewById(R.id.enable_batCheckBox);
        final CheckBox del1 = contactInputView.findViewById(R.id.delay1CheckBox);
        final CheckBox del2 = contactInputView.findViewById(R.id.delay2CheckBox);
        final CheckBox del3 = contactInputView.findViewById(R.id.delay3CheckBox);
        final CheckBox del4 = contactInputView.findViewById(R.id.delay4CheckBox);

        // Clear old contact data
        nameInputField.setText("",TextView.BufferType.EDITABLE);
        // The fields are emptied and the stored text is then appended, so they show exactly the
        // saved value, or nothing if no value was stored.
        numberInputField.setText("",TextView.BufferType.EDITABLE);

        nameInputField.append(sharedpreferences.getString("Name1Key",""));
        numberInputField.append(sharedpreferences.getString("Phone1Key",""));
        // The four flag boxes in the dialog start from the stored flags, which are the same values
        // the main-screen boxes show.
        enaSMS.setChecked(sharedpreferences.getBoolean("Ena1SMSKey",false));
        enaPhone.setChecked(sharedpreferences.getBoolean("Ena1CallKey",false));
        enaLoc.setChecked(sharedpreferences.getBoolean("Ena1LocKey",false));
        enaBat.setChecked(sharedpreferences.getBoolean("Ena1BatKey",false));
        // Loads the stored delay into the shared field, so pressing Save without touching a delay
        // box writes the same value back.
        set_time = sharedpreferences.getInt("Alarm1DelayKey",0);
        // Picks which delay box starts checked. 0 checks the first, 900 the second, 1800 the third
        // and 3600 the fourth. Any other value, for example 600, also checks the first box, but
        // set_time stays 600, and Save then writes 600 back unchanged.
        if(set_time==0)
            del1.setChecked(true);
        else if(set_time==(15*60))
            del2.setChecked(true);
        else if(set_time==(30*60))
            del3.setChecked(true);
        else if(set_time==(60*60))
            del4.setChecked(true);
        else del1.setChecked(true);

        // Checking this box clears the other three and sets the delay to 0. A click that unchecks
        // it changes nothing else, so all four boxes can end up unchecked.
        del1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del1.isChecked()) {
                    del2.setChecked(false);
                    del3.setChecked(false);
                    del4.setChecked(false);
                    set_time = 0;
                }

            }
        });
        // Same exclusive behavior for the second box, with the delay set to 15*60 = 900.
        del2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del2.isChecked()) {
                    del1.setChecked(false);
                    del3.setChecked(false);
                    del4.setChecked(false);
                    set_time =(15*60);
                }

            }
        });
        // Third box: clears the others and sets 30*60 = 1800.
        del3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del3.isChecked()) {
                    del1.setChecked(false);
                    del2.setChecked(false);
                    del4.setChecked(false);
                    set_time = (30*60);
                }

            }
        });
        // Fourth box: clears the others and sets 60*60 = 3600.
        del4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del4.isChecked()) {
                    del1.setChecked(false);
                    del2.setChecked(false);
                    del3.setChecked(false);
                    set_time = (60*60);
                }

            }
        });

        // Three buttons: Save validates and writes, Delete resets the slot, and Cancel leaves
        // storage untouched. AlertDialog closes itself after any of them is pressed.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.Contact_input_title))
                .setView(contactInputView)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    // Save handler. The number is checked before anything is put into the editor,
                    // so a rejected input writes nothing. The dialog still closes, and the typed
                    // text is lost.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String number=numberInputField.getText().toString();
                        // An empty field shows a format toast and stops here.
                        if (TextUtils.isEmpty(number)) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format),Toast.LENGTH_LONG).show();
                            return;
                        } else if(number.length()<5) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Phone_number_too_short),Toast.LENGTH_LONG).show();
                            return;
                        } else if(!number.substring(0,1).equals("+")){
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Phone_number_should_begin_plus),Toast.LENGTH_LONG).show();
                        }

                        // The name is stored as typed, with no check, so an empty name can be
                        // saved next to a valid number.
                        editor.putString("Name1Key", nameInputField.getText().toString());
                        editor.putString("Phone1Key", numberInputField.getText().toString());
                        // If the user unchecked every delay box, the delay is saved as 0 instead
                        // of the last value held in set_time.
                        if(del1.isChecked() || del2.isChecked() || del3.isChecked() || del4.isChecked()) {
                            editor.putInt("Alarm1DelayKey", set_time);
                        }
                        else editor.putInt("Alarm1DelayKey", 0);
                        // Each flag is written explicitly as true or false, so a box unchecked in
                        // the dialog clears a flag that was true before.
                        if (enaSMS.isChecked())editor.putBoolean("Ena1SMSKey",true);
                        else editor.putBoolean("Ena1SMSKey",false);
                        if (enaPhone.isChecked())editor.putBoolean("Ena1CallKey",true);
                        else editor.putBoolean("Ena1CallKey",false);
                        if (enaLoc.isChecked())editor.putBoolean("Ena1LocKey",true);
                        else editor.putBoolean("Ena1LocKey",false);
                        // The battery flag can be turned on only when the API level is at least
                        // KitKat (19). On older systems it is forced to false and a toast explains
                        // why, so the refreshed main-screen box shows unchecked even though the
                        // user ticked it.
                        if (enaBat.isChecked()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                editor.putBoolean("Ena1BatKey", true);
                            }else{
                                editor.putBoolean("Ena1BatKey", false);
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Toast_bat_level_not_possible),Toast.LENGTH_LONG).show();
                            }
                        }
                        else editor.putBoolean("Ena1BatKey",false);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the reads just below already see the new values.
                        editor.apply();
                        // refresh displayed contact data
                        ena1SMS.setChecked(sharedpreferences.getBoolean("Ena1SMSKey",false));
                        ena1Phone.setChecked(sharedpreferences.getBoolean("Ena1CallKey",false));
                        ena1Loc.setChecked(sharedpreferences.getBoolean("Ena1LocKey",false));
                        ena1Bat.setChecked(sharedpreferences.getBoolean("Ena1BatKey",false));
                        name1.setText(sharedpreferences.getString("Name1Key",""));
                        number1.setText(sharedpreferences.getString("Phone1Key",""));
                        // The slot's views are reloaded from storage instead of from the dialog
                        // fields, so the screen shows what was actually saved, including a
                        // forced-false battery flag. For example, a saved delay of 900 displays as
                        // 15.
                        delay1.setText(String.valueOf(sharedpreferences.getInt("Alarm1DelayKey",0)/60));
                    }
                })
                .setNeutralButton(res.getString(R.string.Delete), new DialogInterface.OnClickListener() {
                    // Delete handler. It resets every key of slot 1 with no validation and no
                    // confirmation.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        editor.putString("Name1Key", "");
                        // The phone number is reset to "+" rather than to an empty string, so the
                        // slot then shows "+" and the next dialog prefills "+".
                        editor.putString("Phone1Key", "+");
                        editor.putInt("Alarm1DelayKey",0);
                        editor.putBoolean("Ena1SMSKey",false);
                        editor.putBoolean("Ena1CallKey",false);
                        editor.putBoolean("Ena1LocKey",false);
                        editor.putBoolean("Ena1BatKey",false);
                        // Same apply-then-read sequence as in Save, so the cleared values appear
                        // at once.
                        editor.apply();
                        // refresh displayed contact data
                        ena1SMS.setChecked(sharedpreferences.getBoolean("Ena1SMSKey",false));
                        ena1Phone.setChecked(sharedpreferences.getBoolean("Ena1CallKey",false));
                        ena1Loc.setChecked(sharedpreferences.getBoolean("Ena1LocKey",false));
                        ena1Bat.setChecked(sharedpreferences.getBoolean("Ena1BatKey",false));
                        name1.setText(sharedpreferences.getString("Name1Key",""));
                        number1.setText(sharedpreferences.getString("Phone1Key",""));
                        // After a delete the delay label reads 0, and all four main-screen flag
                        // boxes are unchecked.
                        delay1.setText(String.valueOf(sharedpreferences.getInt("Alarm1DelayKey",0)/60));
                        return;
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener()
                {
                    // Cancel makes no puts, so the unused editor is simply dropped and storage
                    // keeps its previous values.
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        return;
                    }
                });
        // show both builds and displays the dialog; the method returns right away, and all saving
        // happens later in the button callbacks.
        alertDialogBuilder.show();
    }

    /**
     * Edit dialog for slot 2. It follows the same steps as setName1 but uses the keys ending in 2
     * and the name2, number2, delay2 and ena2 views.
     */
    public void setName2(View view) {
        // open contact_input dialog
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        // Editor shared by the Save and Delete handlers of this dialog only; each call to this
        // method creates a new one.
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        final Resources res = getResources();

        // New view tree on every call; the checkbox and text states come only from storage.
        View contactInputView = LayoutInflater.from(this).inflate(R.layout.contact_input, null);
        final EditText nameInputField = contactInputView.findViewById(R.id.Name);
        final EditText numberInputField = contactInputView.findViewById(R.id.Number);
        final CheckBox enaSMS = contactInputView.findViewById(R.id.enable_SMSCheckBox);
        final CheckBox enaPhone = contactInputView.findViewById(R.id.enable_phoneCheckBox);
        final CheckBox enaLoc = contactInputView.findViewById(R.id.enable_locCheckBox);
        final CheckBox enaBat = contactInputView.findViewById(R.id.enable_batCheckBox);
        final CheckBox del1 = contactInputView.findViewById(R.id.delay1CheckBox);
        final CheckBox del2 = contactInputView.findViewById(R.id.delay2CheckBox);
        final CheckBox del3 = contactInputView.findViewById(R.id.delay3CheckBox);
        final CheckBox del4 = contactInputView.findViewById(R.id.delay4CheckBox);

        // Clear old contact data
        nameInputField.setText("",TextView.BufferType.EDITABLE);
        numberInputField.setText("",TextView.BufferType.EDITABLE);

        nameInputField.append(sharedpreferences.getString("Name2Key",""));
        // The number field shows "+" after a delete on this slot, because Delete stores "+" as the
        // phone value.
        numberInputField.append(sharedpreferences.getString("Phone2Key",""));
        enaSMS.setChecked(sharedpreferences.getBoolean("Ena2SMSKey",false));
        enaPhone.setChecked(sharedpreferences.getBoolean("Ena2CallKey",false));
        enaLoc.setChecked(sharedpreferences.getBoolean("Ena2LocKey",false));
        enaBat.setChecked(sharedpreferences.getBoolean("Ena2BatKey",false));
        // Overwrites the shared set_time, so whatever value the previous dialog left in it is
        // discarded here.
        set_time = sharedpreferences.getInt("Alarm2DelayKey",0);
        // Same value-to-box mapping as slot 1; a stored value outside 0, 900, 1800 and 3600 checks
        // the first box but keeps that value in set_time.
        if(set_time==0)
            del1.setChecked(true);
        else if(set_time==(15*60))
            del2.setChecked(true);
        else if(set_time==(30*60))
            del3.setChecked(true);
        else if(set_time==(60*60))
            del4.setChecked(true);
        else del1.setChecked(true);

        // Unchecking a box by a second click leaves set_time as it was, but Save then writes 0
        // because no box is checked.
        del1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del1.isChecked()) {
                    del2.setChecked(false);
                    del3.setChecked(false);
                    del4.setChecked(false);
                    set_time = 0;
                }

            }
        });
        del2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del2.isChecked()) {
                    del1.setChecked(false);
                    del3.setChecked(false);
                    del4.setChecked(false);
                    // 15*60 = 900 is stored, and the label later shows 900/60 = 15.
                    set_time =(15*60);
                }

            }
        });
        del3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del3.isChecked()) {
                    del1.setChecked(false);
                    del2.setChecked(false);
                    del4.setChecked(false);
                    set_time = (30*60);
                }

            }
        });
        del4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del4.isChecked()) {
                    del1.setChecked(false);
                    del2.setChecked(false);
                    del3.setChecked(false);
                    set_time = (60*60);
                }

            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.Contact_input_title))
                .setView(contactInputView)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Same checks as slot 1: an empty value, or one shorter than five
                        // characters, ends the handler before any put.
                        String number=numberInputField.getText().toString();
                        if (TextUtils.isEmpty(number)) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format),Toast.LENGTH_LONG).show();
                            return;
                        } else if(number.length()<5) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Phone_number_too_short),Toast.LENGTH_LONG).show();
                            return;
                        } else if(!number.substring(0,1).equals("+")){
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Phone_number_should_begin_plus),Toast.LENGTH_LONG).show();
                        }

                        editor.putString("Name2Key", nameInputField.getText().toString());
                        editor.putString("Phone2Key", numberInputField.getText().toString());
                        if(del1.isChecked() || del2.isChecked() || del3.isChecked() || del4.isChecked()) {
                            // set_time holds the value from the last checked delay box in this
                            // dialog, or the stored value if no box was clicked.
                            editor.putInt("Alarm2DelayKey", set_time);
                        }
                        else editor.putInt("Alarm2DelayKey", 0);
                        if (enaSMS.isChecked())editor.putBoolean("Ena2SMSKey",true);
                        else editor.putBoolean("Ena2SMSKey",false);
                        if (enaPhone.isChecked())editor.putBoolean("Ena2CallKey",true);
                        else editor.putBoolean("Ena2CallKey",false);
                        if (enaLoc.isChecked())editor.putBoolean("Ena2LocKey",true);
                        else editor.putBoolean("Ena2LocKey",false);
                        // The battery flag needs API level 19 or later; otherwise it is stored as
                        // false and a toast is shown.
                        if (enaBat.isChecked()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                editor.putBoolean("Ena2BatKey", true);
                            }else{
                                editor.putBoolean("Ena2BatKey", false);
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Toast_bat_level_not_possible),Toast.LENGTH_LONG).show();
                            }
                        }
                        else editor.putBoolean("Ena2BatKey",false);
                        // Written asynchronously, but readable immediately through the same
                        // preferences object.
                        editor.apply();
                        // refresh displayed contact data
                        ena2SMS.setChecked(sharedpreferences.getBoolean("Ena2SMSKey",false));
                        ena2Phone.setChecked(sharedpreferences.getBoolean("Ena2CallKey",false));
                        ena2Loc.setChecked(sharedpreferences.getBoolean("Ena2LocKey",false));
                        ena2Bat.setChecked(sharedpreferences.getBoolean("Ena2BatKey",false));
                        name2.setText(sharedpreferences.getString("Name2Key",""));
                        number2.setText(sharedpreferences.getString("Phone2Key",""));
                        // The label shows the stored value divided by 60, for example 1800 → 30.
                        delay2.setText(String.valueOf(sharedpreferences.getInt("Alarm2DelayKey",0)/60));
                    }
                })
                .setNeutralButton(res.getString(R.string.Delete), new DialogInterface.OnClickListener() {
                    // Resets slot 2 to an empty name, a "+" number, a delay of 0 and all flags
                    // false.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        editor.putString("Name2Key", "");
                        editor.putString("Phone2Key", "+");
                        editor.putInt("Alarm2DelayKey",0);
                        editor.putBoolean("Ena2SMSKey",false);
                        editor.putBoolean("Ena2CallKey",false);
                        editor.putBoolean("Ena2LocKey",false);
                        editor.putBoolean("Ena2BatKey",false);
                        editor.apply();
                        // refresh displayed contact data
                        ena2SMS.setChecked(sharedpreferences.getBoolean("Ena2SMSKey",false));
                        ena2Phone.setChecked(sharedpreferences.getBoolean("Ena2CallKey",false));
                        ena2Loc.setChecked(sharedpreferences.getBoolean("Ena2LocKey",false));
                        ena2Bat.setChecked(sharedpreferences.getBoolean("Ena2BatKey",false));
                        name2.setText(sharedpreferences.getString("Name2Key",""));
                        number2.setText(sharedpreferences.getString("Phone2Key",""));
                        // The refresh after delete shows 0 for the delay, taken from the value
                        // just stored.
                        delay2.setText(String.valueOf(sharedpreferences.getInt("Alarm2DelayKey",0)/60));
                        return;
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // No puts are made, so slot 2 stays as it was.
                        return;
                    }
                });
        // The dialog is shown without blocking; the slot-2 views change only inside the Save or
        // Delete callbacks.
        alertDialogBuilder.show();
    }

    /**
     * Edit dialog for slot 3, following the same steps as the other two, with the keys ending in 3
     * and the name3, number3, delay3 and ena3 views.
     */
    public void setName3(View view) {
        // open contact_input dialog
        final SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        // A new editor for this dialog, used by its Save and Delete handlers.
        final SharedPreferences.Editor editor = sharedpreferences.edit();
        final Resources res = getResources();

        View contactInputView = LayoutInflater.from(this).inflate(R.layout.contact_input, null);
        final EditText nameInputField = contactInputView.findViewById(R.id.Name);
        final EditText numberInputField = contactInputView.findViewById(R.id.Number);
        final CheckBox enaSMS = contactInputView.findViewById(R.id.enable_SMSCheckBox);
        final CheckBox enaPhone = contactInputView.findViewById(R.id.enable_phoneCheckBox);
        final CheckBox enaLoc = contactInputView.findViewById(R.id.enable_locCheckBox);
        final CheckBox enaBat = contactInputView.findViewById(R.id.enable_batCheckBox);
        final CheckBox del1 = contactInputView.findViewById(R.id.delay1CheckBox);
        final CheckBox del2 = contactInputView.findViewById(R.id.delay2CheckBox);
        final CheckBox del3 = contactInputView.findViewById(R.id.delay3CheckBox);
        final CheckBox del4 = contactInputView.findViewById(R.id.delay4CheckBox);

        // Clear old contact data
        nameInputField.setText("",TextView.BufferType.EDITABLE);
        numberInputField.setText("",TextView.BufferType.EDITABLE);

        nameInputField.append(sharedpreferences.getString("Name3Key",""));
        numberInputField.append(sharedpreferences.getString("Phone3Key",""));
        enaSMS.setChecked(sharedpreferences.getBoolean("Ena3SMSKey",false));
        enaPhone.setChecked(sharedpreferences.getBoolean("Ena3CallKey",false));
        enaLoc.setChecked(sharedpreferences.getBoolean("Ena3LocKey",false));
        enaBat.setChecked(sharedpreferences.getBoolean("Ena3BatKey",false));
        // Shared delay field reloaded from Alarm3DelayKey; a missing key gives 0, which checks the
        // first box.
        set_time = sharedpreferences.getInt("Alarm3DelayKey",0);
        // Mapping: 0 → first box, 900 → second, 1800 → third, 3600 → fourth; any other value →
        // first box with its value kept.
        if(set_time==0)
            del1.setChecked(true);
        else if(set_time==(15*60))
            del2.setChecked(true);
        else if(set_time==(30*60))
            del3.setChecked(true);
        else if(set_time==(60*60))
            del4.setChecked(true);
        else del1.setChecked(true);

        del1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del1.isChecked()) {
                    del2.setChecked(false);
                    del3.setChecked(false);
                    del4.setChecked(false);
                    set_time = 0;
                }

            }
        });
        del2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del2.isChecked()) {
                    del1.setChecked(false);
                    del3.setChecked(false);
                    del4.setChecked(false);
                    set_time =(15*60);
                }

            }
        });
        del3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del3.isChecked()) {
                    del1.setChecked(false);
                    del2.setChecked(false);
                    del4.setChecked(false);
                    set_time = (30*60);
                }

            }
        });
        // The fourth box sets 60*60 = 3600, which is shown later as 60.
        del4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(del4.isChecked()) {
                    del1.setChecked(false);
                    del2.setChecked(false);
                    del3.setChecked(false);
                    set_time = (60*60);
                }

            }
        });

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(res.getString(R.string.Contact_input_title))
                .setView(contactInputView)
                .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The phone number is validated the same way as in the other slots; the
                        // name is not checked.
                        String number=numberInputField.getText().toString();
                        if (TextUtils.isEmpty(number)) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format),Toast.LENGTH_LONG).show();
                            return;
                        } else if(number.length()<5) {
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Phone_number_too_short),Toast.LENGTH_LONG).show();
                            return;
                        } else if(!number.substring(0,1).equals("+")){
                            Toast.makeText(getApplicationContext(), res.getString(R.string.Phone_number_should_begin_plus),Toast.LENGTH_LONG).show();
                        }

                        editor.putString("Name3Key", nameInputField.getText().toString());
                        editor.putString("Phone3Key", numberInputField.getText().toString());
                        // If no box is checked at save time, the delay is stored as 0 no matter
                        // what set_time holds.
                        if(del1.isChecked() || del2.isChecked() || del3.isChecked() || del4.isChecked()) {
                            editor.putInt("Alarm3DelayKey", set_time);
                        }
                        else editor.putInt("Alarm3DelayKey", 0);
                        if (enaSMS.isChecked())editor.putBoolean("Ena3SMSKey",true);
                        else editor.putBoolean("Ena3SMSKey",false);
                        if (enaPhone.isChecked())editor.putBoolean("Ena3CallKey",true);
                        else editor.putBoolean("Ena3CallKey",false);
                        if (enaLoc.isChecked())editor.putBoolean("Ena3LocKey",true);
                        else editor.putBoolean("Ena3LocKey",false);
                        // Battery flag for slot 3 is stored true only on API level 19 or later.
                        if (enaBat.isChecked()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                editor.putBoolean("Ena3BatKey", true);
                            }else{
                                editor.putBoolean("Ena3BatKey", false);
                                Toast.makeText(getApplicationContext(), res.getString(R.string.Toast_bat_level_not_possible),Toast.LENGTH_LONG).show();
                            }
                        }
                        else editor.putBoolean("Ena3BatKey",false);
                        // After apply, the reads below return the values just put, even before the
                        // disk write finishes.
                        editor.apply();
                        // refresh displayed contact data
                        ena3SMS.setChecked(sharedpreferences.getBoolean("Ena3SMSKey",false));
                        ena3Phone.setChecked(sharedpreferences.getBoolean("Ena3CallKey",false));
                        ena3Loc.setChecked(sharedpreferences.getBoolean("Ena3LocKey",false));
                        ena3Bat.setChecked(sharedpreferences.getBoolean("Ena3BatKey",false));
                        name3.setText(sharedpreferences.getString("Name3Key",""));
                        number3.setText(sharedpreferences.getString("Phone3Key",""));
                        // Integer division, so a stored 3600 is displayed as 60.
                        delay3.setText(String.valueOf(sharedpreferences.getInt("Alarm3DelayKey",0)/60));
                    }
                })
                .setNeutralButton(res.getString(R.string.Delete), new DialogInterface.OnClickListener() {
                    // Delete for slot 3: every key of the slot is written, so no older value
                    // survives.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        editor.putString("Name3Key", "");
                        // "+" rather than an empty string, as in the other slots.
                        editor.putString("Phone3Key", "+");
                        editor.putInt("Alarm3DelayKey",0);
                        editor.putBoolean("Ena3SMSKey",false);
                        editor.putBoolean("Ena3CallKey",false);
                        editor.putBoolean("Ena3LocKey",false);
                        editor.putBoolean("Ena3BatKey",false);
                        editor.apply();
                        // refresh displayed contact data
                        ena3SMS.setChecked(sharedpreferences.getBoolean("Ena3SMSKey",false));
                        ena3Phone.setChecked(sharedpreferences.getBoolean("Ena3CallKey",false));
                        ena3Loc.setChecked(sharedpreferences.getBoolean("Ena3LocKey",false));
                        ena3Bat.setChecked(sharedpreferences.getBoolean("Ena3BatKey",false));
                        name3.setText(sharedpreferences.getString("Name3Key",""));
                        number3.setText(sharedpreferences.getString("Phone3Key",""));
                        // The displayed delay becomes 0/60 = 0.
                        delay3.setText(String.valueOf(sharedpreferences.getInt("Alarm3DelayKey",0)/60));
                        return;
                    }
                })
                .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Cancel only closes the dialog; nothing is written.
                        return;
                    }
                });
        // The dialog is built and shown on each tap, with a fresh view tree every time.
        alertDialogBuilder.show();
    }

    /**
     * Fills the toolbar overflow from the menu resource; returning true makes the menu show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_a, menu);
        return true;
    }

    /**
     * Each listed item starts its activity with a plain Intent and reports the event as handled by
     * returning true.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_main:
                Intent intentMain = new Intent(this, MainActivity.class);
                startActivity(intentMain);
                return true;
            case R.id.action_placeMoni:
                Intent intentPlaceMoni = new Intent(this, PlaceMoniActivity.class);
                startActivity(intentPlaceMoni);
                return true;
            case R.id.action_remoteSMS:
                Intent intentRemoteSMS = new Intent(this, RemoteSMSActivity.class);
                startActivity(intentRemoteSMS);
                return true;
            case R.id.action_settings:
                Intent intentSettings = new Intent(this, SettingsActivity.class);
                startActivity(intentSettings);
                return true;
            case R.id.action_settings2:
                Intent intentsettings2 = new Intent(this, Settings_2Activity.class);
                startActivity(intentsettings2);
                return true;
            // Starts a new instance of this same screen, since the Intent sets no flags.
            case R.id.action_settings3:
                Intent intentsettings3 = new Intent(this, Settings_3Activity.class);
                startActivity(intentsettings3);
                return true;
            case R.id.action_settings4:
                Intent intentsettings4 = new Intent(this, Settings_4Activity.class);
                startActivity(intentsettings4);
                return true;
            case R.id.action_feedback:
                Intent intentFeedback = new Intent(this, FeedbackActivity.class);
                startActivity(intentFeedback);
                return true;
            case R.id.action_help:
                Intent intentHelp = new Intent(this, HelpActivity.class);
                startActivity(intentHelp);
                return true;
            case R.id.action_terms:
                Intent intentTerms = new Intent(this, TermsActivity.class);
                startActivity(intentTerms);
                return true;
            case R.id.action_flic:
                Intent intentflic = new Intent(this, FlicActivity.class);
                startActivity(intentflic);
                return true;
            // Any other id, including the toolbar's up arrow, goes to the superclass handler.
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
