/*
 * Describes one menu card and moves between components as a Parcelable. The Builder gathers the
 * fields and build() hands them to the private constructor. writeToParcel and CREATOR must keep
 * the same field order: type position, title, subtitle, image id, then the filter context as a
 * Serializable. The type travels as its position in Type, so the order of the constants is what is
 * written and read back.
 */
package fi.lanrovia.hbx.api.client.tv.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.DrawableRes;

/**
 * A menu card: opens the screen its type names (LinkClickListener dispatches on the type's position).
 */
public class TVLink implements Parcelable {
    public enum Type {
        CHANNEL_CATEGORIES, CHANNEL_GRID, VOD_GRID, RECORDING_GRID, EPG_PROGRAMS, EPG_CURRENT_NEXT, PROGRAMS,
        SYSTEM_INFO, LOGOUT, PROVIDER_GRID, SELECT_AUDIO, SELECT_SUBTITLES
    }

    private final Type type;
    private final String title;
    private final String subtitle;
    private final int imageId;
    private final FilterContext filterContext;

    private TVLink(Type type, String title, String subtitle, int imageId, FilterContext filterContext) {
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.imageId = imageId;
        this.filterContext = filterContext;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getImageId() {
        return imageId;
    }

    public FilterContext getFilterContext() {
        return filterContext;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // type must be set before the link is parcelled, since its ordinal is read here and
        // build() does not check it.
        dest.writeInt(type.ordinal());
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(imageId);
        // The filter context may be null, as MainFragment passes for the system info and sign-out
        // links; the cast on read then yields null.
        dest.writeSerializable(filterContext);
    }

    public static final Creator<TVLink> CREATOR = new Creator<TVLink>() {
        @Override
        public TVLink createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads run in the same order as
            // the writes in writeToParcel.
            return new TVLink(Type.values()[in.readInt()], in.readString(), in.readString(), in.readInt(),
                    (FilterContext) in.readSerializable());
        }

        @Override
        public TVLink[] newArray(int size) {
            return new TVLink[size];
        }
    };

    public static class Builder {
        private Type type;
        private String title;
        private String subtitle;
        /**
         * Stays -1 when image() is never called.
         */
        private int imageId = -1;
        private FilterContext filterContext;

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder image(@DrawableRes int imageId) {
            this.imageId = imageId;
            return this;
        }

        public Builder filterContext(FilterContext filterContext) {
            this.filterContext = filterContext;
            return this;
        }

        public TVLink build() {
            return new TVLink(type, title, subtitle, imageId, filterContext);
        }
    }
}
