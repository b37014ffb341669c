// Stand-in for the Flic button SDK (io.flic.lib), which no registry serves: written from the
// callers in this app, not from the SDK.
package io.flic.lib;

public interface FlicManagerInitializedCallback {
    void onInitialized(FlicManager manager);
}
