// Stand-in for the banner slider library (ss.com.bannerslider), written for this project.
// Shows one ImageView per adapter item, only the selected one visible, and moves on every interval ms.
package ss.com.bannerslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ss.com.bannerslider.adapters.SliderAdapter;
import ss.com.bannerslider.viewholder.ImageSlideViewHolder;

/**
 * The library's slider can be swiped by hand; this one changes slide only through setSelectedSlide
 * or the interval timer.
 */
public class Slider extends FrameLayout {
    private int selected;
    private int interval;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (getChildCount() > 0) {
                setSelectedSlide((selected + 1) % getChildCount());
            }
            postDelayed(this, interval);
        }
    };

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(SliderAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            adapter.onBindImageSlide(i, new ImageSlideViewHolder(imageView));
        }
        setSelectedSlide(0);
    }

    public void setSelectedSlide(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == position ? View.VISIBLE : View.GONE);
        }
    }

    public void setInterval(int interval) {
        this.interval = interval;
        removeCallbacks(next);
        if (interval > 0) {
            postDelayed(next, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    // No indicators are drawn, so their settings change nothing.
    public void setIndicatorStyle(int indicatorStyle) {
    }

    public void setIndicatorSize(int indicatorSize) {
    }

    public void setAnimateIndicators(boolean animateIndicators) {
    }
}
