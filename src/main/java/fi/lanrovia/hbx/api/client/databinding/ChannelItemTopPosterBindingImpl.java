/*
 * Binds a channel item's current and next program to four text views. Setting the printer or
 * either program stores the value, sets a bit in mDirtyFlags and requests a rebind.
 * executeBindings later takes and clears those bits under the object lock, works out which views
 * depend on them and writes only those views. The current program's name (or a no-program string)
 * and its start time go to channelProgram and programStart. The next program's name and start time
 * go to channelProgramNext and programStartNext, with an empty-text string in both when it is
 * null; context, index and channel are only stored.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.TextViewBindingAdapter;

import fi.lanrovia.alcom.R;

import org.joda.time.DateTime;

public class ChannelItemTopPosterBindingImpl extends ChannelItemTopPosterBinding {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // These two views are never written here; mapping their ids puts them at slots 5 and 6 of
        // the array handed to the private constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.logo, 5);
        sViewsWithIds.put(R.id.program_progress_bar, 6);
    }
    // bindings waiting to be executed, one bit per variable
    public long mDirtyFlags = -1L;

    public ChannelItemTopPosterBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Collects seven views from root, and the slot order must match the casts in the private
        // constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ChannelItemTopPosterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observed local fields, which fits onFieldChange never reporting a
        // change.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.ProgressBar) bindings[6]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // Clears the tags that identified these five views as slots in the bindings array.
        this.channelProgram.setTag(null);
        this.channelProgramNext.setTag(null);
        this.mediaItem.setTag(null);
        this.programStart.setTag(null);
        this.programStartNext.setTag(null);
        setRootTag(root);
        // Marks everything dirty, so the first executeBindings fills all four text views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Every mask in executeBindings (0x42, 0x43, 0x48, 0x49) contains 0x40, so a full
                // invalidation rewrites all four views.
                mDirtyFlags = 0x40L;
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
        // Returns false for an id not listed here, and a value of the wrong type for a listed id
        // fails with ClassCastException.
        boolean variableSet = true;
        if (11 == variableId) {
            setDatetimePrinter((org.joda.time.format.DateTimeFormatter) variable);
        }
        else if (5 == variableId) {
            setNextProgram((fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia) variable);
        }
        else if (7 == variableId) {
            setContext((android.content.Context) variable);
        }
        else if (2 == variableId) {
            setCurrentProgram((fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia) variable);
        }
        else if (10 == variableId) {
            setIndex((java.lang.Integer) variable);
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
    public void setDatetimePrinter(@Nullable org.joda.time.format.DateTimeFormatter DatetimePrinter) {
        this.mDatetimePrinter = DatetimePrinter;
        synchronized(this) {
            // Bit 0x1 is in masks 0x43 and 0x49, so a new printer reformats both start times but
            // leaves the program names alone.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(11);
        super.requestRebind();
    }
    @Override
    public void setNextProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia NextProgram) {
        this.mNextProgram = NextProgram;
        synchronized(this) {
            // Bit 0x2 is in masks 0x42 and 0x43, so both next-program views refresh.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        // Stored without a dirty bit or a rebind request, and executeBindings never reads it.
        this.mContext = Context;
    }
    @Override
    public void setCurrentProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia CurrentProgram) {
        this.mCurrentProgram = CurrentProgram;
        synchronized(this) {
            // Bit 0x8 is in masks 0x48 and 0x49, so both current-program views refresh.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setIndex(@Nullable java.lang.Integer Index) {
        // Like context and channel, this is only stored, and no view reads it.
        this.mIndex = Index;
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
        // Bits are 0x1 printer, 0x2 next program, 0x8 current program and 0x40 everything. This
        // pass adds 0x80/0x100 (current null/non-null, for the name), 0x200/0x400 (next, for the
        // name), 0x800/0x1000 (current, for the start) and 0x2000/0x4000 (next, for the start).
        long dirtyFlags = 0;
        synchronized(this) {
            // Reads and resets the pending bits in one locked step, so a setter running during the
            // rest of this pass sets fresh bits and triggers another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        org.joda.time.format.DateTimeFormatter datetimePrinter = mDatetimePrinter;
        fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia nextProgram = mNextProgram;
        fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia currentProgram = mCurrentProgram;
        boolean currentProgramNotNull = false;
        boolean nextProgramNotNull = false;
        java.lang.String currentProgramStart = null;
        java.lang.String nextProgramName = null;
        java.lang.String currentProgramName = null;
        java.lang.String nextProgramStart = null;
        java.lang.String channelProgramText = null;

        // Suppose setNextProgram(p) is called with p non-null, which leaves 0x2. Since 0x2 & 0x43
        // is nonzero, this block adds 0x400 and 0x4000, p's name and its formatted start are read,
        // and only channelProgramNext and programStartNext are written, because 0x48 and 0x49 are
        // clear.
        if ((dirtyFlags & 0x43L) != 0) {
            // read nextProgram != null
            nextProgramNotNull = (nextProgram) != (null);
            // Each null check picks one of two bits per view, so later steps read a property only
            // when its object exists.
            if((dirtyFlags & 0x42L) != 0) {
                if(nextProgramNotNull) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }
            if((dirtyFlags & 0x43L) != 0) {
                if(nextProgramNotNull) {
                        dirtyFlags |= 0x4000L;
                }
                else {
                        dirtyFlags |= 0x2000L;
                }
            }
        }
        if ((dirtyFlags & 0x49L) != 0) {
            // read currentProgram != null
            currentProgramNotNull = (currentProgram) != (null);
            if((dirtyFlags & 0x48L) != 0) {
                if(currentProgramNotNull) {
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x80L;
                }
            }
            if((dirtyFlags & 0x49L) != 0) {
                if(currentProgramNotNull) {
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x800L;
                }
            }
        }
        // Without a printer the start text stays null even though a program exists.
        if ((dirtyFlags & 0x1000L) != 0) {
            // read currentProgram.StartTime formatted by datetimePrinter
            DateTime startTime = currentProgram != null ? currentProgram.getMStartTime() : null;
            if (datetimePrinter != null) {
                currentProgramStart = datetimePrinter.print(startTime);
            }
        }
        if ((dirtyFlags & 0x400L) != 0 && nextProgram != null) {
            // read nextProgram.Name
            nextProgramName = nextProgram.getName();
        }
        if ((dirtyFlags & 0x100L) != 0 && currentProgram != null) {
            // read currentProgram.Name
            currentProgramName = currentProgram.getName();
        }
        if ((dirtyFlags & 0x4000L) != 0) {
            // read nextProgram.StartTime formatted by datetimePrinter
            DateTime nextStartTime = nextProgram != null ? nextProgram.getMStartTime() : null;
            if (datetimePrinter != null) {
                nextProgramStart = datetimePrinter.print(nextStartTime);
            }
        }
        if ((dirtyFlags & 0x48L) != 0) {
            // read currentProgram != null ? currentProgram.Name : @string/tv_no_program
            channelProgramText = currentProgramNotNull ? currentProgramName : channelProgram.getResources().getString(fi.lanrovia.hbx.api.client.R.string.tv_no_program);
        }
        if ((dirtyFlags & 0x42L) != 0) {
            // A missing next program shows the empty_text string instead of keeping the old text.
            if (!nextProgramNotNull) {
                nextProgramName = channelProgramNext.getResources().getString(fi.lanrovia.hbx.api.client.R.string.empty_text);
            }
        }
        else {
            nextProgramName = null;
        }
        if ((dirtyFlags & 0x49L) != 0) {
            if (!currentProgramNotNull) {
                currentProgramStart = programStart.getResources().getString(fi.lanrovia.hbx.api.client.R.string.empty_text);
            }
        }
        else {
            currentProgramStart = null;
        }
        if ((dirtyFlags & 0x43L) != 0) {
            if (!nextProgramNotNull) {
                nextProgramStart = programStartNext.getResources().getString(fi.lanrovia.hbx.api.client.R.string.empty_text);
            }
        }
        else {
            nextProgramStart = null;
        }
        // Each view is written only when a bit in its mask was set, so unrelated changes leave it
        // untouched.
        if ((dirtyFlags & 0x48L) != 0) {
            TextViewBindingAdapter.setText(this.channelProgram, channelProgramText);
        }
        if ((dirtyFlags & 0x42L) != 0) {
            TextViewBindingAdapter.setText(this.channelProgramNext, nextProgramName);
        }
        if ((dirtyFlags & 0x49L) != 0) {
            TextViewBindingAdapter.setText(this.programStart, currentProgramStart);
        }
        if ((dirtyFlags & 0x43L) != 0) {
            TextViewBindingAdapter.setText(this.programStartNext, nextProgramStart);
        }
    }
}
