/*
 * Holds a recording bucket item binding with five views: a logo, the mediaItem RelativeLayout and
 * three poster TextViews, all public final fields. Its bindable bucketIndex, bucket and context
 * variables are left for subclasses to store and bind. The constructor passes the root and the
 * observed-field count to ViewDataBinding, then keeps each view as given.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class RecordingBucketItemBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.ImageView logo;

    @NonNull
    public final android.widget.RelativeLayout mediaItem;

    @NonNull
    public final android.widget.TextView programPosterAired;

    @NonNull
    public final android.widget.TextView programPosterDescription;

    @NonNull
    public final android.widget.TextView programPosterTitle;

    @Bindable
    protected java.lang.Integer mBucketIndex;

    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.MediaBucket mBucket;

    @Bindable
    protected android.content.Context mContext;

    /**
     * There is no logoContainer here, unlike the program bucket item, so subclasses pass five
     * views. The three TextViews share a type, so a swap among them compiles.
     */
    protected RecordingBucketItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.ImageView logo, android.widget.RelativeLayout mediaItem, android.widget.TextView programPosterAired, android.widget.TextView programPosterDescription, android.widget.TextView programPosterTitle) {
        super(bindingComponent, root, localFieldCount);
        this.logo = logo;
        this.mediaItem = mediaItem;
        this.programPosterAired = programPosterAired;
        this.programPosterDescription = programPosterDescription;
        this.programPosterTitle = programPosterTitle;
    }

    public abstract void setBucketIndex(@Nullable java.lang.Integer bucketIndex);

    public abstract void setBucket(@Nullable fi.lanrovia.hbx.api.hal.datastructures.MediaBucket bucket);

    public abstract void setContext(@Nullable android.content.Context context);
}
