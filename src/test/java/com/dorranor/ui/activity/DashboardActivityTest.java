/*
 * Drives the dashboard and each screen it leads to, starting from a fresh verified user or a fixed
 * expired account. menu fires a toolbar item and builds the started screen through next. opened
 * only checks which screen was started, consuming its intent so the following check sees the next
 * one. The checks cover navigation, the services and daily alarm started at launch, the ads
 * slider, the trial and exit dialogs, disabled cards on an expired licence, and what the licence,
 * support, profile and about screens show.
 */
package com.dorranor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranor.AppTestBase;
import com.dorranor.R;
import com.dorranor.appBlock.AppLockHomeActivity;
import com.dorranor.appBlock.CheckRunningActivityService;
import com.dorranor.service.LicenceDetailsService;
import com.dorranor.utils.UserSessionManager;
import com.dorranor.webProtection.WebProtectionActivity;
import com.dorranor.webProtection.WebProtectionService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard and the screens of its menu. */
public class DashboardActivityTest extends AppTestBase {

    /**
     * Fires the menu item and builds the screen it starts, failing if a different screen opened.
     */
    private static <T extends Activity> T menu(Activity dashboard, int item, Class<T> screen) {
        ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        return next(screen);
    }

    private void opened(Class<?> screen) {
        // The intent is removed from the queue but its screen is never created, so this checks
        // navigation without running the target.
        assertEquals(screen.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // The toolbar menu and the four cards
    @Test
    public void menuAndCardsOpenTheirScreens() throws Exception {
        DashboardActivity dashboard = dashboardOfNewUser();
        Toolbar toolbar = (Toolbar) dashboard.findViewById(R.id.toolbar);
        // Items and screens pair by index, so both arrays must stay in the same order.
        int[] items = {R.id.licence, R.id.profile, R.id.support, R.id.blockedapps, R.id.aboutus};
        Class<?>[] menuScreens = {LicenceInfoActivity.class, ProfileActivity.class, SupportActivity.class,
                BlockedAppsActivity.class, AboutUsActivity.class};
        // Each action must start exactly the screen at its index; an extra start would shift every
        // later check.
        for (int i = 0; i < items.length; i++) {
            toolbar.getMenu().performIdentifierAction(items[i], 0);
            opened(menuScreens[i]);
        }
        int[] cards = {R.id.cardAppBlock, R.id.cardWebsiteBlock, R.id.cardRenewAccount, R.id.cardTimeSettings};
        Class<?>[] cardScreens = {AppLockHomeActivity.class, WebProtectionActivity.class, PackageDetailsActivity.class,
                TimeSettingsActivity.class};
        for (int i = 0; i < cards.length; i++) {
            // click idles the looper, so each card's screen has been started before it is checked.
            click(dashboard, cards[i]);
            opened(cardScreens[i]);
        }
    }

    // Services, daily alarm, ads slider, trial dialog, exit dialog
    @Test
    public void dashboardStartsServicesAlarmAdsAndTrialDialog() throws Exception {
        final DashboardActivity dashboard = dashboardOfNewUser();
        // Started services are popped in start order, so CheckRunningActivityService must start
        // before WebProtectionService.
        assertEquals(CheckRunningActivityService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WebProtectionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The next scheduled alarm repeats once a day and carries an intent for
        // LicenceDetailsService.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(LicenceDetailsService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Two ads must arrive from StubServer before the slider is checked; three seconds of
        // looper time then let the slider's delayed work run.
        waitUntil(() -> dashboard.arrayList.size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ViewGroup slider = (ViewGroup) dashboard.findViewById(R.id.banner_slider1);
        assertEquals(2, slider.getChildCount());
        ImageView ad = (ImageView) slider.getChildAt(0);
        // The first ad's image loads off the main thread, so this polls up to 1000 times, each
        // with 100 ms of looper time plus 20 ms of real sleep, until a drawable is set.
        for (int i = 0; i < 1000 && ad.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull(ad.getDrawable());

        // A new user gets the free-package dialog under this tag; pressing OK makes the session's
        // trial flag true.
        DialogFragment trial = (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("free_package");
        assertTrue(trial.getDialog().isShowing());
        trial.getView().findViewById(R.id.btnFreeTrialOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new UserSessionManager(app).isTrialPopupOk());

        // Back shows a confirmation dialog, taken as the latest one, whose message is checked.
        dashboard.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", ((TextView) exit.findViewById(android.R.id.message)).getText());
    }

    // An expired licence disables the cards
    @Test
    public void expiredUserSeesCardsDisabled() throws Exception {
        // This account's licence has expired; the expiry toast may not be the latest, so
        // showedToast searches every toast shown.
        DashboardActivity dashboard = dashboardOf("expired@example.com", "expired123");
        assertTrue(ShadowToast.showedToast("Your membership has expired, please renew it"));
        // App block, website block and time settings are disabled, while the renewal card stays
        // enabled.
        for (int card : new int[]{R.id.cardAppBlock, R.id.cardWebsiteBlock, R.id.cardTimeSettings}) {
            assertFalse(dashboard.findViewById(card).isEnabled());
        }
        assertTrue(dashboard.findViewById(R.id.cardRenewAccount).isEnabled());
    }

    // Licence info without an expiry date
    @Test
    public void licenceInfoShowsSessionWithoutExpiry() throws Exception {
        // A new user is on the seven-day free package, and its expiry line is GONE.
        LicenceInfoActivity info = menu(dashboardOfNewUser(), R.id.licence, LicenceInfoActivity.class);
        UserSessionManager session = new UserSessionManager(app);
        assertEquals("Package Status : Active", text(info, R.id.txtLicenceStatus));
        assertEquals("Days Left : 7", text(info, R.id.txtNoOfDays));
        assertEquals("Package Name : Free Package", text(info, R.id.txtPackageName));
        // The active date is read back from the session rather than fixed, since it depends on
        // when the test runs.
        assertEquals("Package Active Date : " + session.getPackageActiveDate(), text(info, R.id.txtPackageActiveDate));
        assertEquals(View.GONE, info.findViewById(R.id.txtExpiryDate).getVisibility());
    }

    // Support contact
    @Test
    public void supportShowsContactMessage() throws Exception {
        final SupportActivity support = menu(dashboardOfNewUser(), R.id.support, SupportActivity.class);
        // The support text arrives asynchronously, so the check is polled and only its opening is
        // compared.
        waitUntil(() -> text(support, R.id.txtSupport).startsWith("For help write to support@example.com"));
    }

    // Profile, change password, log out
    @Test
    public void profileShowsUserAndLeadsToPasswordAndLogout() throws Exception {
        JSONObject user = newVerifiedUser("secret1");
        final ProfileActivity profile = menu(dashboardOf(user.getString("email"), "secret1"), R.id.profile,
                ProfileActivity.class);
        // The wait covers the profile's asynchronous load; the other fields are compared with the
        // register answer's phones and the names newVerifiedUser sent.
        waitUntil(() -> text(profile, R.id.txtProfileName).equals("Child"));
        assertEquals(user.getString("email"), text(profile, R.id.txtProfileEmail));
        assertEquals(user.getString("user_phone"), text(profile, R.id.txtProfileMobile));
        assertEquals("Father", text(profile, R.id.txtProfileFatherName));
        assertEquals(user.getString("father_phone"), text(profile, R.id.txtProfileFatherMobile));
        // Change password opens its own screen, which next takes from the queue before the logout
        // check.
        click(profile, R.id.btnProfileChangePassword);
        next(ChangePasswordActivity.class);
        click(profile, R.id.btnLogout);
        // Logging out clears the login flag, resets the user id to "0" and opens the login screen.
        assertFalse(new UserSessionManager(app).checklogin());
        assertEquals("0", new UserSessionManager(app).getUserId());
        next(LoginActivity.class);
    }

    // About us
    @Test
    public void aboutShowsTitleAndText() throws Exception {
        AboutUsActivity about = menu(dashboardOfNewUser(), R.id.aboutus, AboutUsActivity.class);
        assertEquals("About us", text(about, R.id.tvToolbarTitle));
        // The about text is the second child of the layout's root view inside the content frame,
        // so this check depends on the layout's child order.
        ViewGroup root = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(((TextView) root.getChildAt(1)).getText().toString().startsWith("Dorranor helps parents"));
    }
}
