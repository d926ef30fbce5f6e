/*
 * Follows a verified user from login, through the splash screen, to the permissions screen. It
 * clicks each of the four grant buttons and checks the settings intent each one starts. After
 * granting usage access, and later all grants, pausing and resuming makes the screen recheck. The
 * first recheck hides only the usage button, and the second opens the PIN screen and finishes.
 */
package com.dorranor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.dorranor.AppTestBase;
import com.dorranor.R;
import com.dorranor.utils.AdminReceiver;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Each missing grant has a button to its settings page; with all four the app goes on to the PIN. */
public class PermissionsActivityTest extends AppTestBase {

    /**
     * Order matters here: opened[i] below is matched against these buttons by index.
     */
    private static final int[] BUTTONS = {R.id.btnDeviceAdmin, R.id.btnUsageAccess,
            R.id.btnOverlayPermission, R.id.btnAccessibilityPermission};

    @Test
    public void grantsAreAskedForThenPin() throws Exception {
        logIn(newVerifiedUser("secret1").getString("email"), "secret1");
        // Clears the activities started during login, so the next started activity is the one the
        // splash screen chooses.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash routes after a two-second delay, so the clock is advanced that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PermissionsActivity> screen = Robolectric.buildActivity(PermissionsActivity.class, started).setup();
        Intent[] opened = new Intent[4];
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, screen.get().findViewById(BUTTONS[i]).getVisibility());
            click(screen.get(), BUTTONS[i]);
            // Each click's intent is taken immediately, so it cannot be confused with the next
            // click's intent.
            opened[i] = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, opened[0].getAction());
        assertEquals(new ComponentName(app, AdminReceiver.class), opened[0].getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, opened[1].getAction());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened[2].getAction());
        // The overlay intent targets this app through a package: URI.
        assertEquals("package:com.dorranor", opened[2].getDataString());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opened[3].getAction());
        grantUsageAccess();
        // The screen rechecks grants on resume, so pausing and resuming plays the return from the
        // settings page.
        screen.pause().resume();
        assertEquals(View.GONE, screen.get().findViewById(R.id.btnUsageAccess).getVisibility());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.btnDeviceAdmin).getVisibility());
        grantAllPermissions();
        screen.pause().resume();
        next(PinActivity.class);
        assertTrue(screen.get().isFinishing());
    }
}
