/*
 * Shows the about-us layout and fills the shared toolbar through BaseAppCompactActivity's callback
 * with a visible white back arrow that acts as the back key, and the about-us title.
 */
package com.dorranor.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import com.dorranor.R;

public class AboutUsActivity extends BaseAppCompactActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        // Must follow setContentView, since the toolbar views are looked up in the layout just
        // set.
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView backIcon, TextView titleView) {
                backIcon.setImageResource(R.drawable.ic_arrow_back_white);
                titleView.setText(R.string.about_us);
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        });
    }
}
