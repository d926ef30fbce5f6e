/*
 * Loads the list of purchasable plans as soon as the screen is created. getPlans sends a GET to
 * the packages endpoint and turns each element of the reply's "respon" array into a Plans object.
 * Those objects are appended to the same list that AdapterPlans was built with, then the adapter
 * is notified. No progress dialog is shown, and failures show the Volley error as a toast. The
 * queue is created inside getPlans and stopped in onDestroy.
 */
package com.dorranor.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.dorranor.App;
import com.dorranor.R;
import com.dorranor.adapter.AdapterPlans;
import com.dorranor.modelClass.Plans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageDetailsActivity extends BaseAppCompactActivity {
    RecyclerView recyclerPlans;
    /**
     * The adapter is given this list object, and getPlans adds to it in place, so
     * notifyDataSetChanged shows the new items without handing over a new list.
     */
    ArrayList<Plans> arrayList;
    AdapterPlans adapterPlans;
    RequestQueue rQueue;
    private static String GetPlansUrl = "http://backend.example/api/index.php/" + "packages";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_details);
        setUpToolbar(new ToolbarListener() {
            @Override
            public void onToolBarSetup(AppCompatImageView backIcon, TextView titleView) {
                backIcon.setImageResource(R.drawable.ic_arrow_back_white);
                titleView.setText(R.string.choose_plans);
                backIcon.setVisibility(View.VISIBLE);
                backIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        });
        initViews();
    }

    private void initViews(){
        arrayList = new ArrayList<>();
        recyclerPlans = findViewById(R.id.recyclerPlans);
        adapterPlans=new AdapterPlans(this, arrayList);
        // Vertical list, not reversed, so plans appear in the order the server returned them.
        recyclerPlans.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        recyclerPlans.setAdapter(adapterPlans);
        // Called once from onCreate, which also guarantees rQueue exists by the time onDestroy
        // stops it.
        getPlans();
    }

    private void getPlans(){
        // GET with a null body: there are no parameters, only the headers below.
        JsonObjectRequest jsonObjectRequest=new JsonObjectRequest(Request.Method.GET, GetPlansUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // getJSONArray throws if "respon" is missing or not an array, so nothing is
                    // added and the list stays empty.
                    JSONArray jsonArray=response.getJSONArray("respon");
                    // One bad element stops the loop. For example, with three plans where the
                    // second lacks "price", the first is added but notifyDataSetChanged is skipped
                    // because it sits after the loop.
                    for (int i=0; i<jsonArray.length(); i++){
                        JSONObject jsonPlan=jsonArray.getJSONObject(i);
                        Plans plans=new Plans();
                        plans.setPlanId(jsonPlan.getString("id"));
                        plans.setPlanTitle(jsonPlan.getString("title"));
                        plans.setPlanPrice(jsonPlan.getString("price"));
                        plans.setPlanDuration(jsonPlan.getString("duration"));
                        plans.setPlanDescription(jsonPlan.getString("description"));
                        arrayList.add(plans);
                    }
                    adapterPlans.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.showToast(error.toString(), Toast.LENGTH_SHORT);
            }
        }){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Client-Service", "YOUR_CLIENT_SERVICE");
                params.put("Auth-Key", "YOUR_AUTH_KEY");
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };
        // A new queue is made on each call. It is kept in rQueue so onDestroy can stop it.
        rQueue = Volley.newRequestQueue(getApplicationContext());
        rQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rQueue.stop();
    }
}
