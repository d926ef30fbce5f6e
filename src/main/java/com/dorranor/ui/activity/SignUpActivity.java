/*
 * Shows a registration form, fills its location spinner from a server list, and posts the entered
 * details as JSON to a register endpoint. Each onStart clears the spinner's backing list and
 * requests the locations again, and the response refills it. A submit click validates every field,
 * writes the values into the shared jsonObject field and only then calls signUpUser, which sends
 * that object. A successful reply opens the OTP screen with ids and codes from the response,
 * except on two manufacturers, which get a blocking dialog that leads to the login screen.
 */
package com.dorranor.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dorranor.App;
import com.dorranor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseAppCompactActivity {

    /**
     * Both endpoints share one base and differ only in the appended path segment; signUpUser posts
     * to the first and getLocationList reads from the second.
     */
    private static String SignUpUserUrl = "http://api.example/api/index.php/".concat("register");
    private static String LocationUrl = "http://api.example/api/index.php/".concat("locations");

    /**
     * One queue per endpoint, each built on the application context and stopped in onDestroy.
     */
    RequestQueue requestQueue, requestLocation;
    /**
     * This list is the adapter's backing data, so adding titles to it and calling
     * notifyDataSetChanged is how the spinner gets refilled.
     */
    List<String> cityList;

    EditText mEditFirstName, mEditEmailId, mEditChildMobileNo, mEditFatherName, mEditFatherMobileNo, mEditPassword;
    Button mBtnSignupSubmit;
    /**
     * A single payload object lives as long as the activity; each valid submit overwrites the same
     * keys with put, and signUpUser sends this field as the POST body, so it has to be filled
     * before that call.
     */
    JSONObject jsonObject;
    ArrayAdapter<String> adapterCity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView iconView, TextView titleView) {
                iconView.setImageResource(R.drawable.ic_arrow_back_white);
                titleView.setText(R.string.sign_up);
                iconView.setVisibility(View.VISIBLE);
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }
        });
        requestQueue = Volley.newRequestQueue(App.getInstance());
        requestLocation = Volley.newRequestQueue(App.getInstance());
        jsonObject = new JSONObject();

        mEditFirstName = findViewById(R.id.edtFirstName);
        mEditEmailId = findViewById(R.id.edtEmailId);
        mEditChildMobileNo = findViewById(R.id.edtChildMobileNo);
        mEditFatherName = findViewById(R.id.edtFatherName);
        mEditFatherMobileNo = findViewById(R.id.edtFatherMobileNo);
        mEditPassword = findViewById(R.id.edtPassword);
        mBtnSignupSubmit = findViewById(R.id.btnSignupSubmit);

        // Declared final so the submit listener below can read the current selection.
        final Spinner spinnerLocation = findViewById(R.id.spinnerLocation);

        cityList = new ArrayList<String>();
        adapterCity = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cityList);
        adapterCity.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLocation.setAdapter(adapterCity);

        mBtnSignupSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Every check runs with no early exit, so all invalid fields show their errors in
                // one click rather than one at a time.
                boolean firstNameValidate = true;
                boolean emailIdValidate = true;
                boolean childMobileValidate = true;
                boolean fatherNameValidate = true;
                boolean fatherMobileValidate = true;
                boolean passwordValidate = true;
                boolean locationValidate = true;

                if (mEditFirstName.getText().toString().isEmpty()) {
                    firstNameValidate = false;
                    mEditFirstName.setError(getResources().getString(R.string.first_name_empty));
                }

                if (mEditEmailId.getText().toString().isEmpty()) {
                    emailIdValidate = false;
                    mEditEmailId.setError(getResources().getString(R.string.email_id_empty));
                }

                // Only the length is checked: a 9-character entry fails, while 10 or more
                // characters pass even if they are not digits.
                if (mEditChildMobileNo.getText().toString().isEmpty() || (mEditChildMobileNo.getText().toString().length()) < 10) {
                    childMobileValidate = false;
                    mEditChildMobileNo.setError(getResources().getString(R.string.invalid_phone_number));
                }

                if (mEditFatherName.getText().toString().isEmpty()) {
                    fatherNameValidate = false;
                    mEditFatherName.setError(getResources().getString(R.string.father_name_empty));
                }

                if (mEditFatherMobileNo.getText().toString().isEmpty() || (mEditFatherMobileNo.getText().toString().length()) < 10) {
                    fatherMobileValidate = false;
                    mEditFatherMobileNo.setError(getResources().getString(R.string.invalid_phone_no));
                }

                if (mEditPassword.getText().toString().isEmpty()) {
                    passwordValidate = false;
                    mEditPassword.setError(getResources().getString(R.string.password_empty));
                }

                // The selection is null while cityList is empty, for example before the location
                // request has answered or after it failed.
                if (spinnerLocation.getSelectedItem() == null) {
                    locationValidate = false;
                    App.showToast(R.string.location_empty);
                }

                if (firstNameValidate && emailIdValidate && childMobileValidate && fatherNameValidate && fatherMobileValidate && passwordValidate && locationValidate) {
                    try {
                        jsonObject.put("name", mEditFirstName.getText().toString());
                        jsonObject.put("password", mEditPassword.getText().toString());
                        jsonObject.put("email", mEditEmailId.getText().toString());
                        jsonObject.put("mobile", mEditChildMobileNo.getText().toString());
                        // Fields this form does not collect are sent as the literal text "null",
                        // not as JSON null.
                        jsonObject.put("dob", "null");
                        jsonObject.put("gender", "null");
                        jsonObject.put("state", "null");
                        jsonObject.put("city", "null");
                        jsonObject.put("address", "null");
                        jsonObject.put("fathername", mEditFatherName.getText().toString());
                        jsonObject.put("fmobile", mEditFatherMobileNo.getText().toString());
                        jsonObject.put("college_id", "null");
                        jsonObject.put("education_id", "null");
                        // The spinner holds location titles, so location_id carries the selected
                        // title text.
                        jsonObject.put("location_id", spinnerLocation.getSelectedItem().toString());
                    } catch (JSONException e) {
                        // If a put throws, only the stack trace is printed and signUpUser still
                        // runs with whatever jsonObject already holds.
                        e.printStackTrace();
                    }

                    signUpUser();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart fetches the full list again, so clearing first keeps titles from appearing
        // twice when the activity comes back to the foreground.
        cityList.clear();
        getLocationList();
    }

    private void getLocationList() {
        // The dialog shown here is dismissed in both the success and error listeners, before any
        // parsing.
        showProgressDialog();
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET, LocationUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgressDialog();
                try {
                    // The reply must be an object with a "respon" array whose entries each have a
                    // "title"; a missing key throws, which stops the loop, keeps the titles added
                    // so far and skips notifyDataSetChanged.
                    JSONArray jsonArray = response.getJSONArray("respon");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        cityList.add(jsonObject.getString("title"));
                    }

                    adapterCity.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                Log.e("error", error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Client-Service", "YOUR_CLIENT_SERVICE");
                params.put("Auth-Key", "YOUR_AUTH_KEY");
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // A 15000 ms timeout with zero retries means a single attempt, and any failure goes
        // straight to onErrorResponse.
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestLocation.add(objectRequest);
    }

    private void signUpUser() {
        showProgressDialog();
        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, SignUpUserUrl, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dismissProgressDialog();
                try {
                    String message = response.getString("message");
                    // Success is decided by an exact match on the message text; any other message
                    // is shown to the user as a toast.
                    if (message.equals("Successfully Registered")) {
                        // Launching the Sign Up Otp Activity screen.
                        if (!(Build.MANUFACTURER.equalsIgnoreCase("oppo")) && !(Build.MANUFACTURER.equalsIgnoreCase("vivo"))) {
                            Intent intent = new Intent(SignUpActivity.this, SignUpOtpActivity.class);
                            // Each of these five getString calls throws JSONException if its key
                            // is absent; the catch below then only prints the trace, and the user
                            // stays on this screen.
                            intent.putExtra("user_id", response.getString("user_id"));
                            intent.putExtra("user_phone", response.getString("user_phone"));
                            intent.putExtra("user_phone_otp", response.getString("user_phone_otp"));
                            intent.putExtra("father_phone", response.getString("father_phone"));
                            intent.putExtra("user_father_phone_otp", response.getString("user_father_phone_otp"));

                            startActivity(intent);
                        } else {
                            // Cancelable is false, so the dialog can be closed only with the Ok
                            // button, which opens the login screen.
                            AlertDialog builder = new AlertDialog.Builder(SignUpActivity.this)
                                    .setMessage("Currently for your device application is not working properly. We will update you once it's working.Thank You")
                                    .setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent registerIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                            // CLEAR_TOP removes any activities above an existing
                                            // LoginActivity in the task, and NEW_TASK is combined
                                            // with it for the launch.
                                            registerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            registerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(registerIntent);
                                        }
                                    }).create();

                            builder.show();
                        }
                    } else {
                        Toast.makeText(SignUpActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed registration only logs the error and closes the progress dialog; the
                // user sees no message.
                Log.e("error", error.toString());
                dismissProgressDialog();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Client-Service", "YOUR_CLIENT_SERVICE");
                params.put("Auth-Key", "YOUR_AUTH_KEY");
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        objectRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(objectRequest);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true reports that up navigation was handled after the back action has run.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping both queues when the activity is destroyed ends their dispatching, so requests
        // still pending get no further processing.
        requestQueue.stop();
        requestLocation.stop();
    }
}
