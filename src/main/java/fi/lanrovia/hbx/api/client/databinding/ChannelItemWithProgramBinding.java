/*
 * Data-binding base for a channel row with a name, a logo, a watch button, a progress bar and a
 * nested RecyclerView of programs. It holds five bindable variables: the channel, its current
 * program, the list index, a date formatter and a context. The setters are left to the
 * implementing binding. It offers no getters and no static bind helper, so callers keep their own
 * references to the values they set.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ChannelItemWithProgramBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.FrameLayout buttonWatch;

    @NonNull
    public final android.widget.TextView channelName;

    @NonNull
    public final android.widget.ImageView logo;

    @NonNull
    public final androidx.recyclerview.widget.RecyclerView programList;

    @NonNull
    public final android.widget.ProgressBar programProgressBar;

    /**
     * With no public getter, these fields can be read only by this class and its subclasses and
     * package.
     */
    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia mCurrentProgram;

    @Bindable
    protected java.lang.Integer mIndex;

    @Bindable
    protected org.joda.time.format.DateTimeFormatter mDatetimePrinter;

    @Bindable
    protected android.content.Context mContext;

    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia mChannel;

    /**
     * The views arrive resolved by the subclass in parameter order and are kept as final fields
     * for the life of the binding.
     */
    protected ChannelItemWithProgramBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.FrameLayout buttonWatch, android.widget.TextView channelName, android.widget.ImageView logo, androidx.recyclerview.widget.RecyclerView programList, android.widget.ProgressBar programProgressBar) {
        super(bindingComponent, root, localFieldCount);
        this.buttonWatch = buttonWatch;
        this.channelName = channelName;
        this.logo = logo;
        this.programList = programList;
        this.programProgressBar = programProgressBar;
    }

    public abstract void setCurrentProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia currentProgram);

    public abstract void setIndex(@Nullable java.lang.Integer index);

    public abstract void setDatetimePrinter(@Nullable org.joda.time.format.DateTimeFormatter datetimePrinter);

    public abstract void setContext(@Nullable android.content.Context context);

    public abstract void setChannel(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia channel);
}
