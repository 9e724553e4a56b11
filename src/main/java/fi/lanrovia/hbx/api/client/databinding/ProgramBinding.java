/*
 * Declares a program row binding that keeps six layout views as public final fields and three
 * bindable variables, index, program and context. Subclasses store and bind these variables
 * through the abstract setters. The protected constructor passes the root and the observed-field
 * count to ViewDataBinding, then stores each view exactly as given.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ProgramBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.ImageView favoriteIndicator;

    @NonNull
    public final android.widget.TextView include;

    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout linearLayout;

    @NonNull
    public final android.widget.TextView mediaTitle;

    @NonNull
    public final android.widget.ImageView recordingIndicator;

    @NonNull
    public final android.widget.ImageView recordingIndicatorPlayable;

    /**
     * These protected fields can be reached from this package and from subclasses; other code
     * changes them only through the setters below.
     */
    @Bindable
    protected java.lang.Integer mIndex;

    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia mProgram;

    @Bindable
    protected android.content.Context mContext;

    /**
     * Arguments are stored without checks. recordingIndicator and recordingIndicatorPlayable share
     * the ImageView type, so a subclass that swaps them still compiles and binds the wrong view.
     */
    protected ProgramBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.ImageView favoriteIndicator, android.widget.TextView include, androidx.constraintlayout.widget.ConstraintLayout linearLayout, android.widget.TextView mediaTitle, android.widget.ImageView recordingIndicator, android.widget.ImageView recordingIndicatorPlayable) {
        super(bindingComponent, root, localFieldCount);
        this.favoriteIndicator = favoriteIndicator;
        this.include = include;
        this.linearLayout = linearLayout;
        this.mediaTitle = mediaTitle;
        this.recordingIndicator = recordingIndicator;
        this.recordingIndicatorPlayable = recordingIndicatorPlayable;
    }

    public abstract void setIndex(@Nullable java.lang.Integer index);

    public abstract void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia program);

    public abstract void setContext(@Nullable android.content.Context context);
}
