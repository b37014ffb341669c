// Stand-in for the Flic button SDK (io.flic.lib), which no registry serves: written from the
// callers in this app, not from the SDK. A grabbed button: its name, its colour, and the events
// that the Flic app broadcasts for it.
package io.flic.lib;

import android.content.Context;

public class FlicButton {
    /** Event kinds, as bits of registerListenForBroadcast's flags. */
    public static final int UP_OR_DOWN = 1;
    public static final int SINGLE_OR_DOUBLE_CLICK_OR_HOLD = 8;
    public static final int REMOVED = 16;

    static final String REGISTRY = "io.flic.lib.registered";

    private final Context context;
    private final String name;
    private final String color;

    FlicButton(Context context, String name, String color) {
        this.context = context.getApplicationContext();
        this.name = name;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    /** Asks for broadcasts of the event kinds in flags; they replace those asked for before. */
    public void registerListenForBroadcast(int flags) {
        context.getSharedPreferences(REGISTRY, Context.MODE_PRIVATE).edit().putInt(name, flags).apply();
    }

    static boolean isRegisteredFor(Context context, String name, int kind) {
        return (context.getSharedPreferences(REGISTRY, Context.MODE_PRIVATE).getInt(name, 0) & kind) != 0;
    }
}
