/*
 * Exercises SDK parts that hook into the device: the fused location listener, the uncaught
 * exception handler, the web view bridge, and InstallationChecker, which reads the app's manifest
 * data through the package manager. Private SDK fields are reached by reflection, service starts
 * are read from Robolectric's started-service list, and ExampleHost.runAll drains queued work
 * before logs are read.
 */
package com.dorbevex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.os.Bundle;

import com.dorbevex.android.DorbeVex;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.service.RequestService;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.google.android.gms.location.LocationListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Location logs, crashes, the web view's bridge and the installation check. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void aFusedLocationIsLoggedWhileLocationLogsAreAuthorized() throws Exception {
        ExampleHost.launch();
        // Takes the listener the SDK registered by reading the private locationRegister and
        // locationListener fields, so that locations can be fed in directly.
        LocationListener fusedListener = (LocationListener) field(field(Hub.getLogManager(), "locationRegister"), "locationListener");
        Location location = new Location("fused");
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        fusedListener.onLocationChanged(location);
        ExampleHost.runAll();
        // Without location log authorization the location is dropped.
        assertNull(TestApp.lastLog("FALogNameLocation"));

        DorbeVex.setCollectLocationLogsAuthorization(true);
        fusedListener.onLocationChanged(location);
        ExampleHost.runAll();
        // The detail is latitude and longitude joined by a comma, here 48.85 and 2.35.
        assertEquals("48.85,2.35", TestApp.lastLog("FALogNameLocation").getDetails().getData());
    }

    @Test
    public void anUncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        ExampleHost.newProcess();
        // Installed between newProcess and start, so it is already the default handler when the
        // SDK starts; the check on handedOn shows the SDK passes exceptions on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        ExampleHost.start();
        Thread appThread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        appThread.start();
        appThread.join();
        ExampleHost.runAll();
        JSONObject crash = (JSONObject) TestApp.lastLog("FALogNameCrash").getDetails().forRequest();
        // The crash log records the exception's class name as its type and a diagnosis that begins
        // with the message.
        assertEquals("java.lang.IllegalStateException", crash.getJSONObject("crash").getJSONObject("error").getString("type"));
        assertTrue(crash.getJSONObject("crash").getString("diagnosis").startsWith("boom"));
        assertEquals("boom", handedOn.get(0).getMessage());

        Thread sdkThread = new Thread(() -> {
            IllegalStateException inSdk = new IllegalStateException("in the SDK");
            // The single frame names an SDK method, so the exception looks thrown inside the SDK;
            // it still reaches the app's handler.
            inSdk.setStackTrace(new StackTraceElement[]{new StackTraceElement(DorbeVex.class.getName(), "logEvent", null, 1)});
            throw inSdk;
        });
        sdkThread.start();
        sdkThread.join();
        assertEquals("in the SDK", handedOn.get(1).getMessage());
    }

    @Test
    public void theWebViewsBridgeLogsAndRegistersForPush() throws Exception {
        ActivityController<ExampleActivity> app = ExampleHost.launch();
        FAWebView webView = new FAWebView(app.get());
        webView.logEvent("WebEvent", "from page");
        webView.logError("WebError");
        webView.faRegisterForPush();
        // Read before runAll from every service start so far; the register call's intent is the
        // third.
        assertEquals(RequestService.ACTION_REGISTER_GCM, peekServiceActions().get(2));
        ExampleHost.runAll();
        assertEquals("from page", TestApp.lastLog("WebEvent").getDetails().getData());
        // logError writes type 1, where logEvent writes type 2.
        assertEquals(1, TestApp.lastLog("WebError").getType());
    }

    @Test
    public void theInstallationCheckNamesWhatTheAppLacks() throws Exception {
        ActivityController<ExampleActivity> app = ExampleHost.launch();
        // Without coarse location the checker reports an error naming it; once the permission is
        // granted the error is gone and only fine location is left as a warning.
        assertTrue(InstallationChecker.getErrorMessage(app.get()).contains("ACCESS_COARSE_LOCATION"));
        shadowOf(ExampleHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(InstallationChecker.getErrorMessage(app.get()));
        assertTrue(InstallationChecker.getWarningMessage(app.get()).contains("ACCESS_FINE_LOCATION"));

        // A second package that has an FAID but declares no services; the wrapper below reports
        // its name so the checker reads this package's info.
        PackageInfo bare = new PackageInfo();
        bare.packageName = "com.dorbevex.bare";
        bare.applicationInfo = new ApplicationInfo();
        bare.applicationInfo.packageName = bare.packageName;
        bare.applicationInfo.metaData = new Bundle();
        bare.applicationInfo.metaData.putString("FAID", "bare-faid");
        shadowOf(ExampleHost.app().getPackageManager()).installPackage(bare);
        ContextWrapper bareApp = new ContextWrapper(ExampleHost.app()) {
            @Override
            public String getPackageName() {
                return "com.dorbevex.bare";
            }
        };
        String error = InstallationChecker.getErrorMessage(bareApp);
        // The error lists each missing SDK service by class name.
        assertTrue(error.contains("com.dorbevex.android.internal.service.StorageService"));
        assertTrue(error.contains("\"com.dorbevex.android.internal.service.GcmService\""));
        // Copying the host's services in removes those errors, so the next error names the missing
        // receiver.
        bare.services = shadowOf(ExampleHost.app().getPackageManager()).getInternalMutablePackageInfo("com.dorbevex.example").services;
        shadowOf(ExampleHost.app().getPackageManager()).installPackage(bare);
        error = InstallationChecker.getErrorMessage(bareApp);
        assertTrue(error.contains("\"com.dorbevex.android.internal.listener.FaSdkReceiver\""));

        String checklist = InstallationChecker.createValidatorMessage(app.get()).toString();
        // The checklist marks each item with a symbol, and passed checks and warnings use
        // different marks.
        assertTrue(checklist.contains("✅ SDK services are all declared"));
        assertTrue(checklist.contains("❕ Fine location permission"));
        InstallationChecker.displaySDKConfigurationCheckingInDialog(app.get());
        assertEquals("FA SDK Integration Check", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static List<String> peekServiceActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(ExampleHost.app()).getAllStartedServices()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Reads a field declared by the target's own class only; an inherited field raises
     * NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
