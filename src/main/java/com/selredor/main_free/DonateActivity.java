package com.selredor.main_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import billing.BillingStandIn;

/**
 * Donation screen, with the toolbar and menu of the feedback screen. The donation is bought
 * through the app store's billing; only a paid purchase is stored (Feedback_donatedKey), so the
 * donation prompt is not shown again.
 */
public class DonateActivity extends FeedbackActivity {
    static final String DONATION = "donation";

    public DonateActivity() {
        layout = R.layout.activity_donate;
    }

    @Override
    public void donate(View v) {
        BillingStandIn.purchase(DONATION, new BillingStandIn.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String productId, boolean paid) {
                if (paid) {
                    SharedPreferences.Editor editor = getSharedPreferences(MainActivity.mypreference, Context.MODE_PRIVATE).edit();
                    editor.putBoolean(MainActivity.Feedback_donated, true);
                    editor.apply();
                    Toast.makeText(DonateActivity.this, getString(R.string.Donate_thanks), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(DonateActivity.this, getString(R.string.Donate_not_paid), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
