// Stand-in for the Flic button SDK (io.flic.lib), which no registry serves: written from the
// callers in this app, not from the SDK. Grabbing a button goes through the Flic app's grab
// screen, which answers with the button's name and colour.
package io.flic.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FlicManager {
    /** The Flic app's grab screen. */
    public static final String ACTION_GRAB = "io.flic.app.GRAB_BUTTON";
    public static final String EXTRA_NAME = "io.flic.lib.name";
    public static final String EXTRA_COLOR = "io.flic.lib.color";
    /** Request code of the grab; the app keeps 3 for its sound picker. */
    public static final int GRAB_REQUEST_CODE = 0xF11C;

    private static String appId;
    private final Context context;

    private FlicManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void setAppCredentials(String id, String secret, String appName) {
        appId = id;
    }

    /** Hands a manager to the callback, or throws when no Flic app can grab buttons. */
    public static void getInstance(Context context, FlicManagerInitializedCallback callback) {
        if (context.getPackageManager().resolveActivity(new Intent(ACTION_GRAB), 0) == null) {
            throw new FlicAppNotInstalledException();
        }
        callback.onInitialized(new FlicManager(context));
    }

    public void initiateGrabButton(Activity activity) {
        activity.startActivityForResult(new Intent(ACTION_GRAB).putExtra("app_id", appId), GRAB_REQUEST_CODE);
    }

    /** The grabbed button, or null when the grab screen returned none. */
    public FlicButton completeGrabButton(int requestCode, int resultCode, Intent data) {
        if (requestCode != GRAB_REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null
                || data.getStringExtra(EXTRA_NAME) == null) {
            return null;
        }
        return new FlicButton(context, data.getStringExtra(EXTRA_NAME), data.getStringExtra(EXTRA_COLOR));
    }
}
