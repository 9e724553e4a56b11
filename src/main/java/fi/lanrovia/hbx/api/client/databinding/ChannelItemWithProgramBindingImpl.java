/*
 * Holds the views of a channel item with a watch button, logo, channel name, progress bar and
 * program list. The constructor picks six views out of root and sets the root tag, and the five
 * setters only store their values in fields. No setter touches mDirtyFlags or requests a rebind,
 * and executeBindings just clears the flags without writing to any view, so binding leaves every
 * view as inflated.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.lanrovia.alcom.R;

public class ChannelItemWithProgramBindingImpl extends ChannelItemWithProgramBinding {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The five child views are mapped by id to slots 1 to 5, and slot 0 is the root
        // LinearLayout.
        sViewsWithIds.put(R.id.button_watch, 1);
        sViewsWithIds.put(R.id.logo, 2);
        sViewsWithIds.put(R.id.channel_name, 3);
        sViewsWithIds.put(R.id.program_progress_bar, 4);
        sViewsWithIds.put(R.id.program_list, 5);
    }
    // bindings waiting to be executed, one bit per variable
    public long mDirtyFlags = -1L;
    // views
    @NonNull
    public final android.widget.LinearLayout mboundView0;

    public ChannelItemWithProgramBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are six slots: the root plus the five ids above, matching the casts below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ChannelItemWithProgramBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[5]
            , (android.widget.ProgressBar) bindings[4]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tag that identified the root as slot 0.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // After construction, 0x20 is the only bit this class sets, so hasPendingBindings
                // is true only between an invalidation and the next executeBindings.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    // variable ids come from the generated BR class
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Unknown ids return false, and a wrong type for a listed id throws ClassCastException.
        boolean variableSet = true;
        if (2 == variableId) {
            setCurrentProgram((fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia) variable);
        }
        else if (10 == variableId) {
            setIndex((java.lang.Integer) variable);
        }
        else if (11 == variableId) {
            setDatetimePrinter((org.joda.time.format.DateTimeFormatter) variable);
        }
        else if (7 == variableId) {
            setContext((android.content.Context) variable);
        }
        else if (8 == variableId) {
            setChannel((fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCurrentProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia CurrentProgram) {
        // Each setter only stores its value, with no dirty bit and no rebind, so changing a
        // variable refreshes no view.
        this.mCurrentProgram = CurrentProgram;
    }
    @Override
    public void setIndex(@Nullable java.lang.Integer Index) {
        this.mIndex = Index;
    }
    @Override
    public void setDatetimePrinter(@Nullable org.joda.time.format.DateTimeFormatter DatetimePrinter) {
        this.mDatetimePrinter = DatetimePrinter;
    }
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        this.mContext = Context;
    }
    @Override
    public void setChannel(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia Channel) {
        this.mChannel = Channel;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        // Only consumes the pending flags, and computes or writes no view values.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
