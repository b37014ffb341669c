package com.selredor.main_free;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Feedback screen: the user rates the app or donates, through the same prompts that MainActivity
 * shows when they fall due.
 */
public class FeedbackActivity extends AppCompatActivity {
    /** The screen's layout; DonateActivity shows its own under the same toolbar and menu. */
    protected int layout = R.layout.activity_feedback;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layout);

        //set toolbar
        Toolbar toolbar = findViewById(R.id.feedback_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        //set back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.icon_white_arrow);
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stat_menu));

    }

    public void rate(View v) {
        Sub.askRating(this);
    }

    public void donate(View v) {
        Sub.askDonating(this);
    }

    // MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_a, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item starts a new activity on top of this one. Nothing is finished, so Back returns
        // here, and this screen's own item opens another copy of it. Ids not listed, such as
        // the toolbar's Up button, go to the superclass.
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
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
