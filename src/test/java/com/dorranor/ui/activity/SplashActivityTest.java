/*
 * Launches the splash screen, checks its version label and advances two seconds so its delayed
 * routing runs. The target screen is login without a session, permissions with a session but
 * missing grants, and PIN with both.
 */
package com.dorranor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorranor.AppTestBase;
import com.dorranor.R;
import com.dorranor.utils.UserSessionManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher screen routes after two seconds. */
public class SplashActivityTest extends AppTestBase {

    private void launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("Version 1.0.1", text(splash, R.id.tvAppVersionInfo));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void loggedOutUserGoesToLogin() {
        launch();
        next(LoginActivity.class);
    }

    @Test
    public void loggedInUserWithoutPermissionsGoesToPermissions() {
        // A session for user id "1" counts as logged in; no grants are given in this test.
        new UserSessionManager(app).CreateSession("1");
        launch();
        next(PermissionsActivity.class);
    }

    @Test
    public void loggedInUserWithAllPermissionsGoesToPin() {
        new UserSessionManager(app).CreateSession("1");
        grantAllPermissions();
        launch();
        next(PinActivity.class);
    }
}
