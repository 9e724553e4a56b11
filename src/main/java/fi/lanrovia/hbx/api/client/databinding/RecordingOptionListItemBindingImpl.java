package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Binds one recording target option. The target's checkbox shows the option's target as its text.
 */
public class RecordingOptionListItemBindingImpl extends RecordingOptionListItemBinding  {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludedLayouts = null;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(fi.lanrovia.hbx.api.client.R.id.cb_recording_series, 2);
    }
    // Dirty bits: 0x1 recordingTargetOption, 0x2 showOnlyRadioOptions, 0x4 full rebind
    public long mDirtyFlags = -1L;

    public RecordingOptionListItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Three slots: the root at index 0, the target's checkbox at 1, the series checkbox at 2.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludedLayouts, sViewsWithIds));
    }
    private RecordingOptionListItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (fi.lanrovia.view.ServerCheckBox) bindings[1]
            , (fi.lanrovia.view.ServerCheckBox) bindings[2]
            );
        this.cbRecordingLocation.setTag(null);
        ((android.view.View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the initial all-ones value with the full-rebind bit alone.
                mDirtyFlags = 0x4L;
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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (3 == variableId) {
            setRecordingTargetOption((fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption) variable);
        }
        else if (4 == variableId) {
            setShowOnlyRadioOptions((java.lang.Boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setRecordingTargetOption(@Nullable fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption RecordingTargetOption) {
        this.mRecordingTargetOption = RecordingTargetOption;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public void setShowOnlyRadioOptions(@Nullable java.lang.Boolean ShowOnlyRadioOptions) {
        // No expression reads it, so no rebind is requested.
        this.mShowOnlyRadioOptions = ShowOnlyRadioOptions;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption recordingTargetOption = mRecordingTargetOption;
        java.lang.String recordingTargetTarget = null;

        // 0x5 covers option or full rebind. A null option leaves the target null, so the checkbox
        // text is cleared.
        if ((dirtyFlags & 0x5L) != 0) {

                if (recordingTargetOption != null) {
                    // read recordingTargetOption.target
                    recordingTargetTarget = recordingTargetOption.getTarget();
                }
        }
        // Uses the same mask as the read above, so the text is written in exactly the passes that
        // read the target.
        if ((dirtyFlags & 0x5L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cbRecordingLocation, recordingTargetTarget);
        }
    }
}
