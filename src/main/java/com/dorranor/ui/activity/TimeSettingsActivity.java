/*
 * Lets the user pick a daily start time, works out an end time from it, saves both to the user
 * session and schedules two alarms that repeat each day. One alarm starts NotifyService at the
 * start time and the other starts UnNotifyService at the end time. Picking happens in
 * showStartHourPicker, whose callback fills startCalendar and then calls showEndHourPicker to fill
 * endCalendar. The set button later reads both calendars to build the alarm times. Once both times
 * are stored, the screen shows them with the start field disabled and the set button hidden.
 */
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

    /**
     * The end field gets no click listener; only showEndHourPicker fills it.
     */
    EditText mEditStartTime, mEditEndTime;
    Button mBtnSetTime;
    /**
     * This is a 12-hour pattern with an AM/PM marker, so 14:05 shows as "02:05 PM". Because "hh"
     * runs from 01 to 12, a formatted time never reads "00:00 AM", so that text can serve as an
     * empty marker.
     */
    String dateFormat = "hh:mm a";
    /**
     * Both calendars start at the time the activity is created. The picker code replaces only
     * their hour and minute, so they keep that date, second and millisecond.
     */
    Calendar startCalendar = Calendar.getInstance();
    Calendar endCalendar = Calendar.getInstance();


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
        String startTime = userSessionManager.getStartTime();
        String endTime = userSessionManager.getEndTime();
        // A session value of "0" means no time is stored. Stored values are shown only when both
        // exist; otherwise both fields get the placeholder.
        if (!startTime.equals("0") && !endTime.equals("0")) {
            mEditStartTime.setText(startTime);
            mEditEndTime.setText(endTime);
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
                // Only the start field is checked, because the picker callback fills the end field
                // in the same step as the start field.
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
                    // A fresh Calendar has today's date and the current seconds, and only its hour
                    // and minute are replaced. For example, if it is 18:00 now and the start is
                    // 09:00, the time is already past, so the first alarm fires tomorrow at 09:00
                    // and then every 24 hours.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, startCalendar.getTime().getHours()); //set the alarm time
                    calendar.set(Calendar.MINUTE, startCalendar.getTime().getMinutes()); //set the alarm time
                    if (calendar.before(Calendar.getInstance())) {
                        calendar.add(Calendar.DATE, 1); // a time already past today starts tomorrow
                    }
                    // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
                    manager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);

                    // On Click we start Unnotify Service
                    Intent unNotifyIntent = new Intent(TimeSettingsActivity.this, UnNotifyService.class);
                    PendingIntent unNotifyAlarmIntent = PendingIntent.getService(TimeSettingsActivity.this, 0, unNotifyIntent, 0);
                    // The end alarm follows the same rule. For example, with a start of 22:30 the
                    // end is 00:29; set at 23:00, today's 00:29 is already past, so the alarm
                    // moves to tomorrow 00:29.
                    Calendar endAlarmCalendar = Calendar.getInstance();
                    endAlarmCalendar.set(Calendar.HOUR_OF_DAY, endCalendar.getTime().getHours()); //set the alarm time
                    endAlarmCalendar.set(Calendar.MINUTE, endCalendar.getTime().getMinutes()); //set the alarm time
                    if (endAlarmCalendar.before(Calendar.getInstance())) {
                        endAlarmCalendar.add(Calendar.DATE, 1);
                    }
                    manager.setRepeating(AlarmManager.RTC_WAKEUP, endAlarmCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, unNotifyAlarmIntent);

                    App.showToast(R.string.time_settings_done);
                    // The activity closes only after both alarms are scheduled and the toast is
                    // shown.
                    onBackPressed();
                }
            }
        });

    }


    public void showStartHourPicker() {
        // The picker opens at the last chosen start time, or at the current time the first time it
        // is opened.
        int hour = startCalendar.get(Calendar.HOUR_OF_DAY);
        int min = startCalendar.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minuteOfHour) {
                // The times are applied only while the picker view is on screen.
                if (view.isShown()) {
                    startCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    startCalendar.set(Calendar.MINUTE, minuteOfHour);
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                    mEditStartTime.setText(sdf.format(startCalendar.getTimeInMillis()));
                    // On change Calling the second time picker for end time watching
                    showEndHourPicker();
                }
            }
        };
        // Passing false selects 12-hour mode with AM/PM, matching dateFormat.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, timeSetListener, hour, min, false);
        timePickerDialog.setTitle("Choose hour:");

        // Workaround to get rid of the black edges.
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        timePickerDialog.show();
    }
    public void showEndHourPicker(){
        // The end is the start plus two hours minus one minute, relying on Calendar's default
        // lenient rollover. For example, 10:30 gives 12:29, and 10:00 gives minute -1 on hour 12,
        // which rolls to 11:59. A start of 23:15 gives hour 25, which rolls to 01:14 on the next
        // day.
        endCalendar.set(Calendar.HOUR_OF_DAY, startCalendar.getTime().getHours() +2);
        endCalendar.set(Calendar.MINUTE, startCalendar.getTime().getMinutes() - 1);
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        mEditEndTime.setText(sdf.format(endCalendar.getTimeInMillis()));
    }


}
