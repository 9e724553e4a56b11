/*
 * Shows a server-paged list as one flat leanback adapter while keeping only a few pages in an LRU
 * cache. get maps a position to a 1-based page. On a cache hit it returns the element; on a miss
 * it asks the Delegate to fetch that page and returns a placeholder Dummy. The fetched page must
 * then be handed to pageLoaded, which updates the total count, caches the page and fires a full
 * change so placeholders rebind. clear and invalidate both drop the cache, and clear also resets
 * the size to zero.
 */
package fi.lanrovia.hbx.api.client.tv.adapter;

import android.util.Log;
import android.util.LruCache;

import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import fi.lanrovia.hbx.api.client.tv.model.Dummy;
import fi.lanrovia.hbx.api.client.tv.model.Page;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class PageAdapter extends ObjectAdapter {

    public final int pageSize;
    public final int cacheSize;
    public final Delegate delegate;
    /**
     * Keyed by page number. Under LruCache's default sizing each page counts as one entry, so at
     * most cacheSize pages are kept.
     */
    public final LruCache cache;
    public final String loadingText;
    public final int maxItems;

    /**
     * Holds the total reported by the last loaded page and stays 0 until the first pageLoaded, so
     * a new adapter reports an empty list.
     */
    public int totalItems = 0;

    private PageAdapter(Presenter presenter, int pageSize, int cacheSize, Delegate delegate,
                        String loadingText,
                        int maxItems) {
        super(presenter);
        this.pageSize = pageSize;
        this.cacheSize = cacheSize;
        this.delegate = delegate;
        this.cache = new LruCache(this.cacheSize);
        this.loadingText = loadingText;
        this.maxItems = maxItems;
    }

    private PageAdapter(PresenterSelector presenterSelector, int pageSize, int cacheSize,
                        Delegate delegate,
                        String loadingText,
                        int maxItems) {
        super(presenterSelector);
        this.pageSize = pageSize;
        this.cacheSize = cacheSize;
        this.delegate = delegate;
        this.cache = new LruCache(this.cacheSize);
        this.loadingText = loadingText;
        this.maxItems = maxItems;
    }

    public static Builder builder() {
        return new Builder();
    }

    public interface Delegate {
        void loadPage(int pageIndex);
    }

    public static class Builder {
        public Presenter presenter;
        public PresenterSelector selector;
        public int cacheSize = 3;
        public int pageSize = 50;
        public Delegate delegate;
        public String loadingText = "";
        /**
         * A negative value means size() is uncapped; zero or more caps it.
         */
        public int maxItems = -1;

        private Builder() {
        }

        public Builder cacheSize(int val) {
            checkArgument(val > 0);
            cacheSize = val;
            return this;
        }

        public Builder pageSize(int val) {
            checkArgument(val > 0);
            pageSize = val;
            return this;
        }

        public Builder presenter(Presenter val) {
            presenter = checkNotNull(val);
            return this;
        }

        public Builder selector(PresenterSelector val) {
            selector = checkNotNull(val);
            return this;
        }

        public Builder delegate(Delegate val) {
            delegate = checkNotNull(val);
            return this;
        }

        public Builder loadingText(String val) {
            loadingText = checkNotNull(val);
            return this;
        }

        public Builder maxItems(int val) {
            maxItems = val;
            return this;
        }

        public PageAdapter build() {
            // Needs a presenter or a selector, plus a delegate; otherwise it throws
            // IllegalStateException.
            checkState((presenter != null || selector != null) && delegate != null);

            // When both a presenter and a selector are set, the selector wins.
            if (selector != null) {
                return new PageAdapter(selector, pageSize, cacheSize, delegate, loadingText,
                        maxItems);
            }

            return new PageAdapter(presenter, pageSize, cacheSize, delegate, loadingText, maxItems);
        }
    }

    public void clear() {
        // Zeroing the count also makes size() 0 until the next pageLoaded.
        totalItems = 0;
        invalidate();
    }

    public void invalidate() {
        cache.evictAll();
        notifyChanged();
    }

    public void loadPage(int pageNumber) {
        checkArgument(pageNumber > 0);

        // A hit is put back only to mark it most recently used. On a miss, the delegate is
        // expected to deliver the page through pageLoaded later.
        Page cachedPage = (Page)cache.get(pageNumber);

        if (cachedPage != null) {
            cache.put(cachedPage.getNumber(), cachedPage);
        } else {
            delegate.loadPage(pageNumber);
        }
    }

    public void pageLoaded(Page page) {
        checkNotNull(page);
        totalItems = page.getTotalElements();

        // Any page whose element count differs from pageSize, including a shorter final page, logs
        // this warning but is still cached.
        if (page.getElements().size() != pageSize) {
            Log.w("PageAdapter", "Server returned a page with less elements than expected.");
        }

        cache.put(page.getNumber(), page);
        // A whole-list change rather than a range change, so every position showing a placeholder
        // rebinds.
        notifyChanged();
    }

    @Override
    public Object get(int position) {
        checkArgument(position >= 0 && position < size());
        // Pages are 1-based. With pageSize 50, position 120 maps to page 3 and index 20 on that
        // page.
        int pageNumber = position / pageSize + 1;

        Page page = (Page)cache.get(pageNumber);

        if (page == null) {
            // Each get on an uncached page calls loadPage again, so repeated gets before the page
            // arrives each reach the delegate.
            loadPage(pageNumber);
            return new Dummy(loadingText);
        } else {
            int elements = page.getElements().size();
            int positionOnPage = position % pageSize;

            // If the cached page holds fewer elements than this index, a Dummy is returned instead
            // of an out-of-range access.
            if (positionOnPage >= elements) {
                return new Dummy("Page size mismatch");
            }

            return page.getElements().get(positionOnPage);
        }
    }

    @Override
    public int size() {
        // With maxItems 10 and 37 total items, size is 10; with maxItems -1 it is 37.
        return (maxItems >= 0) ? Math.min(totalItems, maxItems) : totalItems;
    }

}
