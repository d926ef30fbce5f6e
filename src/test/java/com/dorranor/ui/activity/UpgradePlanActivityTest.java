/*
 * Opens the package list from a new user's dashboard, waits for its three plans and clicks the
 * monthly row to reach the payment screen. The tests check the plan extras handed over and the
 * promo code answers. A successful checkout must update the session's package, day count and
 * expiry, then return to the dashboard. A cancelled checkout must change nothing.
 */
package com.dorranor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorranor.AppTestBase;
import com.dorranor.R;
import com.dorranor.utils.UserSessionManager;
import com.razorpay.Checkout;

import java.time.LocalDate;

import org.junit.Test;

/** Choose a plan and pay for it. */
public class UpgradePlanActivityTest extends AppTestBase {

    private UpgradePlanActivity monthlyPlan() throws Exception {
        click(dashboardOfNewUser(), R.id.cardRenewAccount);
        final RecyclerView plans = (RecyclerView) next(PackageDetailsActivity.class).findViewById(R.id.recyclerPlans);
        // The plans load asynchronously, so the test waits until the adapter holds all three.
        waitUntil(() -> plans.getAdapter().getItemCount() == 3);
        // A RecyclerView creates no child rows until it is measured and laid out, so it is given a
        // 1080 by 1920 size first.
        plans.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        plans.layout(0, 0, 1080, 1920);
        assertEquals(3, plans.getChildCount());
        // Child 1 is the second row, which is expected to be the monthly plan.
        View row = plans.getChildAt(1);
        assertEquals("Monthly Package", ((TextView) row.findViewById(R.id.txtPlanTitle)).getText().toString());
        row.performClick();
        return next(UpgradePlanActivity.class);
    }

    // A plan row opens its payment screen
    @Test
    public void planRowOpensPaymentForThatPlan() throws Exception {
        Intent intent = monthlyPlan().getIntent();
        assertEquals("2", intent.getStringExtra("packageId"));
        assertEquals("499", intent.getStringExtra("packagePrice"));
        assertEquals("30 Days", intent.getStringExtra("packageDuration"));
    }

    // Promo code empty, valid and unknown
    @Test
    public void promoCodes() throws Exception {
        UpgradePlanActivity upgrade = monthlyPlan();
        click(upgrade, R.id.btnPromocodeApply);
        // An empty code is refused on the field itself.
        assertEquals("Please enter the promo code", ((EditText) upgrade.findViewById(R.id.edtPromoCode)).getError());
        type(upgrade, R.id.edtPromoCode, "SAVE10");
        click(upgrade, R.id.btnPromocodeApply);
        // 49 agrees with 10% of the 499 price, which is 49.9, with the fraction dropped.
        waitForToast("Congratulations you have got 49 rs Discount");
        type(upgrade, R.id.edtPromoCode, "NOSUCH");
        click(upgrade, R.id.btnPromocodeApply);
        waitForToast("Invalid promo code");
    }

    // A paid plan renews the licence
    @Test
    public void paidPlanRenewsAndReturnsToDashboard() throws Exception {
        final UpgradePlanActivity upgrade = monthlyPlan();
        // Arms the next checkout to succeed with this payment id. Without it, the checkout ends
        // cancelled, as the last test shows.
        Checkout.succeedNextPaymentWith("pay_test1");
        click(upgrade, R.id.mBtnPay);
        waitUntil(() -> upgrade.isFinishing());
        UserSessionManager session = new UserSessionManager(app);
        assertEquals("Monthly Package", session.getPackageName());
        assertEquals("30", session.getNoOfDays());
        // The expiry is today plus the plan's 30 days, written in yyyy-MM-dd form.
        assertEquals(LocalDate.now().plusDays(30).toString(), session.getPackageExpireDate());
        // Once the plan is paid, the dashboard no longer adds the free-package fragment.
        assertNull(next(DashboardActivity.class).getSupportFragmentManager().findFragmentByTag("free_package"));
    }

    // An unpaid checkout changes nothing
    @Test
    public void unpaidCheckoutKeepsThePlan() throws Exception {
        UpgradePlanActivity upgrade = monthlyPlan();
        click(upgrade, R.id.mBtnPay);
        waitForToast("Payment cancelled");
        assertFalse(upgrade.isFinishing());
        assertEquals("Free Package", new UserSessionManager(app).getPackageName());
        // A user still on the free plan keeps the expiry text "0".
        assertEquals("0", new UserSessionManager(app).getPackageExpireDate());
    }
}
