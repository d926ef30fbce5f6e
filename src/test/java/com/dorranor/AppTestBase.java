/*
 * Gives every Robolectric test shared groundwork and user steps. StubServer starts once per class.
 * Before each test, the static database helper is cleared and every content provider in the app's
 * manifest is created. Helpers then drive screens as a user would: they grant settings, log in,
 * type a PIN on the keypad and follow started activities with next, which pops them in start
 * order. waitUntil is the loop every asynchronous check rests on; it idles the main looper so
 * answers posted back from network threads get to run. post and newVerifiedUser set up accounts
 * directly at StubServer's API.
 */
package com.dorranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorranor.appBlock.AppLockDbHelper;
import com.dorranor.stub.StubServer;
import com.dorranor.ui.activity.ConfirmPinActivity;
import com.dorranor.ui.activity.DashboardActivity;
import com.dorranor.ui.activity.LoginActivity;
import com.dorranor.ui.activity.PinActivity;
import com.dorranor.utils.AdminReceiver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for every test: the stand-in server running, the manifest's content providers
 * created (Robolectric does not), and the waits a phone's user would make.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @BeforeClass
    public static void startStandIn() {
        StubServer.start();
    }

    @Before
    public void createProviders() throws Exception {
        // Runs before each test, and app is fetched each time because Robolectric gives each test
        // its own application.
        app = RuntimeEnvironment.getApplication();
        // Each test is a fresh install: no database helper kept from an earlier test's app
        ReflectionHelpers.setStaticField(AppLockDbHelper.class, "mDBConnection", null);
        // GET_PROVIDERS fills the providers array from the manifest; each entry's name must be a
        // loadable class extending ContentProvider, or forName or asSubclass throws and the test
        // fails before it starts.
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            // create(info) attaches the manifest's authority, so resolver calls for that authority
            // reach this instance.
            Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
        }
    }

    /** Runs the main looper until the condition holds, as network answers arrive. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idling, so one already true returns at once;
        // otherwise it gets about 15 seconds of wall-clock time, after which fail throws and ends
        // the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            // Idling runs whatever background threads have posted to the main thread so far; the
            // sleep then gives those threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static void waitForToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Calling equals on the expected text makes a missing toast (null) simply false
                // rather than an exception, so text itself must not be null.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The screen the app opened last, created as the phone would. */
    protected static <T extends Activity> T next(Class<T> expected) {
        // getNextStartedActivity removes the intent from the recorded queue, so successive calls
        // walk the started screens in order and a screen already taken is not seen again.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible with the same intent,
        // so extras the app put in reach it.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click lets work the click posts to the main thread finish before the caller
     * asserts.
     */
    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the user grants in the phone's settings: device admin, usage access, overlay, accessibility. */
    protected void grantAllPermissions() {
        // Activating the same AdminReceiver component that PolicyManager builds makes its
        // isAdminActive check return true.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        grantUsageAccess();
        ShadowSettings.setCanDrawOverlays(true);
        grantAccessibility();
    }

    protected void grantUsageAccess() {
        // One daily usage record is enough for a daily usage query against the shadow manager to
        // return a non-empty result.
        UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.android.chrome").setFirstTimeStamp(1).setLastTimeStamp(2).build();
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE))
                .addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
    }

    protected void grantAccessibility() {
        ContentResolver resolver = app.getContentResolver();
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // The value names the service as package slash class, the form Android uses for enabled
        // accessibility services; the flag set above turns accessibility on.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.dorranor/com.dorranor.webProtection.WebProtectionService");
    }

    /** Posts to the stand-in as the app does, for set-up steps that are not what the test checks. */
    protected static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example/api/index.php/" + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST; the JSON body is written as UTF-8 and
        // the stream closed before the answer is read.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw, which fails the set-up step.
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at input start, so next returns the whole body as one
            // token; an empty body makes next throw.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** Types the PIN on the screen's keypad. */
    protected static void enterPin(Activity activity, String pin) {
        // Each digit is searched for afresh from the decor view, and the main looper is idled once
        // after all presses rather than between them.
        for (char digit : pin.toCharArray()) {
            pressKey((ViewGroup) activity.getWindow().getDecorView(), String.valueOf(digit));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order: the first Button whose label equals key is clicked and
     * its performClick result returned; false comes back only when no descendant matches.
     */
    private static boolean pressKey(ViewGroup group, String key) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && key.equals(((Button) child).getText().toString())) {
                return child.performClick();
            }
            if (child instanceof ViewGroup && pressKey((ViewGroup) child, key)) {
                return true;
            }
        }
        return false;
    }

    /** Logs in through the app's own login screen and waits for its answer. */
    protected static LoginActivity logIn(String username, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.edtLoginUserName, username);
        type(login, R.id.edtLoginPassword, password);
        // Clearing toasts first means the wait below sees only a toast from this login attempt.
        ShadowToast.reset();
        click(login, R.id.btnLogin);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends on any outcome: the screen finishing, a toast such as an error, or
                // a new screen queued; peek leaves that intent in the queue for next to take
                // later.
                return login.isFinishing() || ShadowToast.getLatestToast() != null
                        || shadowOf(login).peekNextStartedActivity() != null;
            }
        });
        return login;
    }

    /** The user, with every grant given, logged in and past a new PIN: the dashboard. */
    protected DashboardActivity dashboardOf(String username, String password) throws Exception {
        // Grants come first so they are in place before any screen opens; the same PIN goes on
        // both PIN screens, and each next pops the screen the previous step started.
        grantAllPermissions();
        logIn(username, password);
        enterPin(next(PinActivity.class), "1234");
        enterPin(next(ConfirmPinActivity.class), "1234");
        return next(DashboardActivity.class);
    }

    protected DashboardActivity dashboardOfNewUser() throws Exception {
        return dashboardOf(newVerifiedUser("secret1").getString("email"), "secret1");
    }

    /**
     * Counts users made in this JVM; newVerifiedUser uses it to keep e-mails and numbers distinct
     * when several users are created within the same second.
     */
    private static int users;

    /** A new user signed up and verified at the stand-in; returns its register answer and e-mail. */
    protected static JSONObject newVerifiedUser(String password) throws Exception {
        // Five digits are the current Unix seconds modulo 100000 and four are the counter, so when
        // the seconds end in 12345 the third user gets 123450003; the two mobile numbers prefix
        // this with 7 and 8.
        String digits = String.format("%05d%04d", System.currentTimeMillis() / 1000 % 100000, ++users);
        String email = "child" + digits + "@example.com";
        JSONObject user = post("register", new JSONObject().put("name", "Child").put("password", password)
                .put("email", email).put("mobile", "7" + digits).put("fathername", "Father")
                .put("fmobile", "8" + digits).put("location_id", "Pune"));
        // Confirming both OTPs at otp-status verifies the user; the register answer's user_id says
        // which user.
        post("otp-status", new JSONObject().put("user_id", user.getString("user_id"))
                .put("user_phone_otp", "1").put("user_father_phone_otp", "1"));
        // JSONObject.put changes the answer in place and returns it, so the caller gets the
        // register fields plus the e-mail used.
        return user.put("email", email);
    }
}
