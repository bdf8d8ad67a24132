/*
 * Tests of SDK start-up. They cover where DorbeVex.init finds the app's FAID (manifest meta-data,
 * or example-faid when the manifest has none, or an explicit argument) and what happens without
 * one. They also check the device facts and log verbosity afterwards. Meta-data is edited through
 * Robolectric's package manager shadow before launch, so start-up reads it. Tests that call init
 * themselves first call ExampleHost.newProcess instead of launching.
 */
package com.dorbevex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.provider.Settings;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starting the SDK, and its device facts and verbosity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theAppStartsTheSdkWithTheFaidOfItsManifestMetaData() throws Exception {
        shadowOf(ExampleHost.app().getPackageManager()).getInternalMutablePackageInfo("com.dorbevex.example")
                .applicationInfo.metaData.putString("FAID", "meta-faid");
        ExampleHost.launch();
        assertEquals("meta-faid", Configuration.getDorbeVexId());
        assertEquals("example-user", DorbeVex.getCurrentIdentifier());
    }

    @Test
    public void theFaidStringIsReadWhenTheManifestHasNone() throws Exception {
        ExampleHost.launch();
        assertEquals("example-faid", Configuration.getDorbeVexId());
    }

    @Test
    public void withoutAFaidTheSdkStaysUninitialisedAndGuardedCallsDoNothing() throws Exception {
        ExampleHost.newProcess();
        // Overriding getPackageName points the lookup at a package for which no FAID is found.
        DorbeVex.init(new ContextWrapper(ExampleHost.app()) {
            @Override
            public String getPackageName() {
                return "com.dorbevex.nofaid";
            }
        });
        DorbeVex.logEvent("Ignored");
        DorbeVex.setCurrentIdentifier("nobody");
        // Without a FAID the guarded calls do nothing. The identifier stays null even after
        // setCurrentIdentifier, and no service is started.
        assertNull(DorbeVex.getCurrentIdentifier());
        assertNull(shadowOf(ExampleHost.app()).getNextStartedService());
    }

    @Test
    public void initWithAFaidStartsAFreshProcess() throws Exception {
        ExampleHost.newProcess();
        DorbeVex.init(ExampleHost.app(), "example-faid");
        DorbeVex.setCurrentIdentifier("u1");
        assertEquals("example-faid", Configuration.getDorbeVexId());
        assertEquals("u1", DorbeVex.getCurrentIdentifier());
        // Calling init alone, without launching an activity, stores no session.
        assertTrue(Hub.getDatabase().getSessions().isEmpty());
    }

    @Test
    public void deviceIdSenderIdAndVerbosity() throws Exception {
        // ANDROID_ID is set before launch, so getDeviceId returns this value.
        Settings.Secure.putString(ExampleHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ExampleHost.launch();
        assertEquals("device-1", DorbeVex.getDeviceId());
        assertEquals("YOUR_GCM_SENDER_ID", DorbeVex.getGcmSenderId());

        DorbeVex.setVerbose(true);
        // Logs are cleared before each event, so only that event's output is counted. In verbose
        // mode the SDK logs under LogManager's class name as tag, and in quiet mode nothing
        // appears there.
        ShadowLog.clear();
        DorbeVex.logEvent("Verbose");
        assertFalse(ShadowLog.getLogsForTag("com.dorbevex.android.internal.logger.LogManager").isEmpty());
        DorbeVex.setVerbose(false);
        ShadowLog.clear();
        DorbeVex.logEvent("Quiet");
        assertTrue(ShadowLog.getLogsForTag("com.dorbevex.android.internal.logger.LogManager").isEmpty());
    }
}
