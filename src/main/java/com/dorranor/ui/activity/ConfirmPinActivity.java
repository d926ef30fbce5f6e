/*
 * This is the second step of setting a PIN: the user re-enters a four-digit PIN that must equal
 * the one passed in the "securitypin" extra. On a match, the PIN is saved to the session and the
 * dashboard opens; otherwise a toast asks the user to try again. The listener reads
 * pinToBeMatched, which onCreate fills before any input can complete.
 */
package com.dorranor.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.dorranor.App;
import com.dorranor.R;

public class ConfirmPinActivity extends BaseAppCompactActivity {
    private PinLockListener pinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            // String.matches treats pinToBeMatched as a regular expression; for a plain digit
            // string it succeeds only on an identical entry, e.g. "1234" against "1234".
            if (pin.matches(pinToBeMatched)) {
                userSessionManager.CreatePinSession(pin);
                startActivityOnTop(DashboardActivity.class, true);

            } else
            {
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

    private String pinToBeMatched;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_confirm_pin);

        PinLockView pinLockView=findViewById(R.id.pinLockConfirmView);
        IndicatorDots indicatorDots=findViewById(R.id.pinDotsConfirmView);
        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(pinLockListener);
        // With the length set to 4, onComplete fires as soon as the fourth digit is entered.
        pinLockView.setPinLength(4);

        pinToBeMatched=getIntent().getStringExtra("securitypin");
    }

}
