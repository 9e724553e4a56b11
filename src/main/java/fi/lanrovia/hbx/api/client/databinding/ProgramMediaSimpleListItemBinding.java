/*
 * Declares a simple program list row binding with four views: favoriteIndicator and
 * recordingIndicator plus the airing and title TextViews. Its three bindable variables, index,
 * context and program, are handled by subclasses through the abstract setters. The constructor
 * forwards the root and the observed-field count to ViewDataBinding and stores the views as
 * passed.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ProgramMediaSimpleListItemBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.ImageView favoriteIndicator;

    @NonNull
    public final android.widget.TextView programPosterAiring;

    @NonNull
    public final android.widget.TextView programPosterTitle;

    @NonNull
    public final android.widget.ImageView recordingIndicator;

    @Bindable
    protected java.lang.Integer mIndex;

    @Bindable
    protected android.content.Context mContext;

    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia mProgram;

    /**
     * The argument order alternates ImageView and TextView, and swapping the two ImageViews or the
     * two TextViews still compiles.
     */
    protected ProgramMediaSimpleListItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.ImageView favoriteIndicator, android.widget.TextView programPosterAiring, android.widget.TextView programPosterTitle, android.widget.ImageView recordingIndicator) {
        super(bindingComponent, root, localFieldCount);
        this.favoriteIndicator = favoriteIndicator;
        this.programPosterAiring = programPosterAiring;
        this.programPosterTitle = programPosterTitle;
        this.recordingIndicator = recordingIndicator;
    }

    public abstract void setIndex(@Nullable java.lang.Integer index);

    public abstract void setContext(@Nullable android.content.Context context);

    public abstract void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia program);
}
