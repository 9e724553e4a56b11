/*
 * Maps the detail layout into a seven-slot array once, hands six views to the base class and keeps
 * the root LinearLayout. Dirty flags drive the binding cycle: the constructor marks a bit and
 * requests a rebind, hasPendingBindings reports any set bit, and executeBindings only clears the
 * bits.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import fi.lanrovia.alcom.R;

/**
 * Holds a movie's detail page: the poster, title, description and the watch, trailer and buy
 * buttons by id. No expression reads vodMedia; the detail fragment fills the views.
 */
public class FragmentVodDetailBindingImpl extends FragmentVodDetailBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Each view id maps to its slot in the bindings array. Slot 0 belongs to the root, which
        // needs no id.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.logo, 1);
        sViewsWithIds.put(R.id.media_title, 2);
        sViewsWithIds.put(R.id.media_description, 3);
        sViewsWithIds.put(R.id.button_watch, 4);
        sViewsWithIds.put(R.id.button_watch_trailer, 5);
        sViewsWithIds.put(R.id.button_buy, 6);
    }
    @NonNull
    public final android.widget.LinearLayout mboundView0;

    public FragmentVodDetailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 is the array size: the root plus the six views with ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentVodDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // localFieldCount is 0 because no observable field is watched, which matches onFieldChange
        // always returning false. The casts pick slots 6, 4, 5, 1, 3 and 2 to fit the base
        // constructor's parameter order.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[6]
            , (android.widget.Button) bindings[4]
            , (android.widget.Button) bindings[5]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The root's mapping tag is cleared, and then setRootTag stores this binding on the root
        // so a later lookup from that view finds it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the bit the flag mapping gives to null. Setting it makes a binding
                // pending even when no variable has been assigned.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including the initial all-ones value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 6 is accepted. Any other id returns false and leaves the binding unchanged, so
        // the caller can tell this layout lacks that variable.
        if (6 == variableId) {
            setVodMedia((fi.lanrovia.hbx.api.hal.datastructures.VodMedia) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setVodMedia(@Nullable fi.lanrovia.hbx.api.hal.datastructures.VodMedia VodMedia) {
        // The value is only stored: no dirty bit is set and no rebind is requested.
        this.mVodMedia = VodMedia;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        synchronized(this) {
            // All flags are cleared without touching any view. After this, hasPendingBindings
            // returns false until invalidateAll runs again.
            mDirtyFlags = 0;
        }
    }
    /**
     * Every bit starts set, and the constructor's invalidateAll then narrows the flags to 0x2.
     */
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vodMedia
        flag 1 (0x2L): null
    flag mapping end*/
}
