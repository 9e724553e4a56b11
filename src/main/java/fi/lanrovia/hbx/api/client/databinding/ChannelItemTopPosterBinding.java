/*
 * Data-binding base for the channel_item_top_poster layout. The layout's views with ids are
 * exposed as typed final fields. Six bindable variables are held: the channel, the current and
 * next program, the list index, a date formatter and a context. Each variable has a getter here,
 * while its setter is left abstract for the implementing binding. bind attaches this type to a
 * view already inflated from that layout.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import fi.lanrovia.hbx.api.client.R;
/**
 * The views are typed by widget class, so callers use them without casts or findViewById lookups.
 */
public abstract class ChannelItemTopPosterBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView channelProgram;

    @NonNull
    public final android.widget.TextView channelProgramNext;

    @NonNull
    public final android.widget.ImageView logo;

    @NonNull
    public final android.widget.RelativeLayout mediaItem;

    @NonNull
    public final android.widget.ProgressBar programProgressBar;

    @NonNull
    public final android.widget.TextView programStart;

    @NonNull
    public final android.widget.TextView programStartNext;

    /**
     * The bindable fields are protected so the implementing subclass can read them when it binds.
     * Callers read them through the nullable getters below.
     */
    @Bindable
    protected org.joda.time.format.DateTimeFormatter mDatetimePrinter;

    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia mNextProgram;

    @Bindable
    protected android.content.Context mContext;

    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia mCurrentProgram;

    /**
     * The index is a boxed Integer, so it stays null until a value is set.
     */
    @Bindable
    protected java.lang.Integer mIndex;

    @Bindable
    protected fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia mChannel;

    /**
     * localFieldCount tells ViewDataBinding how many observable fields the subclass tracks. The
     * views arrive already resolved by the subclass, in parameter order.
     */
    protected ChannelItemTopPosterBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.TextView channelProgram, android.widget.TextView channelProgramNext, android.widget.ImageView logo, android.widget.RelativeLayout mediaItem, android.widget.ProgressBar programProgressBar, android.widget.TextView programStart, android.widget.TextView programStartNext) {
        super(bindingComponent, root, localFieldCount);
        this.channelProgram = channelProgram;
        this.channelProgramNext = channelProgramNext;
        this.logo = logo;
        this.mediaItem = mediaItem;
        this.programProgressBar = programProgressBar;
        this.programStart = programStart;
        this.programStartNext = programStartNext;
    }

    /**
     * Each getter returns whatever the last setter stored, or null before any set.
     */
    @Nullable
    public org.joda.time.format.DateTimeFormatter getDatetimePrinter() { return mDatetimePrinter; }

    @Nullable
    public fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia getNextProgram() { return mNextProgram; }

    @Nullable
    public android.content.Context getContext() { return mContext; }

    @Nullable
    public fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia getCurrentProgram() { return mCurrentProgram; }

    @Nullable
    public java.lang.Integer getIndex() { return mIndex; }

    @Nullable
    public fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia getChannel() { return mChannel; }

    /**
     * The setters are abstract: the implementing binding decides whether and how a new value
     * reaches the views.
     */
    public abstract void setDatetimePrinter(@Nullable org.joda.time.format.DateTimeFormatter datetimePrinter);

    public abstract void setNextProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia nextProgram);

    public abstract void setContext(@Nullable android.content.Context context);

    public abstract void setCurrentProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia currentProgram);

    public abstract void setIndex(@Nullable java.lang.Integer index);

    public abstract void setChannel(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia channel);

    public static ChannelItemTopPosterBinding bind(@NonNull View view) {
        // A null DataBindingComponent is passed, so the default component applies. The view must
        // be the root of a channel_item_top_poster layout for the cast to hold.
        return (ChannelItemTopPosterBinding) ViewDataBinding.bind(null, view, R.layout.channel_item_top_poster);
    }
}
