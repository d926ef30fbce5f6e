/*
 * Exercises app blocking end to end with Robolectric. Before each test, a package labelled Fun
 * Game is installed in the shadow package manager so it can appear in the lock list. Helpers open
 * the app-block screen from the dashboard, tap rows by title and read locked packages straight
 * from AppLockDbHelper. The unblock tests follow the OTP flow through BlockedAppsActivity, taking
 * the code from the last SMS StubServer recorded for the parent. The remaining tests bypass the
 * screens: they write the lock into the database and start CheckRunningActivityService,
 * NotifyService or UnNotifyService directly, feeding foreground events through the shadow
 * UsageStatsManager.
 */
package com.dorranor.appBlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.dorranor.AppTestBase;
import com.dorranor.R;
import com.dorranor.service.NotifyService;
import com.dorranor.service.UnNotifyService;
import com.dorranor.stub.StubServer;
import com.dorranor.ui.activity.BlockedAppsActivity;
import com.dorranor.ui.activity.DashboardActivity;
import com.dorranor.utils.UserSessionManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;

/** Locking apps, unblocking them, blocking them when opened, the usage window. */
public class AppLockHomeActivityTest extends AppTestBase {

    private static final String GAME = "com.example.game";

    @Before
    public void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        // This label is the title the tests tap and the lock toast repeats.
        info.applicationInfo.nonLocalizedLabel = "Fun Game";
        shadowOf(app.getPackageManager()).installPackage(info);
        // An icon is registered so that looking up this package's icon returns a drawable.
        shadowOf(app.getPackageManager()).setApplicationIcon(GAME, new ColorDrawable(Color.RED));
    }

    private static List<String> locked() {
        // Each call opens the database for reading and closes it again, so no connection stays
        // open between checks.
        AppLockDbHelper db = AppLockDbHelper.getDBAdapterInstance();
        db.readOpen();
        List<String> packages = db.getAllLockedPackages();
        db.close();
        return packages;
    }

    private static ListView listOf(Activity activity) {
        return activity.findViewById(R.id.xLvAppLock);
    }

    private static void tap(ListView list, String title) {
        // Every row whose title matches is clicked, not just the first; the row view is made fresh
        // by the adapter and the id passed equals the position.
        for (int i = 0; i < list.getCount(); i++) {
            // Rows must be AppLock items, or the cast throws.
            if (title.equals(((AppLock) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AppLockHomeActivity openAppBlock(DashboardActivity dashboard) throws Exception {
        click(dashboard, R.id.cardAppBlock);
        final AppLockHomeActivity screen = next(AppLockHomeActivity.class);
        // Setup can leave the list empty; the wait idles the main looper until at least one row
        // exists, failing after the usual timeout.
        waitUntil(() -> listOf(screen).getCount() > 0);
        return screen;
    }

    @Test
    public void tappedAppIsLockedAndStaysLockedOnSecondTap() throws Exception {
        ListView list = listOf(openAppBlock(dashboardOfNewUser()));
        // The first tap locks the game: the toast names it and the database holds exactly that
        // package.
        tap(list, "Fun Game");
        assertEquals("Fun Game Locked", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(GAME), locked());
        // A second tap on a locked row only points to the blocked apps page, and the locked list
        // is unchanged.
        tap(list, "Fun Game");
        assertEquals("Please unblock it from the blocked apps page", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(GAME), locked());
    }

    @Test
    public void autostartIsAskedOnceOnXiaomi() throws Exception {
        // The manufacturer is set before the dashboard exists, so every screen after it sees that
        // value.
        ShadowBuild.setManufacturer("xiaomi");
        DashboardActivity dashboard = dashboardOfNewUser();
        openAppBlock(dashboard);
        // Every AlertDialog shown so far gets its negative button pressed; even that answer leaves
        // the session's autostart status true.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new UserSessionManager(app).getAutostartStatus());
        // Counting dialogs before reopening shows that the second visit adds none.
        int shown = ShadowDialog.getShownDialogs().size();
        openAppBlock(dashboard);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    private BlockedAppsActivity blockedAppsWithLockedGame() throws Exception {
        DashboardActivity dashboard = dashboardOfNewUser();
        tap(listOf(openAppBlock(dashboard)), "Fun Game");
        ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.blockedapps, 0);
        BlockedAppsActivity blocked = next(BlockedAppsActivity.class);
        // Exactly one row shows that the game locked by the tap above is the only blocked app.
        assertEquals(1, listOf(blocked).getCount());
        return blocked;
    }

    private BlockedAppsActivity openUnblockDialog() throws Exception {
        BlockedAppsActivity blocked = blockedAppsWithLockedGame();
        tap(listOf(blocked), "Fun Game");
        // Tapping a locked row sends an OTP; waiting for the toast means the SMS went out and the
        // dialog is up before the caller submits.
        waitForToast("OTP sent to your number");
        return blocked;
    }

    private static DialogFragment unblockDialog(BlockedAppsActivity blocked) {
        // The unblock dialog is found by the fragment tag the screen shows it under.
        return (DialogFragment) blocked.getSupportFragmentManager().findFragmentByTag("unblock_application");
    }

    private static void submit(BlockedAppsActivity blocked, String otp) {
        Dialog dialog = unblockDialog(blocked).getDialog();
        ((TextView) dialog.findViewById(R.id.edtUnblockAppOtp)).setText(otp);
        dialog.findViewById(R.id.btnUnblockAppSubmit).performClick();
        // Idling runs whatever the submit posted, such as its toast, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parentOtpUnblocksApp() throws Exception {
        BlockedAppsActivity blocked = openUnblockDialog();
        // The OTP is the first six characters of the last SMS StubServer recorded for the parent
        // number held in the session.
        submit(blocked, StubServer.lastSmsTo(new UserSessionManager(app).getParentNo()).substring(0, 6));
        // A correct OTP clears the lock in the database and removes the row from the blocked list.
        assertTrue(locked().isEmpty());
        assertEquals(0, listOf(blocked).getCount());
    }

    @Test
    public void wrongOrShortOtpKeepsAppLocked() throws Exception {
        BlockedAppsActivity blocked = openUnblockDialog();
        // Six wrong digits are rejected as invalid, while five digits get a separate too-short
        // message; neither removes the lock.
        submit(blocked, "000000");
        assertEquals("OTP Invalid", ShadowToast.getTextOfLatestToast());
        submit(blocked, "12345");
        assertEquals("OTP Incomplete", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(GAME), locked());
    }

    @Test
    public void otpSentAfterTheDialogIsClosedIsStillTold() throws Exception {
        BlockedAppsActivity blocked = blockedAppsWithLockedGame();
        ListView list = listOf(blocked);
        // The row is clicked directly, without the idling tap does, so the OTP answer is still
        // pending when the dialog closes.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Running pending transactions makes the dialog fragment findable by its tag straight
        // away.
        blocked.getSupportFragmentManager().executePendingTransactions();
        String parent = new UserSessionManager(app).getParentNo();
        // Up to 500 sleeps of 20 ms, about 10 seconds, until StubServer has the SMS; the main
        // looper is not idled here, so anything the answer posts to it waits until after the
        // dismiss.
        for (int i = 0; i < 500 && StubServer.lastSmsTo(parent) == null; i++) {
            Thread.sleep(20);
        }
        unblockDialog(blocked).dismiss();
        blocked.getSupportFragmentManager().executePendingTransactions();
        // The toast must still appear once the queued answer runs with the dialog already gone.
        waitForToast("OTP sent to your number");
    }

    private void lockGameInDb() {
        // initDB comes first because the helper's static connection was cleared before the test;
        // the package is then inserted and marked locked without using any screen.
        AppLockDbHelper.initDB(app);
        AppLockDbHelper db = AppLockDbHelper.getDBAdapterInstance();
        db.writeOpen();
        AppLock item = new AppLock();
        item.setPackageName(GAME);
        item.setTitle("Fun Game");
        db.insertAppItems(new ArrayList<>(Collections.singletonList(item)));
        db.updateAppLockCheckedStatus(GAME, true);
        db.close();
    }

    private Intent foregroundThenCheck(String packageName) throws Exception {
        // A MOVE_TO_FOREGROUND event stamped with the current time makes the package look like the
        // app in front.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(EventBuilder.buildEvent()
                .setPackage(packageName).setTimeStamp(System.currentTimeMillis())
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // The short sleep moves the clock past the event's timestamp; one second of looper time
        // then runs any delayed work of the service that falls due in that span.
        Thread.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Returns null when nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void lockedAppInForegroundIsSentHome() throws Exception {
        lockGameInDb();
        // The service is created and given a start command directly, as the system would after a
        // start request.
        Robolectric.buildService(CheckRunningActivityService.class).create().startCommand(0, 0);
        Intent home = foregroundThenCheck(GAME);
        // A locked app in front is answered with the home screen and a toast.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("App restricted by Dorranor", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unlockedAppInForegroundIsLeftAlone() throws Exception {
        lockGameInDb();
        Robolectric.buildService(CheckRunningActivityService.class).create().startCommand(0, 0);
        // Another package in front starts nothing and shows no toast.
        assertNull(foregroundThenCheck("com.example.other"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void usageWindowUnlocksThenRelocksParentLockedApps() {
        lockGameInDb();
        // Starting NotifyService removes the game from the locked list and the service stops
        // itself; starting UnNotifyService afterwards puts the game back.
        ServiceController<NotifyService> open = Robolectric.buildService(NotifyService.class).create().startCommand(0, 0);
        assertFalse(locked().contains(GAME));
        assertTrue(shadowOf(open.get()).isStoppedBySelf());
        Robolectric.buildService(UnNotifyService.class).create().startCommand(0, 0);
        assertEquals(Collections.singletonList(GAME), locked());
    }
}
