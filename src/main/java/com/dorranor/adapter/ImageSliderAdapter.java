/*
 * Supplies the banner slider with slides built from a list of ModelAdvertise, loading each image
 * with Picasso.
 */
package com.dorranor.adapter;

import android.content.Context;

import com.dorranor.modelClass.ModelAdvertise;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

public class ImageSliderAdapter extends SliderAdapter {

    private Context context;
    private ArrayList<ModelAdvertise> arrayList;

    public ImageSliderAdapter(Context context, ArrayList<ModelAdvertise> arrayList) {
        this.context=context;
        this.arrayList=arrayList;
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public void onBindImageSlide(int position, ImageSlideViewHolder imageSlideViewHolder) {

        // Removes every "/index.php" from the stored path before loading, so a value like
        // a/index.php/b.jpg becomes a/b.jpg.
        String image=arrayList.get(position).getImagePath().replace("/index.php","");

        // Picasso scales the bitmap to exactly 750 by 550 pixels, without keeping the aspect
        // ratio, before placing it in the slide's ImageView.
        Picasso.get().load(image)
                .resize(750, 550)
                .into(imageSlideViewHolder.imageView);
    }
}
