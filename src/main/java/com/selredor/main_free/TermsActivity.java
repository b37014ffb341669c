/*
 * Shows the terms screen and gates the rest of the app on the TermsAgreedKey flag in the
 * SelreDor_SP_V1 preferences. onCreate reads the flag to pick which buttons show. The View-taking
 * methods drive the rest: agreeing stores the flag, rebuilds the toolbar menu, calls
 * Sub.checkSensors and opens a permissions dialog whose OK leads to MainActivity, while declining
 * closes the task. The menu callbacks read the flag again on each call, so the flag alone decides
 * whether the menu appears or reacts.
 */
package com.selredor.main_free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Terms screen. Agreement is kept as TermsAgreedKey in the SelreDor_SP_V1 preferences, and the
 * toolbar menu stays inactive until it is true.
 */
public class TermsActivity extends AppCompatActivity {

    private String text = "";
    /**
     * Hidden in onCreate and not shown again anywhere in this class.
     */
    private TextView demoTxt = null;
    /**
     * Set in onCreate and set again by each start-info dialog before it reads its strings.
     */
    private Resources res;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);
        Toolbar toolbar = findViewById(R.id.terms_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar just passed to setSupportActionBar, so it is not
        // null here.
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        res = getResources();
        // Replaces the default three-dot overflow icon of the toolbar with the app's menu
        // drawable.
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));


        demoTxt = findViewById(R.id.demoTxt);

        Button btnTermsAgree = findViewById(R.id.btnTermsAgree);
        Button btnTermsNotAgree = findViewById(R.id.btnTermsNotAgree);
        Button btnStartInfo = findViewById(R.id.btnStartInfo);

        SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        demoTxt.setVisibility(View.GONE);

        // The default is false, so with no stored value the agree and not-agree buttons show and
        // the start-info button is removed. The agree buttons use INVISIBLE, which keeps their
        // space in the layout, while GONE for btnStartInfo frees its space.
        if (sharedpreferences.getBoolean("TermsAgreedKey", false)) {
            btnTermsAgree.setVisibility(View.INVISIBLE);
            btnTermsNotAgree.setVisibility(View.INVISIBLE);
        } else {
            btnStartInfo.setVisibility(View.GONE);
        }


    }


    // View Legal Notice on the browser
    public void openLegalNotice(View view) {
        try {
            // getLanguage gives a lowercase ISO code. Only "fi" selects the Finnish page, and
            // every other language, for example "en", gets the legal notice page.
            final String lang = Locale.getDefault().getLanguage();
            Intent actionIntent = new Intent();
            actionIntent.setAction(Intent.ACTION_VIEW);
            // With CATEGORY_BROWSABLE, only activities that can be opened from a link, such as
            // browsers, can match this intent.
            actionIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            if (lang.equals("fi"))
                actionIntent.setData(Uri.parse("http://www.sample-vendor.example/kayttoehdot/"));
            else
                actionIntent.setData(Uri.parse("http://www.sample-vendor.example/legal_notice/"));
            // If no app can handle the intent, startActivity throws. The catch below only logs
            // this, so the tap then has no visible effect.
            startActivity(actionIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


// Terms are agreed
    public void TermsAgree(View view) {
        SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putBoolean("TermsAgreedKey", true);
        // apply writes to disk in the background, but the in-memory value is true at once. Later
        // reads in this process, such as the menu checks, already see the agreement. The menu was
        // created empty, so it is built again.
        editor.apply();
        invalidateOptionsMenu();
        // Called only after the flag is set, with this activity as the context.
        Sub.checkSensors(TermsActivity.this);

        // This screen stays open; MainActivity starts only when the user presses OK in the
        // permissions dialog.
        StartInfo3();
    }

// Terms are not agreed
    public void TermsNotAgree(View view) {
        // Finishes this activity and every activity below it in the task that shares its affinity,
        // so the user leaves the app without agreeing.
        ActivityCompat.finishAffinity(this); // closes app
    }


// Show start info message
    public void StartInfo(View view) {
        StartInfo2();
    }


    protected void StartInfo2() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        res = getResources();
        builder.setTitle(res.getString(R.string.Terms_StartInfo));

        builder.setMessage(res.getString(R.string.Terms_Info));
        // OK only closes the dialog; nothing is stored and no screen is started.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel(); }
        });
        builder.show();
    }

