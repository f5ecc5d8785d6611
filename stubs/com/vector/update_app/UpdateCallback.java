// Stand-in for the update-app library (no served package): what the check found.
package com.vector.update_app;

public class UpdateCallback {
    /** Called when the server offers no newer version, or the check failed (with its error). */
    protected void noNewApp(String error) {
    }
}
