/*
 * Adds a per-tab logo to the tab strip by overriding its bindTab hook. After the base class sets
 * the title, the tab's logo view is looked up by id, and the image fetcher loads into it the URL
 * that the adapter gives for that page. A logo only appears when all three of these hold: a
 * non-zero view id and a fetcher are set, the tab layout contains that view, and the pager's
 * adapter implements TabImageProvider. In every other case the tab shows only its title.
 */
package fi.lanrovia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.displaybitmaps.util.ImageFetcher;

/**
 * A SlidingTabLayout whose tabs also show a channel logo: the ImageView given by
 * setCustomImageView gets the image the pager's adapter names for the page.
 */
public class ChannelSlidingTabLayout extends SlidingTabLayout {

    /**
     * Implemented by pager adapters whose pages have a logo.
     */
    public interface TabImageProvider {
        /**
         * May return null for a page that has no logo, and bindTab then clears the image.
         */
        String getPageImageUrl(int position);
    }

    private int imageViewId;
    private ImageFetcher imageFetcher;

    public ChannelSlidingTabLayout(Context context) {
        super(context);
    }

    public ChannelSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChannelSlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Used only when tabs are next built, so call this before setViewPager. An id of 0 or a null
     * fetcher turns logos off.
     */
    public void setCustomImageView(int imageViewId, ImageFetcher imageFetcher) {
        this.imageViewId = imageViewId;
        this.imageFetcher = imageFetcher;
    }

    @Override
    protected void bindTab(View tabView, TextView titleView, PagerAdapter adapter, int position) {
        super.bindTab(tabView, titleView, adapter, position);
        if (imageViewId == 0 || imageFetcher == null || !(adapter instanceof TabImageProvider)) {
            return;
        }
        ImageView imageView = tabView.findViewById(imageViewId);
        if (imageView == null) {
            return;
        }
        String url = ((TabImageProvider) adapter).getPageImageUrl(position);
        if (url != null) {
            imageFetcher.loadImage(url, imageView, false);
        } else {
            // A page without a URL gets a transparent image, so the tab shows no logo instead of
            // whatever image the layout declared.
            imageView.setImageResource(android.R.color.transparent);
        }
    }
}
