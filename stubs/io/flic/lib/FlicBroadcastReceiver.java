// Stand-in for the Flic button SDK (io.flic.lib), which no registry serves: written from the
// callers in this app, not from the SDK. Decodes the Flic app's event broadcast and calls the
// handler of its kind, for the buttons registered for that kind.
package io.flic.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class FlicBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_EVENT = "io.flic.app.BUTTON_EVENT";
    public static final String EXTRA_EVENT = "io.flic.lib.event";
    public static final String EXTRA_WAS_QUEUED = "io.flic.lib.was_queued";
    public static final String EXTRA_TIME_DIFF = "io.flic.lib.time_diff";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_EVENT.equals(intent.getAction())) return;
        onRequestAppCredentials(context);
        String name = intent.getStringExtra(FlicManager.EXTRA_NAME);
        String event = String.valueOf(intent.getStringExtra(EXTRA_EVENT));
        FlicButton button = new FlicButton(context, name, intent.getStringExtra(FlicManager.EXTRA_COLOR));
        boolean queued = intent.getBooleanExtra(EXTRA_WAS_QUEUED, false);
        int timeDiff = intent.getIntExtra(EXTRA_TIME_DIFF, 0);
        switch (event) {
            case "single":
            case "double":
            case "hold":
                if (FlicButton.isRegisteredFor(context, name, FlicButton.SINGLE_OR_DOUBLE_CLICK_OR_HOLD)) {
                    onButtonSingleOrDoubleClickOrHold(context, button, queued, timeDiff,
                            event.equals("single"), event.equals("double"), event.equals("hold"));
                }
                break;
            case "up":
            case "down":
                if (FlicButton.isRegisteredFor(context, name, FlicButton.UP_OR_DOWN)) {
                    onButtonUpOrDown(context, button, queued, timeDiff, event.equals("up"), event.equals("down"));
                }
                break;
            case "removed":
                if (FlicButton.isRegisteredFor(context, name, FlicButton.REMOVED)) {
                    onButtonRemoved(context, button);
                }
                break;
            default:
                break;
        }
    }

    protected abstract void onRequestAppCredentials(Context context);

    public void onButtonSingleOrDoubleClickOrHold(Context context, FlicButton button, boolean wasQueued,
                                                  int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
    }

    public void onButtonUpOrDown(Context context, FlicButton button, boolean wasQueued,
                                 int timeDiff, boolean isUp, boolean isDown) {
    }

    public void onButtonRemoved(Context context, FlicButton button) {
    }
}
