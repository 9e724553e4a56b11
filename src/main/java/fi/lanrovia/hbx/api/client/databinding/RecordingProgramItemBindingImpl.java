/*
 * Binds one recording program to a list row. The title and description go into two text views, and
 * the start time goes into a third as a short date followed by a time. Each setter stores its
 * value, marks a dirty bit and requests a rebind. executeBindings later snapshots and clears
 * mDirtyFlags, then rewrites only the views whose inputs changed. The start time text depends on
 * both program and context, while title and description depend on the program alone.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.lanrovia.alcom.R;

public class RecordingProgramItemBindingImpl extends RecordingProgramItemBinding  {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludedLayouts = null;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // The logo is found by its resource id and put in binding slot 4, the last of the five
        // slots passed to mapBindings.
        sViewsWithIds.put(R.id.logo, 4);
    }
    // Dirty bits: 0x2 program, 0x4 context, 0x8 full rebind
    public long mDirtyFlags = -1L;

    public RecordingProgramItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Slot 0 is the root RelativeLayout, slots 1 to 3 are the text views and slot 4 is the
        // logo image.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludedLayouts, sViewsWithIds));
    }
    private RecordingProgramItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.mediaItem.setTag(null);
        this.programPosterAired.setTag(null);
        this.programPosterDescription.setTag(null);
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        // Schedules a first full bind, so all three texts are written even if no variable is ever
        // set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x8 alone passes both masks tested in
                // executeBindings (0xe and 0xa) and so rewrites every view.
                mDirtyFlags = 0x8L;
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
        // Routes the generated variable ids to their setters and returns false for an id this
        // layout does not use, leaving state unchanged.
        if (10 == variableId) {
            setIndex((java.lang.Integer) variable);
        }
        else if (12 == variableId) {
            setProgram((fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia) variable);
        }
        else if (7 == variableId) {
            setContext((android.content.Context) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setIndex(@Nullable java.lang.Integer Index) {
        this.mIndex = Index;
    }
    @Override
    public void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia Program) {
        this.mProgram = Program;
        synchronized(this) {
            // 0x2 lies in both masks 0xe and 0xa, so a new program refreshes all three text views.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        this.mContext = Context;
        synchronized(this) {
            // 0x4 lies only in mask 0xe, so a new context refreshes just the start time text.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The superclass was given a count of 0 observed fields, so there is never a field change
        // to handle.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Snapshots and clears under the lock, so a setter that runs during binding leaves its bit
        // for the next pass instead of losing it.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia program = mProgram;
        org.joda.time.base.AbstractInstant programStartTime = null;
        android.content.Context context = mContext;
        java.lang.String programDate = null;
        java.lang.String programTime = null;
        java.lang.String recordingInfo = null;
        java.lang.String programDescription = null;
        org.joda.time.format.DateTimeFormatter dateFormat = null;
        java.lang.String programTitle = null;
        org.joda.time.format.DateTimeFormatter timeFormat = null;

        // Mask 0xe means program, context or full rebind. After setContext alone, dirtyFlags is
        // 0x4, so this block runs but the 0xa block below is skipped.
        if ((dirtyFlags & 0xeL) != 0) {

                if (program != null) {
                    // read program.startTime
                    programStartTime = program.getMStartTime();
                }

                // read DateFormatHelper.getTimeFormat(context)
                timeFormat = fi.lanrovia.hbx.api.client.util.DateFormatHelper.getTimeFormat(context);
                // read DateFormatHelper.getDateTimeFormatterShort(context)
                dateFormat = fi.lanrovia.hbx.api.client.util.DateFormatHelper.getDateTimeFormatterShort(context);
            if((dirtyFlags & 0xeL) != 0) {
                if(programStartTime != null) {
                    // read program.startTime.toString(DateFormatHelper.getTimeFormat(context))
                    programTime = programStartTime.toString(timeFormat);
                    // read program.startTime.toString(DateFormatHelper.getDateTimeFormatterShort(context))
                    programDate = programStartTime.toString(dateFormat);
                }
            }
            // read ((programDate) + (" ")) + (programTime)
            recordingInfo = ((programDate) + (" ")) + (programTime);
        }
        // Mask 0xa means program or full rebind; the context plays no part in title or
        // description.
        if ((dirtyFlags & 0xaL) != 0) {

                if (program != null) {
                    // read program.description
                    programDescription = program.getDescription();
                    // read program.title
                    programTitle = program.getTitle();
                }
        }
        // The combined date and time text is written only when its inputs could have changed.
        if ((dirtyFlags & 0xeL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterAired, recordingInfo);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterDescription, programDescription);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.programPosterTitle, programTitle);
        }
    }
}
