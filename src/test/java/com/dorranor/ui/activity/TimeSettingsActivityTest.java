package com.dorranor.ui.activity;

import static org.junit.Assert.assertEquals;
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

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J20: the daily usage window is picked, saved and scheduled. */
public class TimeSettingsActivityTest extends AppTestBase {

    @Test
    public void pickedWindowIsSavedAndScheduled() throws Exception {
        DashboardActivity dashboard = dashboardOfNewUser();
        click(dashboard, R.id.cardTimeSettings);
        TimeSettingsActivity screen = next(TimeSettingsActivity.class);
        click(screen, R.id.edtStartTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("09:30 AM", text(screen, R.id.edtStartTime));
        assertEquals("11:29 AM", text(screen, R.id.edtEndTime));

        click(screen, R.id.btnSetUsage);
        UserSessionManager session = new UserSessionManager(app);
        assertEquals("09:30 AM", session.getStartTime());
        assertEquals("11:29 AM", session.getEndTime());
        Set<String> services = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            services.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue(services.contains(NotifyService.class.getName()));
        assertTrue(services.contains(UnNotifyService.class.getName()));
        assertEquals("Usage time set", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        click(dashboard, R.id.cardTimeSettings);
        TimeSettingsActivity reopened = next(TimeSettingsActivity.class);
        assertEquals("09:30 AM", text(reopened, R.id.edtStartTime));
        assertEquals("11:29 AM", text(reopened, R.id.edtEndTime));
        assertEquals(View.GONE, reopened.findViewById(R.id.btnSetUsage).getVisibility());
    }
}
