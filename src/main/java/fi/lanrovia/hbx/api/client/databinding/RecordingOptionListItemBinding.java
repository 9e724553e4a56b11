/*
 * Declares a binding for one recording target option row with two ServerCheckBox views and two
 * bindable variables. In RecordingOptionListItemBindingImpl only recordingTargetOption triggers a
 * rebind, which writes the option's target as the text of cbRecordingLocation.
 * showOnlyRadioOptions is stored there but read by no expression.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class RecordingOptionListItemBinding extends ViewDataBinding {
    @NonNull
    public final fi.lanrovia.view.ServerCheckBox cbRecordingLocation;
    @NonNull
    public final fi.lanrovia.view.ServerCheckBox cbRecordingSeries;

    @Bindable
    protected fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption mRecordingTargetOption;

    @Bindable
    protected java.lang.Boolean mShowOnlyRadioOptions;

    /**
     * Both checkboxes share a type, so swapping the two arguments compiles. The Impl passes
     * binding slot 1 and then slot 2.
     */
    protected RecordingOptionListItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, fi.lanrovia.view.ServerCheckBox cbRecordingLocation, fi.lanrovia.view.ServerCheckBox cbRecordingSeries) {
        super(bindingComponent, root, localFieldCount);
        this.cbRecordingLocation = cbRecordingLocation;
        this.cbRecordingSeries = cbRecordingSeries;
    }

    public abstract void setRecordingTargetOption(@Nullable fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption recordingTargetOption);

    public abstract void setShowOnlyRadioOptions(@Nullable java.lang.Boolean showOnlyRadioOptions);
}
