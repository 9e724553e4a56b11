/*
 * Abstract data binding for a recording programme row. It keeps the row's five views (logo, item
 * container, aired, description and title) as final fields and declares setters for an index, a
 * RecordingProgramMedia and a Context, which a concrete subclass implements. The constructor
 * passes the binding component, root view and local field count up to ViewDataBinding, then stores
 * the views it is given.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class RecordingProgramItemBinding extends ViewDataBinding {
    /**
     * Each view is set once by the constructor and never reassigned. They are marked non-null, so
     * whoever builds the binding must supply a view for every one of them.
     */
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
    protected java.lang.Integer mIndex;

    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia mProgram;

    @Bindable
    protected android.content.Context mContext;

    protected RecordingProgramItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.ImageView logo, android.widget.RelativeLayout mediaItem, android.widget.TextView programPosterAired, android.widget.TextView programPosterDescription, android.widget.TextView programPosterTitle) {
        super(bindingComponent, root, localFieldCount);
        this.logo = logo;
        this.mediaItem = mediaItem;
        this.programPosterAired = programPosterAired;
        this.programPosterDescription = programPosterDescription;
        this.programPosterTitle = programPosterTitle;
    }

    public abstract void setIndex(@Nullable java.lang.Integer index);

    public abstract void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia program);

    public abstract void setContext(@Nullable android.content.Context context);
}
