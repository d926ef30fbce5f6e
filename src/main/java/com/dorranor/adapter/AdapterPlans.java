/*
 * Shows a list of Plans in a RecyclerView, one inflated adapter_plans row per entry, each with
 * title, price, duration and description text. Tapping a row starts UpgradePlanActivity and passes
 * that plan's id, price and duration as Intent extras, so the next screen gets its data from the
 * Intent rather than from this adapter.
 */
package com.dorranor.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorranor.R;
import com.dorranor.modelClass.Plans;
import com.dorranor.ui.activity.UpgradePlanActivity;

import java.util.ArrayList;

public class AdapterPlans extends RecyclerView.Adapter<AdapterPlans.DataHolder> {

    private Context context;
    /**
     * This is the caller's own list, not a copy, and it is read on every bind and count, so
     * changes made to it elsewhere show only once the adapter is notified.
     */
    private ArrayList<Plans> arrayList;

    public AdapterPlans(Context context,ArrayList<Plans> arrayList) {
        this.context = context;
        this.arrayList=arrayList;
    }

    @NonNull
    @Override
    public DataHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with a null parent, so the layout params on the XML root are not
        // resolved against the RecyclerView.
        View view= LayoutInflater.from(context).inflate(R.layout.adapter_plans,null);
        return new DataHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DataHolder holder, int position) {
        // Declared final so the click listener below can capture the plan bound at this position.
        final Plans plans=arrayList.get(position);
        holder.mTextPlanTitle.setText(plans.getPlanTitle());
        holder.mTextPlanPrice.setText(plans.getPlanPrice());
        holder.mTextPlanDuration.setText(plans.getPlanDuration());
        holder.mTextPlanDescription.setText(plans.getPlanDescription());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The receiving screen must read the keys packageId, packagePrice and
                // packageDuration; the title and description are not passed.
                Intent intent=new Intent(context.getApplicationContext(), UpgradePlanActivity.class);
                intent.putExtra("packageId",plans.getPlanId());
                intent.putExtra("packagePrice",plans.getPlanPrice());
                intent.putExtra("packageDuration",plans.getPlanDuration());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    class DataHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder in the constructor, so binding only sets text.
         */
        TextView mTextPlanTitle,mTextPlanPrice,mTextPlanDuration,mTextPlanDescription;

        private DataHolder(@NonNull View itemView) {
            super(itemView);

            mTextPlanTitle=itemView.findViewById(R.id.txtPlanTitle);
            mTextPlanPrice=itemView.findViewById(R.id.txtPlanPrice);
            mTextPlanDuration=itemView.findViewById(R.id.txtPlanDuration);
            mTextPlanDescription=itemView.findViewById(R.id.txtPlanDescription);
        }
    }
}
