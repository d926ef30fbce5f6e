/*
 * Runs a two-step phone verification during sign-up: first the user's own number, then a parent's
 * number, each with a ten-minute countdown. The user id, both numbers and both codes arrive as
 * intent extras. This screen texts those given codes through an SMS gateway URL and compares typed
 * input against them. Opening the screen sends the user SMS, and a correct user code swaps the
 * layouts and sends the parent SMS. A correct parent code posts the verified status to the server,
 * which on success fills the session and opens PinActivity; expiry is tracked only through the
 * text of each timing label.
 */
package com.dorranor.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorranor.App;
import com.dorranor.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpOtpActivity extends BaseAppCompactActivity {

    LinearLayout userOtpLayout, parentOtpLayout;
    /**
     * jsonObject is the request body for updateOtpStatus; only the parent submit handler fills it,
     * just before that call.
     */
    JSONObject jsonObject, jsonFreeActivation;
    EditText mEditRegisterUserOtp, mEditRegisterParentOtp;
    TextView textUserResendOtp, textUserTiming, textUserPhoneNumber,
            textParentResendOtp, textParentTiming, textParentPhoneNo;
    Button mBtnRegisterUserOtpSubmit, mBtnRegisterParentOtpSubmit;
    /**
     * One Volley queue per kind of request, each created in onCreate and stopped in onDestroy.
     */
    RequestQueue requestQueueUser, requestQueueParent, requestQueueOtpStatus, requestFreeActivation;
    /**
     * userTimer exists once onCreate has run; parentTimer stays null until the parent step starts,
     * which is why onDestroy null-checks only that one.
     */
    CountDownTimer userTimer, parentTimer;

    /**
     * Endpoint that records both numbers as verified; its JSON body comes from jsonObject.
     */
    private static String UpdateOtpStatusUrl = "http://api.example/api/index.php/" + "otp-status";
    /**
     * Static, so these values outlive a single instance and are overwritten whenever onCreate
     * reads a new intent.
     */
    private static String userId, userOtp, userPhone, fatherOtp, fatherPhone;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_otp);

        setUpToolbar(new BaseAppCompactActivity.ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView ivRightIcon, TextView tvScreenTitle) {
                ivRightIcon.setImageResource(R.drawable.ic_arrow_back_white);
                tvScreenTitle.setText(R.string.otp_verification);
                ivRightIcon.setVisibility(View.VISIBLE);
                ivRightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        });
        // A missing extra yields null: a null phone throws later in substring, and a null code
        // never equals typed text, so that submit always reports an invalid code.
        Intent intent = getIntent();
        userId = intent.getStringExtra("user_id");
        userPhone = intent.getStringExtra("user_phone");
        userOtp = intent.getStringExtra("user_phone_otp");
        fatherPhone = intent.getStringExtra("father_phone");
        fatherOtp = intent.getStringExtra("user_father_phone_otp");

        mEditRegisterUserOtp = findViewById(R.id.edtRegisterUserOtp);
        mEditRegisterParentOtp = findViewById(R.id.edtRegisterParentOtp);

        mBtnRegisterUserOtpSubmit = findViewById(R.id.btnRegisterUserOtpSubmit);
        mBtnRegisterParentOtpSubmit = findViewById(R.id.btnRegisterParentOtpSubmit);

        textUserResendOtp = findViewById(R.id.txtResendUserOtp);
        textUserTiming = findViewById(R.id.txtUserTiming);
        textUserPhoneNumber = findViewById(R.id.txtUserPhoneNo);
        textParentResendOtp = findViewById(R.id.txtResendParentOtp);
        textParentTiming = findViewById(R.id.txtParentTiming);
        textParentPhoneNo = findViewById(R.id.txtParentPhoneNo);

        userOtpLayout = findViewById(R.id.otpLinear);
        parentOtpLayout = findViewById(R.id.otpLinear1);

        requestQueueUser = Volley.newRequestQueue(App.getInstance());
        requestQueueParent = Volley.newRequestQueue(App.getInstance());
        requestQueueOtpStatus = Volley.newRequestQueue(App.getInstance());
        requestFreeActivation = Volley.newRequestQueue(App.getInstance());

        jsonObject = new JSONObject();
        jsonFreeActivation = new JSONObject();

        mBtnRegisterUserOtpSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Typed text must match exactly with no trimming, so a stray space counts as a
                // wrong code.
                if (mEditRegisterUserOtp.getText().toString().equals(userOtp)) {
                    // Expiry is read back from the label that the timer's onFinish sets, so a
                    // correct but expired code is refused until a resend restarts the countdown.
                    if (textUserTiming.getText().toString().contains("Otp Expired!")) {
                        App.showToast(R.string.otp_expired_resend_it);
                    } else {
                        // Swapping the layouts moves the screen to step two; sendParentOtp then
                        // starts the parent timer and SMS.
                        userOtpLayout.setVisibility(View.GONE);
                        parentOtpLayout.setVisibility(View.VISIBLE);
                        sendParentOtp(fatherPhone, fatherOtp);
                    }
                } else {
                    App.showToast(R.string.otp_invalid);
                }
            }
        });

        mBtnRegisterParentOtpSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEditRegisterParentOtp.getText().toString().equals(fatherOtp)) {
                    if (textParentTiming.getText().toString().contains("Otp Expired!")) {
                        App.showToast(R.string.otp_expired_resend_it);
                    } else {
                        // The body carries the user id and "1" for both OTP fields rather than the
                        // typed codes; a JSONException here is only logged and the request is
                        // still sent.
                        try {
                            jsonObject.put("user_id", userId);
                            jsonObject.put("user_phone_otp", "1");
                            jsonObject.put("user_father_phone_otp", "1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        updateOtpStatus();
                    }
                } else {
                    App.showToast(R.string.otp_invalid);
                }
            }
        });

        textUserResendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resend is allowed only after expiry, so the old timer has already finished when
                // sendUserOtp replaces it; the same code is texted again.
                if (textUserTiming.getText().toString().contains("Otp Expired!")) {
                    sendUserOtp(userPhone, userOtp);
                } else {
                    App.showToast(R.string.otp_not_expired_yet);
                }
            }
        });

        textParentResendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as the user resend: the parent code goes out unchanged and a fresh
                // ten-minute timer starts.
                if (textParentTiming.getText().toString().contains("Otp Expired!")) {
                    sendParentOtp(fatherPhone, fatherOtp);
                } else {
                    App.showToast(R.string.otp_not_expired_yet);
                }
            }
        });

        // The first SMS and countdown start as soon as the views and listeners are set up.
        sendUserOtp(userPhone, userOtp);
    }

    /**
     * Shows the progress dialog and posts jsonObject; both listeners dismiss the dialog first, so
     * it closes on success, on error and on malformed JSON.
     */
    private void updateOtpStatus() {
        showProgressDialog();
        JsonObjectRequest jsonOtpStatus = new JsonObjectRequest(Request.Method.POST, UpdateOtpStatusUrl, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissProgressDialog();
                        Log.e("response", response.toString());
                        try {
                            // Success depends on an exact match of the message text; any other
                            // message shows a generic error and leaves the user on this screen.
                            if (response.getString("message").equals("Otp Status Updated Successfully!")) {
                                // If any package key read below is absent, getString throws and
                                // the catch only logs it, leaving the session partly written with
                                // no navigation.
                                userSessionManager.CreateSession(userId);
                                userSessionManager.updateParentNo(fatherPhone);
                                userSessionManager.updatePackageName(response.getString("package_name"));
                                userSessionManager.updatePackageStatus(response.getString("package_status"));
                                userSessionManager.updateNoOfDays(response.getString("no_of_days"));
                                userSessionManager.updatePackageActiveDate(response.getString("package_active_date"));

                                Intent intent = new Intent(SignUpOtpActivity.this, PinActivity.class);
                                // CLEAR_TOP removes activities above an existing PinActivity in
                                // the task; this screen is not explicitly finished here.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                App.showToast(R.string.something_went_wrong);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                App.showToast(error.toString(), Toast.LENGTH_SHORT);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Client-Service", "YOUR_CLIENT_SERVICE");
                headers.put("Auth-Key", "YOUR_AUTH_KEY");
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        // A 15 s timeout with zero retries means a slow server gives one error toast rather than a
        // repeated POST.
        jsonOtpStatus.setRetryPolicy(new DefaultRetryPolicy(
                15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueueOtpStatus.add(jsonOtpStatus);
    }

    /**
     * Shows the last digits of the number, starts a ten-minute countdown on textUserTiming and
     * fires the SMS request. The timer starts independently of the request, so it runs even if
     * sending fails.
     */
    private void sendUserOtp(String userPhone, String userOtp) {
        //send otp to user
        String number = userPhone.substring(6, 10);
        // number is substring(6, 10), four characters: for a ten-digit 9876543210 it is 3210. A
        // phone shorter than ten characters throws here before any timer or SMS starts.
        textUserPhoneNumber.setText(String.format("%s%s", getResources().getString(R.string.otp_sent_msg), number));
        // 600000 ms with a tick every 1000 ms matches the ten minutes promised in the SMS text.
        userTimer = new CountDownTimer(600000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Computes minutes within the hour and seconds within the minute. For 125000 ms,
                // toMinutes gives 2 minus 0 (no whole hours), toSeconds gives 125 minus 120, so
                // FORMAT yields 02:05.
                String timeLeft = getResources().getString(R.string.otp_time_left) + String.format(FORMAT,
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                textUserTiming.setText(timeLeft);
            }

            @Override
            public void onFinish() {
                textUserTiming.setText(R.string.otp_expired);
            }

            private static final String FORMAT = "%02d:%02d";
        }.start();

        // The phone gets a 91 prefix and the code is placed into a plus-separated message; both
        // values are concatenated into the query string as they are.
        String url = "https://www.txtguru.in/imobile/api.php?username=sms_user&password=YOUR_PASSWORD&source=SENDERID" + "&dmobile=91" + userPhone
                + "&message=" + userOtp + "+is+OTP+to+confirm+the+mobile+number.+Otp+is+valid+for+10:00+mins&mt=u";

        StringRequest stringRequestUser = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any successful HTTP response counts as sent; the gateway's response body
                        // is not inspected.
                        App.showToast(R.string.otp_sent_to_your_no);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.showToast(error.toString(), Toast.LENGTH_SHORT);
            }
        });
        stringRequestUser.setRetryPolicy(new DefaultRetryPolicy(
                15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueueUser.add(stringRequestUser);

    }

    /**
     * Mirrors sendUserOtp for the parent number, driving textParentPhoneNo, textParentTiming and
     * parentTimer. The same four-character substring rule applies to fatherPhone.
     */
    private void sendParentOtp(String fatherPhone, String fatherOtp) {
        String number = fatherPhone.substring(6, 10);
        String txtParentPhoneNo = getResources().getString(R.string.otp_sent_msg) + number;
        textParentPhoneNo.setText(txtParentPhoneNo);
        parentTimer = new CountDownTimer(600000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                String timeLeft = getResources().getString(R.string.otp_time_left) + String.format(FORMAT,
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                textParentTiming.setText(timeLeft);
            }

            @Override
            public void onFinish() {
                textParentTiming.setText(R.string.otp_expired);
            }

            private static final String FORMAT = "%02d:%02d";
        }.start();

        String url = "https://www.txtguru.in/imobile/api.php?username=sms_user&password=YOUR_PASSWORD&source=SENDERID" + "&dmobile=91" + fatherPhone
                + "&message=" + fatherOtp + "+is+OTP+to+confirm+the+mobile+number.+Otp+is+valid+for+10:00+mins&mt=u";

        StringRequest stringRequestParent = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        App.showToast(R.string.otp_sent_to_fathers_no);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                App.showToast(error.toString(), Toast.LENGTH_SHORT);
            }
        });
        stringRequestParent.setRetryPolicy(new DefaultRetryPolicy(
                15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueueParent.add(stringRequestParent);

    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Toolbar up navigation behaves exactly like the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queues and timers keeps late callbacks from touching this activity's views
        // after it is destroyed.
        requestQueueUser.stop();
        requestQueueParent.stop();
        requestQueueOtpStatus.stop();
        requestFreeActivation.stop();
        userTimer.cancel();
        if (parentTimer != null) {
            parentTimer.cancel();
        }
    }
}
