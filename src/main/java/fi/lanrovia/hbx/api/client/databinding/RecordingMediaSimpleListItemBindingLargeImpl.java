/*
 * Binds one recording row on large screens from a ProgramMedia: the title, and the start time
 * formatted with the context's time format, go into two text views. Setters record which variable
 * changed as a bit in mDirtyFlags and request a rebind. executeBindings then takes and clears
 * those bits and updates only the views that depend on them. The logo and play button are located
 * by id and carry no expressions.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import fi.lanrovia.alcom.R;

/**
 * Binds a recording (large screens): the title into programPosterTitle and the start time into
 * programPosterAiring; logo and image_button_play are held by id for the adapter.
 */
public class RecordingMediaSimpleListItemBindingLargeImpl extends RecordingMediaSimpleListItemBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Views without binding expressions are found by id, into slots 3 and 4; the tagged views
        // take slots 0 to 2.
        sViewsWithIds.put(R.id.logo, 3);
        sViewsWithIds.put(fi.lanrovia.hbx.api.client.R.id.image_button_play, 4);
    }
    @NonNull
    public final android.widget.LinearLayout mboundView0;

    public RecordingMediaSimpleListItemBindingLargeImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Slot 0 is the root LinearLayout, 1 the title, 2 the airing time, and 3 and 4 the logo
        // and the play button.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private RecordingMediaSimpleListItemBindingLargeImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observable fields; the base class takes the views in the order of slots 4, 3, 1, 2.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The layout's binding tags have done their job once mapBindings has found the views, so
        // they are removed.
        this.mboundView0.setTag(null);
        this.programPosterAiring.setTag(null);
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        // Queues an initial bind, so both texts are set even if no setter is ever called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is part of both 0xc and 0xe, so an invalidated binding rewrites the title
                // and the airing text.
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
        else if (7 == variableId) {
            setContext((android.content.Context) variable);
        }
        else if (12 == variableId) {
            setProgram((fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia) variable);
        }
        else {
            // Returns false for any id other than 10, 7 and 12, so the caller learns the variable
            // is not part of this layout.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setIndex(@Nullable Integer Index) {
        // Only stored, with no dirty bit or rebind, because no expression here reads index.
        this.mIndex = Index;
    }
    @Override
    public void setContext(@Nullable android.content.Context Context) {
        this.mContext = Context;
        synchronized(this) {
            // Context is only used for the time format, so bit 0x2 triggers the airing text but
            // not the title.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }
    @Override
    public void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Program) {
        this.mProgram = Program;
        synchronized(this) {
            // Both texts depend on program, so 0x4 is in both masks.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // There are no observed fields, so a field change never needs a rebind.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the flags under the lock means a setter that runs mid-bind
            // leaves its bit set for the following pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.content.Context context = mContext;
        fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia program = mProgram;
        org.joda.time.format.DateTimeFormatter timeFormatter = null;
        org.joda.time.base.AbstractInstant programMediastartTime = null;
        java.lang.String programTitle = null;
        java.lang.String programMediastartTimeToStringTimeFormatter = null;

        // For example, after setProgram alone dirtyFlags is 0x4: it passes both 0xc and 0xe, so
        // both the title and the time are recomputed.
        if ((dirtyFlags & 0xcL) != 0) {

                if (program != null) {
                    // read program.title
                    programTitle = program.getTitle();
                }
        }
        if ((dirtyFlags & 0xeL) != 0) {

                // read DateFormatHelper.getTimeFormat(context)
                timeFormatter = fi.lanrovia.hbx.api.client.util.DateFormatHelper.getTimeFormat(context);
                if (program != null) {
                    // read program.mStartTime
                    programMediastartTime = program.getMStartTime();
                }


                // If the program or its start time is null, the airing text is set to null.
                if (programMediastartTime != null) {
                    // read program.mStartTime.toString(timeFormatter)
                    programMediastartTimeToStringTimeFormatter = programMediastartTime.toString(timeFormatter);
                }
        }
        if ((dirtyFlags & 0xeL) != 0) {
            TextViewBindingAdapter.setText(this.programPosterAiring, programMediastartTimeToStringTimeFormatter);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            TextViewBindingAdapter.setText(this.programPosterTitle, programTitle);
        }
    }
    /**
     * Starts with every bit set until the constructor's invalidateAll narrows it to 0x8.
     */
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): index
        flag 1 (0x2L): context
        flag 2 (0x4L): program
        flag 3 (0x8L): null
    flag mapping end*/
}
