/*
 * Opens the time settings screen from a new user's dashboard and picks a start time in the time
 * picker. It then checks the end time the screen derives, the times the session saves and the
 * services AlarmManager schedules. Alarms are read back through Robolectric's shadow as a map from
 * service class to trigger time. A second test checks that nothing is scheduled before a time is
 * picked, and that a start time already past today triggers no earlier than now.
 */
package com.dorranor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.dorranor.AppTestBase;
import com.dorranor.R;
import com.dorranor.service.NotifyService;
import com.dorranor.service.UnNotifyService;
import com.dorranor.utils.UserSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The daily usage window is picked, saved and scheduled. */
public class TimeSettingsActivityTest extends AppTestBase {

    /**
     * Clicking the start field opens the picker, and its positive button confirms the choice. The
     * looper is then idled so the screen's time-set callback runs before any field is read.
     */
    private static void pickStart(TimeSettingsActivity screen, int hour, int minute) {
        click(screen, R.id.edtStartTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The time each scheduled service is to start at, by class name. */
    private Map<String, Long> scheduled() {
        // The map is keyed by class name, so when one service has several alarms, only the last
        // one read is kept.
        Map<String, Long> services = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // The saved intent inside the alarm's pending intent names the service the alarm
            // starts.
            services.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.getTriggerAtMs());
        }
        return services;
    }

    @Test
    public void pickedWindowIsSavedAndScheduled() throws Exception {
        DashboardActivity dashboard = dashboardOfNewUser();
        click(dashboard, R.id.cardTimeSettings);
        TimeSettingsActivity screen = next(TimeSettingsActivity.class);
        pickStart(screen, 9, 30);
        assertEquals("09:30 AM", text(screen, R.id.edtStartTime));
        // The end time follows from the start: 09:30 gives 11:29, one minute short of two hours
        // later.
        assertEquals("11:29 AM", text(screen, R.id.edtEndTime));

        click(screen, R.id.btnSetUsage);
        UserSessionManager session = new UserSessionManager(app);
        assertEquals("09:30 AM", session.getStartTime());
        assertEquals("11:29 AM", session.getEndTime());
        Map<String, Long> services = scheduled();
        assertTrue(services.containsKey(NotifyService.class.getName()));
        assertTrue(services.containsKey(UnNotifyService.class.getName()));
        assertEquals("Usage time set", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        click(dashboard, R.id.cardTimeSettings);
        TimeSettingsActivity reopened = next(TimeSettingsActivity.class);
        assertEquals("09:30 AM", text(reopened, R.id.edtStartTime));
        assertEquals("11:29 AM", text(reopened, R.id.edtEndTime));
        // Once a window is saved, reopening the screen shows it and hides the set button.
        assertEquals(View.GONE, reopened.findViewById(R.id.btnSetUsage).getVisibility());
    }

    @Test
    public void unpickedTimeIsRefusedAndAnEarlierStartWaitsForTomorrow() throws Exception {
        click(dashboardOfNewUser(), R.id.cardTimeSettings);
        TimeSettingsActivity screen = next(TimeSettingsActivity.class);
        click(screen, R.id.btnSetUsage);
        assertEquals(app.getString(R.string.please_enter_time), ShadowToast.getTextOfLatestToast());
        assertFalse(scheduled().containsKey(NotifyService.class.getName()));

        // Taken before picking, so an alarm left at an already passed time today would fall below
        // this value.
        long now = System.currentTimeMillis();
        // Midnight is already past today, so both alarms must land at or after now, on the next
        // day.
        pickStart(screen, 0, 0);
        click(screen, R.id.btnSetUsage);
        assertTrue(scheduled().get(NotifyService.class.getName()) >= now);
        assertTrue(scheduled().get(UnNotifyService.class.getName()) >= now);
    }
}
