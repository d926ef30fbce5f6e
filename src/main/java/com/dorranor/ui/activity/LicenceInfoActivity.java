/*
 * Shows the current user's package details, read from userSessionManager with no network call.
 * Each value is shown with a fixed label prefix. The expiry line is shown only when the stored
 * expiry date is something other than "0".
 */
package com.dorranor.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import com.dorranor.R;

public class LicenceInfoActivity extends BaseAppCompactActivity {

    /**
     * One label per package field, all filled once in onCreate.
     */
    TextView textLicenceStatus, textNoOfDays,textPackageName,textPackageActiveDate,textExpiryDate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence_info);
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView backIcon, TextView titleView) {
                backIcon.setImageResource(R.drawable.ic_arrow_back_white);
                titleView.setText(R.string.licence_info);
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        });
        textLicenceStatus = findViewById(R.id.txtLicenceStatus);
        textNoOfDays = findViewById(R.id.txtNoOfDays);
        textPackageName = findViewById(R.id.txtPackageName);
        textPackageActiveDate = findViewById(R.id.txtPackageActiveDate);
        textExpiryDate = findViewById(R.id.txtExpiryDate);

        // The values are read as stored by the login flow, which saves status, days, name and
        // active date from the login response.
        textLicenceStatus.setText("Package Status : "+userSessionManager.getPackageStatus());
        textNoOfDays.setText("Days Left : "+userSessionManager.getNoOfDays());
        textPackageName.setText("Package Name : "+userSessionManager.getPackageName());
        textPackageActiveDate.setText("Package Active Date : "+userSessionManager.getPackageActiveDate());
        // "0" stands for no expiry date. This branch only ever makes the view visible, so
        // otherwise its layout default visibility applies.
        if (!userSessionManager.getPackageExpireDate().equals("0")){
            textExpiryDate.setVisibility(View.VISIBLE);
            textExpiryDate.setText("Expiry Date : "+userSessionManager.getPackageExpireDate());
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onSupportNavigateUp() {
        // Routes the action-bar up button through onBackPressed, like the toolbar icon.
        onBackPressed();
        return true;
    }

}
