/*
 * Carries the query settings of a row or grid and is filled through the nested Builder, which
 * writes straight into one instance instead of collecting values first. builder() starts from an
 * empty context, while buildUpon() copies every field into a new instance. That copy gets its own
 * channel list and its own provider and category arrays, so in-place changes to the copy do not
 * reach the source. The class is Serializable, so a context can travel in a Bundle or inside a
 * parcelled TVLink. The two dates are handed out as Guava Optionals, absent while unset.
 */
package fi.lanrovia.hbx.api.client.tv.model;

import com.google.common.base.Optional;

import org.joda.time.DateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a query row or grid shows: the media profile, title, search text, order, time interval and
 * the channel, provider and category filters.
 */
public class FilterContext implements Serializable {
    public enum Profile { PROGRAM, VOD, RECORDING, CHANNEL }

    // RecordingAdapterFragment dispatches on the position: ANY, CATCHUP, RETV.
    public enum ChannelType { ANY, CATCHUP, RETV }

    private Profile profile;
    private String title;
    private String query;
    private String order;
    private DateTime afterDate;
    private DateTime beforeDate;
    private boolean favoritesOnly;
    private boolean purchasedOnly;
    private ChannelType channelType;
    /**
     * The list and both arrays start empty, so the has and get methods work on a context whose
     * builder never set them. providers() and categories() must not be given null, because
     * hasProviders and getProviders read the array without a check.
     */
    private List<String> channels = new ArrayList<>();
    private String[] providers = new String[0];
    private String[] categories = new String[0];

    public static Builder builder() {
        return new Builder(new FilterContext());
    }

    public Builder buildUpon() {
        FilterContext copy = new FilterContext();
        copy.profile = profile;
        copy.title = title;
        copy.query = query;
        copy.order = order;
        copy.afterDate = afterDate;
        copy.beforeDate = beforeDate;
        copy.favoritesOnly = favoritesOnly;
        copy.purchasedOnly = purchasedOnly;
        copy.channelType = channelType;
        // New list and cloned arrays; the strings inside are shared, which is harmless as strings
        // are immutable.
        copy.channels = new ArrayList<>(channels);
        copy.providers = providers.clone();
        copy.categories = categories.clone();
        return new Builder(copy);
    }

    public Profile getProfile() {
        return profile;
    }

    public String getTitle() {
        return title;
    }

    public String getQuery() {
        return query;
    }

    public String getOrder() {
        return order;
    }

    public boolean hasOrder() {
        return order != null;
    }

    public Optional<DateTime> getAfterDate() {
        return Optional.fromNullable(afterDate);
    }

    public Optional<DateTime> getBeforeDate() {
        return Optional.fromNullable(beforeDate);
    }

    public boolean isFavoritesOnly() {
        return favoritesOnly;
    }

    public boolean isPurchasedOnly() {
        return purchasedOnly;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    /**
     * Returns the stored list itself, so adding to it changes this context.
     */
    public List<String> getChannels() {
        return channels;
    }

    public boolean hasProviders() {
        return providers.length > 0;
    }

    public List<String> getProviders() {
        // Arrays.asList gives a fixed-size view backed by the array: add throws, while set writes
        // into this context.
        return Arrays.asList(providers);
    }

    public boolean hasCategories() {
        return categories.length > 0;
    }

    public List<String> getCategories() {
        return Arrays.asList(categories);
    }

    public static class Builder {
        private final FilterContext context;

        Builder(FilterContext context) {
            this.context = context;
        }

        public Builder type(Profile profile) {
            context.profile = profile;
            return this;
        }

        public Builder title(String title) {
            context.title = title;
            return this;
        }

        public Builder query(String query) {
            context.query = query;
            return this;
        }

        public Builder providers(String[] providers) {
            context.providers = providers;
            return this;
        }

        public Builder categories(String[] categories) {
            context.categories = categories;
            return this;
        }

        public Builder channelType(ChannelType channelType) {
            context.channelType = channelType;
            return this;
        }

        /**
         * Returns the instance the builder has been writing, not a copy, so builder calls made
         * after build() still change the built context.
         */
        public FilterContext build() {
            return context;
        }
    }
}
