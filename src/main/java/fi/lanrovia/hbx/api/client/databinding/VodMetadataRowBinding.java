/*
 * Abstract data binding for a VOD metadata row. It keeps the provider logo view and declares a
 * setter for the VodMedia the row shows, while the constructor passes the binding component, root
 * and local field count on to ViewDataBinding.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class VodMetadataRowBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.ImageView providerLogo;

    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.VodMedia mVodMedia;

    protected VodMetadataRowBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.ImageView providerLogo) {
        super(bindingComponent, root, localFieldCount);
        this.providerLogo = providerLogo;
    }

    public abstract void setVodMedia(@Nullable fi.lanrovia.hbx.api.hal.datastructures.VodMedia vodMedia);
}
