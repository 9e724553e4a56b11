/*
 * Data-binding base for the movie detail layout. It exposes six views as fields: the poster,
 * title, description, and the buy, watch and trailer buttons. It also holds a single bindable
 * VodMedia variable whose setter is supplied by the implementation.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class FragmentVodDetailBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.Button buttonBuy;

    @NonNull
    public final android.widget.Button buttonWatch;

    @NonNull
    public final android.widget.Button buttonWatchTrailer;

    @NonNull
    public final android.widget.ImageView logo;

    @NonNull
    public final android.widget.TextView mediaDescription;

    @NonNull
    public final android.widget.TextView mediaTitle;

    /**
     * This is the only bindable variable; the implementation's setVariable routes variable id 6
     * here.
     */
    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.VodMedia mVodMedia;

    /**
     * The views come in alphabetical field order: the buy, watch and trailer buttons, then logo,
     * description and title. The implementation's casts from its bindings array must follow this
     * order.
     */
    protected FragmentVodDetailBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.Button buttonBuy, android.widget.Button buttonWatch, android.widget.Button buttonWatchTrailer, android.widget.ImageView logo, android.widget.TextView mediaDescription, android.widget.TextView mediaTitle) {
        super(bindingComponent, root, localFieldCount);
        this.buttonBuy = buttonBuy;
        this.buttonWatch = buttonWatch;
        this.buttonWatchTrailer = buttonWatchTrailer;
        this.logo = logo;
        this.mediaDescription = mediaDescription;
        this.mediaTitle = mediaTitle;
    }

    public abstract void setVodMedia(@Nullable fi.lanrovia.hbx.api.hal.datastructures.VodMedia vodMedia);
}
