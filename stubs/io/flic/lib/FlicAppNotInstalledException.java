// Stand-in for the Flic button SDK (io.flic.lib), which no registry serves: written from the
// callers in this app, not from the SDK. Thrown when no Flic app is there to grab a button.
package io.flic.lib;

public class FlicAppNotInstalledException extends RuntimeException {
    public FlicAppNotInstalledException() {
        super("The Flic app is not installed");
    }
}
