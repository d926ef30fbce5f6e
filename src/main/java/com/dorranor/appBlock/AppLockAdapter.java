/*
 * Feeds a ListView from a list of AppLock rows, building each row from the app_lock_list_item
 * layout.
 */
package com.dorranor.appBlock;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.dorranor.R;

import java.util.ArrayList;

/**
 * One row per app: its icon and its title, checked while the app is locked.
 */
public class AppLockAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<AppLock> appList;

    public AppLockAdapter(Context context, ArrayList<AppLock> appList) {
        this.inflater = LayoutInflater.from(context);
        this.appList = appList;
    }

    @Override
    public int getCount() {
        return appList.size();
    }

    @Override
    public Object getItem(int position) {
        return appList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a row only while the list order
        // is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows that scroll out come back as convertView and are reused, so every field is set
        // again on each call, not only when the row is first inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_lock_list_item, parent, false);
        }
        AppLock appLock = appList.get(position);
        CheckedTextView tvTitle = convertView.findViewById(R.id.xTvTitle);
        tvTitle.setText(appLock.getTitle());
        tvTitle.setChecked(appLock.lock);
        // The stored icon string is decoded from Base64 to bytes and then to a Bitmap on every
        // bind; nothing is cached between calls.
        byte[] icon = Base64.decode(appLock.getIcon(), Base64.DEFAULT);
        ((ImageView) convertView.findViewById(R.id.xIvIcon)).setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
        return convertView;
    }
}
