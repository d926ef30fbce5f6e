/*
 * Shows a four-digit PIN pad; a full entry is either passed on for confirmation or, when a PIN is
 * stored, compared with it, opening the dashboard on a match and showing a toast otherwise.
 */
package com.dorranor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.dorranor.App;
import com.dorranor.R;

public class PinActivity extends BaseAppCompactActivity {
    private PinLockListener pinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            // No PIN saved yet: the new one is confirmed on the next screen
            if (!userSessionManager.firstTimePin()) {
                Intent intent = new Intent(PinActivity.this, ConfirmPinActivity.class);
                intent.putExtra("securitypin", pin);
                // Plain startActivity keeps this screen on the stack under the confirm screen.
                startActivity(intent);
            } else if (pin.equals(userSessionManager.pinPasscode())) {
                startActivityOnTop(DashboardActivity.class, true);
            } else {
                App.showToast(R.string.pin_not_matching);
            }
        }

        @Override
        public void onEmpty() {

        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pin);

        PinLockView pinLockView = findViewById(R.id.pinLockView);
        IndicatorDots indicatorDots = findViewById(R.id.pinDotsView);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(pinLockListener);
        // onComplete fires once four digits are entered.
        pinLockView.setPinLength(4);
    }
}
