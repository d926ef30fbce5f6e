package com.dorranor.ui.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorranor.App;
import com.dorranor.R;
import com.dorranor.service.NotifyService;
import com.dorranor.service.UnNotifyService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeSettingsActivity extends BaseAppCompactActivity {

    EditText mEditStartTime, mEditEndTime;
    Button mBtnSetTime;
    String dateFormat = "hh:mm a";
    Calendar myCalender = Calendar.getInstance();
    Calendar myCalender1 = Calendar.getInstance();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_time_settings);
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView mImgToolIcon, TextView mTxtToolTitle) {
                mImgToolIcon.setImageResource(R.drawable.ic_arrow_back_white);
                mTxtToolTitle.setText(R.string.time_settings);
                mImgToolIcon.setVisibility(View.VISIBLE);
                mImgToolIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        });

        mEditStartTime = findViewById(R.id.edtStartTime);
        mEditEndTime = findViewById(R.id.edtEndTime);
        mBtnSetTime = findViewById(R.id.btnSetUsage);

        // Showing Start time if Stored earlier if else updating Today Info
        String getStartTime = userSessionManager.getStartTime();
        String getEndTime = userSessionManager.getEndTime();
        if (!getStartTime.equals("0") && !getEndTime.equals("0")) {
            mEditStartTime.setText(getStartTime);
            mEditEndTime.setText(getEndTime);
        } else {
            mEditStartTime.setText("00:00 AM");
            mEditEndTime.setText("00:00 AM");

        }

        // Disabling start time editing once it is set to alarm
        if (!mEditStartTime.getText().toString().equals("00:00 AM") && !mEditEndTime.getText().toString().equals("00:00 AM")) {
            mEditStartTime.setEnabled(false);
            mBtnSetTime.setVisibility(View.GONE);
        }

        mEditStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartHourPicker();

            }
        });

        mBtnSetTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mEditStartTime.getText().toString().isEmpty() || mEditStartTime.getText().toString().equals("00:00 AM")) {
                    App.showToast(R.string.please_enter_time);
                } else {

                    // Store start and end time in the user session
                    userSessionManager.updateStartTime(mEditStartTime.getText().toString());
                    userSessionManager.updateEndTime(mEditEndTime.getText().toString());

                    //on Click we start Alarm Service
                    Intent notifyIntent = new Intent(TimeSettingsActivity.this, NotifyService.class);
                    AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    PendingIntent alarmIntent = PendingIntent.getService(TimeSettingsActivity.this, 0, notifyIntent, 0);
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, myCalender.getTime().getHours()); //set the alarm time
                    calendar.set(Calendar.MINUTE, myCalender.getTime().getMinutes()); //set the alarm time
                    if (calendar.before(Calendar.getInstance())) {
                        calendar.add(Calendar.DATE, 1); // a time already past today starts tomorrow
                    }
                    manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

                    // On Click we start Unnotify Service
                    Intent notifyIntent1 = new Intent(TimeSettingsActivity.this, UnNotifyService.class);
                    PendingIntent alarmIntent1 = PendingIntent.getService(TimeSettingsActivity.this, 0, notifyIntent1, 0);
                    Calendar calendar1 = Calendar.getInstance();
                    calendar1.set(Calendar.HOUR_OF_DAY, myCalender1.getTime().getHours()); //set the alarm time
                    calendar1.set(Calendar.MINUTE, myCalender1.getTime().getMinutes()); //set the alarm time
                    if (calendar1.before(Calendar.getInstance())) {
                        calendar1.add(Calendar.DATE, 1);
                    }
                    manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar1.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent1);

                    App.showToast(R.string.time_settings_done);
                    onBackPressed();
                }
            }
        });

    }


    public void showStartHourPicker() {
        int hour = myCalender.get(Calendar.HOUR_OF_DAY);
        int min = myCalender.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minuteOfHour) {
                if (view.isShown()) {
                    myCalender.set(Calendar.HOUR_OF_DAY, hour);
                    myCalender.set(Calendar.MINUTE, minuteOfHour);
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                    mEditStartTime.setText(sdf.format(myCalender.getTimeInMillis()));
                    // On change Calling the second time picker for end time watching
                    showEndHourPicker();
                }
            }
        };
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, timeSetListener, hour, min, false);
        timePickerDialog.setTitle("Choose hour:");

        // Workaround to get rid of the black edges.
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        timePickerDialog.show();
    }
    public void showEndHourPicker(){
        myCalender1.set(Calendar.HOUR_OF_DAY, myCalender.getTime().getHours() +2);
        myCalender1.set(Calendar.MINUTE, myCalender.getTime().getMinutes() - 1);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        mEditEndTime.setText(sdf.format(myCalender1.getTimeInMillis()));
    }


}
