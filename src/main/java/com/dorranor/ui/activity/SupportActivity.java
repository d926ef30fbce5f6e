/*
 * Shows support contact text fetched from the server. onCreate sets up the toolbar, then posts to
 * the support-contact endpoint with fixed client headers. It writes the response's message field
 * into the text view, and any request error shows as a toast. The queue is stopped in onDestroy so
 * nothing more is dispatched after the screen closes.
 */
package com.dorranor.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportActivity extends BaseAppCompactActivity {

    TextView mTextSupport;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        mTextSupport = findViewById(R.id.txtSupport);

        requestQueue = Volley.newRequestQueue(App.getInstance());

        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView ivRightIcon, TextView tvScreenTitle) {
                ivRightIcon.setImageResource(R.drawable.ic_arrow_back_white);
                tvScreenTitle.setText(R.string.support);
                ivRightIcon.setVisibility(View.VISIBLE);
                ivRightIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        });

        String url = "http://api.example/api/index.php/".concat( "support-contact");

        // A null body means the POST carries no JSON payload, only the headers from getHeaders.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // A response without message makes getString throw; the catch only
                            // logs it, and the view keeps whatever text the layout gave it.
                            mTextSupport.setText(response.getString("message"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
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
        // A 15 s timeout with no retries means one failure gives one toast.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
}
