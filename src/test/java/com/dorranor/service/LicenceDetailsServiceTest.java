/*
 * Checks the daily licence refresh end to end. A new user's package is renewed directly at
 * StubServer, then LicenceDetailsService is run with the exact intent the dashboard's alarm holds.
 * Once the service stops itself, the package fields in UserSessionManager must describe the
 * renewed plan. The licence screen opened from the dashboard menu must then show its expiry.
 */
package com.dorranor.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dorranor.AppTestBase;
import com.dorranor.R;
import com.dorranor.ui.activity.DashboardActivity;
import com.dorranor.ui.activity.LicenceInfoActivity;
import com.dorranor.utils.UserSessionManager;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The daily refresh stores the package, which the licence screen then shows with its expiry. */
public class LicenceDetailsServiceTest extends AppTestBase {

    // Refresh, then the expiry line
    @Test
    public void dailyRefreshStoresPackageAndStops() throws Exception {
        DashboardActivity dashboard = dashboardOfNewUser();
        UserSessionManager session = new UserSessionManager(app);
        // Package id 3 with a successful payment moves the user onto the yearly plan.
        post("renew-package", new JSONObject().put("user_id", session.getUserId()).put("package_id", "3")
                .put("payment_status", "Success"));
        // Using the alarm's saved intent runs the service just as the alarm would start it.
        Intent alarm = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        final LicenceDetailsService service = Robolectric.buildService(LicenceDetailsService.class, alarm)
                .create().startCommand(0, 0).get();
        // Waiting for the service to stop itself gives the refresh time to finish before the
        // session is read.
        waitUntil(() -> shadowOf(service).isStoppedBySelf());
        // The expected expiry is today plus 365 days in ISO form, matching an active date of today
        // and 365 days.
        String expiry = LocalDate.now().plusDays(365).toString();
        assertEquals("Yearly Package", session.getPackageName());
        assertEquals("Active", session.getPackageStatus());
        assertEquals("365", session.getNoOfDays());
        assertEquals(LocalDate.now().toString(), session.getPackageActiveDate());
        assertEquals(expiry, session.getPackageExpireDate());

        ((Toolbar) dashboard.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.licence, 0);
        TextView expiryLine = (TextView) next(LicenceInfoActivity.class).findViewById(R.id.txtExpiryDate);
        // With an expiry stored, the line is visible and shows it after its label.
        assertEquals(View.VISIBLE, expiryLine.getVisibility());
        assertEquals("Expiry Date : " + expiry, expiryLine.getText().toString());
    }
}
