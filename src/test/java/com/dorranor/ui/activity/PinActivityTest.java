/*
 * Covers the PIN flow. After a first log in with all grants, the entered PIN reaches the confirm
 * screen as the "securitypin" extra and is saved only if the confirmation matches. On a later
 * start, the splash leads to the PIN screen, which opens the dashboard only for the saved PIN.
 */
package com.dorranor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorranor.AppTestBase;
import com.dorranor.R;
import com.dorranor.utils.UserSessionManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A new PIN is set and confirmed after log in, then asked for on each start. */
public class PinActivityTest extends AppTestBase {

    @Test
    public void firstPinIsConfirmedAndSaved() throws Exception {
        grantAllPermissions();
        logIn(newVerifiedUser("secret1").getString("email"), "secret1");
        enterPin(next(PinActivity.class), "1234");
        ConfirmPinActivity confirm = next(ConfirmPinActivity.class);
        assertEquals("1234", confirm.getIntent().getStringExtra("securitypin"));
        UserSessionManager session = new UserSessionManager(app);
        enterPin(confirm, "4321");
        assertEquals(app.getString(R.string.pin_not_matching), ShadowToast.getTextOfLatestToast());
        // A mismatch leaves firstTimePin false; only a matching entry sets it and stores the
        // passcode.
        assertFalse(session.firstTimePin());
        enterPin(confirm, "1234");
        assertTrue(session.firstTimePin());
        assertEquals("1234", session.pinPasscode());
        next(DashboardActivity.class);
    }

    @Test
    public void savedPinOpensDashboardWrongPinIsRefused() throws Exception {
        // The user made by dashboardOfNewUser is expected to hold PIN "1234", which the final step
        // relies on.
        dashboardOfNewUser();
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advances past the splash screen's two-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PinActivity pin = next(PinActivity.class);
        enterPin(pin, "9999");
        assertEquals(app.getString(R.string.pin_not_matching), ShadowToast.getTextOfLatestToast());
        enterPin(pin, "1234");
        next(DashboardActivity.class);
    }
}
