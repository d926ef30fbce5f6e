/*
 * Feeds a ListView with rows that show a browser label and icon. The two parallel lists passed in
 * share indexes, and each icon is a Base64 string decoded to a bitmap each time a row is bound.
 * Row views are recycled through a ViewHolder kept in the view's tag.
 */
package com.dorranor.webProtection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorranor.R;

import java.util.ArrayList;

public class BrowsersAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * The empty initial lists are replaced by the constructor arguments; the row count comes from
     * the names list, so the icons list must be at least as long.
     */
    private ArrayList<String> mArrBrowsersName = new ArrayList<>();
    private ArrayList<String> mArrBrowsersDrawable = new ArrayList<>();

    public BrowsersAdapter(Context context, ArrayList<String> arrBrowsersName, ArrayList<String> arrBrowsersDrawable) {
        this.mArrBrowsersName = arrBrowsersName;
        this.mArrBrowsersDrawable = arrBrowsersDrawable;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mArrBrowsersName.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.browser_list_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (BrowsersAdapter.ViewHolder) convertView.getTag();
        }
        holder.tvTitle.setText(mArrBrowsersName.get(position));
        // Decoding runs on every bind, recycled rows included; when decoding fails the bitmap is
        // null and the icon shows nothing.
        holder.ivIcon.setImageBitmap(StringToBitmap(mArrBrowsersDrawable.get(position)));

        return convertView;
    }

    /**
     * Returns null when Base64 decoding throws, and BitmapFactory also returns null for bytes that
     * do not form an image.
     */
    private Bitmap StringToBitmap(String imageString) {
        try {
            byte[] encodeByte = Base64.decode(imageString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    private class ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;

        private ViewHolder(View convertView) {
            tvTitle = convertView.findViewById(R.id.xTvTitle);
            ivIcon = convertView.findViewById(R.id.xIvIcon);
        }
    }
}