// Show start info message  (permissions)    *********************************
protected void StartInfo3() {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    res = getResources();
    builder.setTitle(res.getString(R.string.Terms_StartInfo2));

    // getText keeps any styling in the string resource, which getString would remove.
    builder.setMessage(res.getText(R.string.Terms_Permissions));
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
    // TermsActivity is not finished, so Back from MainActivity returns here.
    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    startActivity(intent);
        }
    });
    builder.show();
}


    protected void StartInfo() {

    // The editor is created before the dialog and used later by the Save listener. Nothing is
    // written unless Save is pressed with a non-empty number.
    SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedpreferences.edit();

    final Resources res = getResources();

        final View dialogView = LayoutInflater.from(this).inflate(R.layout.start_info, null);
        final EditText Name = dialogView.findViewById(R.id.Name);
        final EditText Number = dialogView.findViewById(R.id.Number);
        final TextView StartInfo = dialogView.findViewById(R.id.StartInfo);
    // EDITABLE makes the fields start with an editable, empty buffer.
    Name.setText("", TextView.BufferType.EDITABLE);
    Number.setText("", TextView.BufferType.EDITABLE);
    StartInfo.setText(res.getString(R.string.Terms_Info));

// Open a dialog and ask for the first contact persons name and number    **************************************
    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);


    builder.setTitle(res.getString(R.string.Terms_StartInfo)).setView(dialogView)


        .setPositiveButton(res.getString(R.string.Save), new DialogInterface.OnClickListener() {
public void onClick(final DialogInterface dialog, int which) {

    String number = Number.getText().toString();

    // if number field is empty, display error
    if (TextUtils.isEmpty(number)) {
        Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format), Toast.LENGTH_LONG).show();
    } else {
        if (number.length() < 5) {      // Todo make better test
            Toast.makeText(getApplicationContext(), res.getString(R.string.Wrong_phone_number_format) + "???", Toast.LENGTH_LONG).show();
        }
        // Any non-empty number gets here. For example, "1234" first shows the warning toast with
        // "???" added, and is then saved.
        editor.putString("Name1Key", Name.getText().toString());
        editor.putString("Phone1Key", Number.getText().toString());
        editor.apply();

        //Go to MainActivity
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

}
})
        .setNegativeButton(res.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
// Cancel leaves the stored name and number as they were and goes on to MainActivity.
public void onClick(DialogInterface dialog, int which) {
        // cancel - go to MainActivity
    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
    startActivity(intent);
        }
        });
        builder.show();
        }

/**
 * Toolbar menu create option too
 * -----------------------------------------------------------------------------------------------
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

    // Don't  activate the menu  if terms are not agreed
    if (sharedpreferences.getBoolean("TermsAgreedKey", false) == false) {
        // Returning false means the system shows no options menu. After TermsAgree,
        // invalidateOptionsMenu calls this method again.
        return false;
    } else {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
    }
    return true;
}

/**
 * Toolbar menu options setup
 * -----------------------------------------------------------------------------------------------
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    SharedPreferences sharedpreferences = getSharedPreferences("SelreDor_SP_V1", Context.MODE_PRIVATE);

    // Don't  activate the menu  if terms are not agreed
    if (sharedpreferences.getBoolean("TermsAgreedKey", false) == false) {
        // Items are ignored when the flag is false, even if a menu was built earlier.
        return false;
    }

    // Handle item selection
    switch (item.getItemId()) {
        case R.id.action_main:
            intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            return true;
        case R.id.action_flic:
            intent = new Intent(this, FlicActivity.class);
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
        case R.id.action_settings4:
            intent = new Intent(this, Settings_4Activity.class);
            startActivity(intent);
            return true;
        case R.id.action_help:
            intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            return true;
        case R.id.action_terms:
            // Starts a new TermsActivity on top of this one rather than reusing it.
            intent = new Intent(this, TermsActivity.class);
            startActivity(intent);
            return true;
        case R.id.action_feedback:
            intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
            return true;
    }

    // Ids not listed above, such as the toolbar's up arrow, are passed to AppCompatActivity.
    return super.onOptionsItemSelected(item);
}

}
