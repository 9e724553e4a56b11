/*
 * Binds one program item in a horizontal list: the title and description come straight from the
 * program. The aired text is the start time formatted as a short date, then a space, then the
 * start time formatted as a time, with both formatters taken from the context. Setters for the
 * program and context mark dirty bits under lock, notify listeners and schedule a rebind.
 * executeBindings clears the bits and updates only the texts whose inputs changed. A full
 * invalidation at the end of the constructor makes the first pass fill every text.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import fi.lanrovia.hbx.api.client.R;

public class ProgramHlistItemBindingImpl extends ProgramHlistItemBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Only two ids are mapped here, to slots 4 and 5. Slots 0 to 3 are found through binding
        // tags, and mapBindings gets an array size of 6.
        sViewsWithIds.put(R.id.logo_container, 4);
        sViewsWithIds.put(fi.lanrovia.alcom.R.id.logo, 5);
    }

    public ProgramHlistItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ProgramHlistItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No observable fields; the casts follow the parent constructor's parameter order, with
        // the title in slot 2, the description in slot 1 and the aired text in slot 3.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[5]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        // Drops the binding tags from the four tagged views once they have been found.
        this.mediaItem.setTag(null);
        this.programPosterAired.setTag(null);
        this.programPosterDescription.setTag(null);
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 lies inside both 0xa and 0xe, so the first pass writes the title, the
                // description and the aired text.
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
        if (10 == variableId) {
            setIndex((Integer) variable);
        }
        else if (12 == variableId) {
            setProgram((fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia) variable);
        }
        else if (7 == variableId) {
            setContext((android.content.Context) variable);
        }
        else {
            // Unknown variable ids return false and leave the binding untouched.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setIndex(@Nullable Integer Index) {
        // Stored only; there is no dirty bit or rebind, and executeBindings does not read mIndex.
        this.mIndex = Index;
    }
    @Override
    public void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Program) {
        this.mProgram = Program;
        synchronized(this) {
            // Program is flag 1 here, and context is flag 2.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        this.mContext = Context;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero observable fields there is nothing to react to, so this returns false.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing under the setters' lock keeps a change made mid-bind from being
        // dropped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia program = mProgram;
        org.joda.time.base.AbstractInstant programMediastartTime = null;
        java.lang.String programTitle = null;
        java.lang.String programDescription = null;
        android.content.Context context = mContext;
        org.joda.time.format.DateTimeFormatter timeFormatter = null;
        org.joda.time.format.DateTimeFormatter shortDateFormatter = null;
        java.lang.String programMediastartTimeToStringTimeFormatter = null;
        java.lang.String stringExtensionstartAndTimeString = null;
        java.lang.String programMediastartTimeToStringShortDateFormatter = null;

        // Mask 0xa is program or full invalidation. Title and description depend only on the
        // program, so a context change alone skips them.
        if ((dirtyFlags & 0xaL) != 0) {

                if (program != null) {
                    // read program.title
                    programTitle = program.getTitle();
                    // read program.description
                    programDescription = program.getDescription();
                }
        }
        // Mask 0xe adds context, because both formatters come from the context. Example:
        // setContext alone gives 0x4; 0x4 & 0xe is non-zero, so the aired text is rebuilt.
        if ((dirtyFlags & 0xeL) != 0) {

                // Both formatters are fetched on every pass through this block, even when the
                // program or its start time is null.
                if (program != null) {
                    // read program.mStartTime
                    programMediastartTime = program.getMStartTime();
                }
                // read DateFormatHelper.getTimeFormat(context)
                timeFormatter = fi.lanrovia.hbx.api.client.util.DateFormatHelper.getTimeFormat(context);
                // read DateFormatHelper.getDateTimeFormatterShort(context)
                shortDateFormatter = fi.lanrovia.hbx.api.client.util.DateFormatHelper.getDateTimeFormatterShort(context);


                // Both formatted strings are produced from the same start time, so the date and
                // time parts always describe one instant.
                if (programMediastartTime != null) {
                    // read program.mStartTime.toString(timeFormatter)
                    programMediastartTimeToStringTimeFormatter = programMediastartTime.toString(timeFormatter);
                    // read program.mStartTime.toString(shortDateFormatter)
                    programMediastartTimeToStringShortDateFormatter = programMediastartTime.toString(shortDateFormatter);
                }

                // read (program.mStartTime.toString(shortDateFormatter)) + (" ")
                stringExtensionstartAndTimeString = (programMediastartTimeToStringShortDateFormatter) + (" ");

                // read ((program.mStartTime.toString(shortDateFormatter)) + (" ")) + (program.mStartTime.toString(timeFormatter))
                stringExtensionstartAndTimeString = stringExtensionstartAndTimeString + (programMediastartTimeToStringTimeFormatter);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            // Receives the combined text built above, in the form short date, space, time.
            TextViewBindingAdapter.setText(this.programPosterAired, stringExtensionstartAndTimeString);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            // The description and title are written together because they share the same mask and
            // the same program read.
            TextViewBindingAdapter.setText(this.programPosterDescription, programDescription);
            TextViewBindingAdapter.setText(this.programPosterTitle, programTitle);
        }
    }
    /**
     * All ones at first; the constructor's invalidateAll narrows it to 0x8.
     */
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): index
        flag 1 (0x2L): program
        flag 2 (0x4L): context
        flag 3 (0x8L): null
    flag mapping end*/
}
