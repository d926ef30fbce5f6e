/*
 * Shows a dialog that, as soon as its view is built, sends a one-time code to a parent's mobile
 * number with a Volley GET request, then checks what the user types against that same code. The
 * code and the number both come from the fragment arguments under the keys parent_otp and
 * parent_mobile, so the dialog must be created with those arguments set. A matching entry reports
 * the value 1 to the hosting activity, which must be a BlockedAppsActivity, and then closes the
 * dialog. The request queue made in onCreateView is stopped in onDestroy.
 */
package com.dorranor.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dorranor.App;
import com.dorranor.R;
import com.dorranor.ui.activity.BlockedAppsActivity;

public class DialogUnblockApplication extends DialogFragment {
    EditText mEditUnblockAppOtp;
    Button mBtnUnblockAppSubmit;
    RequestQueue requestQueue;
    /**
     * Expected code, kept in a field so the click listener can compare against it after
     * onCreateView returns.
     */
    private String parent_otp;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_unblock_application, container, false);
        Bundle bundle = getArguments();

        mEditUnblockAppOtp = view.findViewById(R.id.edtUnblockAppOtp);
        mBtnUnblockAppSubmit = view.findViewById(R.id.btnUnblockAppSubmit);
        // getArguments must not be null here, or this line throws before any view is returned.
        parent_otp = bundle.getString("parent_otp");
        // Each dialog builds its own queue from the application context and stops it again in
        // onDestroy.
        requestQueue = Volley.newRequestQueue(getActivity().getApplicationContext());
        // The message goes out whenever the view is created, so a recreated dialog sends the code
        // again.
        sendParentOTP(parent_otp, bundle.getString("parent_mobile"));

        mBtnUnblockAppSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input shorter than six characters counts as incomplete: 12345 shows OTP
                // Incomplete, while 1234567 passes this check and goes on to the exact match
                // below.
                if (!mEditUnblockAppOtp.getText().toString().isEmpty() && mEditUnblockAppOtp.getText().toString().length() >= 6) {
                    // Exact, case-sensitive string comparison with the code from the arguments.
                    if (mEditUnblockAppOtp.getText().toString().equals(parent_otp)) {
                        ((BlockedAppsActivity) getActivity()).onUserSelectValue(1);
                        // Reached only after the activity has been told the code matched.
                        getDialog().dismiss();
                    } else {
                        Toast.makeText(getActivity(), "OTP Invalid", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "OTP Incomplete", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    private void sendParentOTP(String parent_otp, String parent_mobile) {
        // The mobile number gets the prefix 91, and the code is put at the start of the message
        // text, which uses + in place of spaces.
        String url = "https://www.txtguru.in/imobile/api.php?username=YOUR_USERNAME&password=YOUR_PASSWORD&source=DDETOX&dmobile=91" + parent_mobile + "&message=" + parent_otp + "+is+OTP+to+confirm+the+mobile+number+to+unblock+your+child+application.&mt=u";
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                App.showToast("OTP sent to your number", Toast.LENGTH_SHORT);
            }
        },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    App.showToast(error.toString(), Toast.LENGTH_SHORT);

                }
            });

        // A 15000 ms timeout with zero retries, so Volley makes one attempt and does not resend
        // the message after a timeout.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(sr);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops this dialog's queue so its dispatcher threads end with the fragment.
        requestQueue.stop();
    }
}
