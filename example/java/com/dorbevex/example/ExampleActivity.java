/*
 * Starts the SDK when the screen is created and logs one event each time the screen comes to the
 * front, so a run sees an init, a user identifier and a screen event.
 */
package com.dorbevex.example;

import android.app.Activity;
import android.os.Bundle;

import com.dorbevex.android.DorbeVex;

/**
 * The example app's only screen: it starts the SDK, as the SDK asks, and uses its API a little.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init comes before the other SDK calls in this class.
        DorbeVex.init(this);
        DorbeVex.setCurrentIdentifier("example-user");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The session opens when the activity starts, so the event lands in it
        DorbeVex.logEvent("ExampleScreenShown", "home");
    }
}
