/*
 * Declares a recording list row binding that keeps the play image, logo, airing and title views
 * and declares index, context and program as bindable variables. Both subclasses here,
 * RecordingMediaSimpleListItemBindingImpl and its large variant, bind only the program title and
 * its start time, formatted with a time formatter taken from the context. Their setIndex stores
 * the value without a rebind.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class RecordingMediaSimpleListItemBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.ImageView imageButtonPlay;

    @NonNull
    public final android.widget.ImageView logo;

    @NonNull
    public final android.widget.TextView programPosterAiring;

    @NonNull
    public final android.widget.TextView programPosterTitle;

    @Bindable
    protected java.lang.Integer mIndex;

    @Bindable
    protected android.content.Context mContext;

    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia mProgram;

    /**
     * Subclasses pass binding slots 4, 3, 1 and 2 in this order, so the play image comes first
     * even though the logo holds the lower slot.
     */
    protected RecordingMediaSimpleListItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.ImageView imageButtonPlay, android.widget.ImageView logo, android.widget.TextView programPosterAiring, android.widget.TextView programPosterTitle) {
        super(bindingComponent, root, localFieldCount);
        this.imageButtonPlay = imageButtonPlay;
        this.logo = logo;
        this.programPosterAiring = programPosterAiring;
        this.programPosterTitle = programPosterTitle;
    }

    public abstract void setIndex(@Nullable java.lang.Integer index);

    public abstract void setContext(@Nullable android.content.Context context);

    public abstract void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia program);
}
