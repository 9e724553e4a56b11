/*
 * Binds one program row: the program's title goes into one text view and its start time, formatted
 * with a time formatter taken from the context, into another. The setters store a program or
 * context, set a dirty bit under the object's lock, notify listeners and ask for a rebind.
 * executeBindings then takes and clears the bits and redraws only the texts those bits touch. The
 * constructor finds the views once and ends with a full invalidation, so the first pass fills
 * every text.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import fi.lanrovia.alcom.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;

import org.joda.time.base.AbstractInstant;
import org.joda.time.format.DateTimeFormatter;

public class ProgramBindingImpl extends ProgramBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Maps three layout view ids to fixed slots 3 to 5 of the bindings array. The other slots,
        // 0 to 2, are found through their binding tags, which is why mapBindings is given 6 as the
        // array size.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.recording_indicator, 3);
        sViewsWithIds.put(fi.lanrovia.hbx.api.client.R.id.favorite_indicator, 4);
        sViewsWithIds.put(fi.lanrovia.hbx.api.client.R.id.recording_indicator_playable, 5);
    }

    public ProgramBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ProgramBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 tells ViewDataBinding that no observable fields are watched. The array entries are
        // cast in the order the parent constructor takes them, so a slot number here must match
        // the one in sViewsWithIds or the layout tag.
        super(bindingComponent, root, 0
            , (ImageView) bindings[4]
            , (TextView) bindings[1]
            , (ConstraintLayout) bindings[0]
            , (TextView) bindings[2]
            , (ImageView) bindings[3]
            , (ImageView) bindings[5]
            );
        // Clears the binding tags left on the views once mapBindings has found them.
        this.include.setTag(null);
        this.linearLayout.setTag(null);
        this.mediaTitle.setTag(null);
        setRootTag(root);
        // Runs last, after all view fields are set, so the first binding pass can write to every
        // view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, replacing the all-ones start value with only the
                // full-invalidation bit. 0x8 is inside both masks used by executeBindings, so both
                // texts are written.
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
            // An unknown id leaves the binding unchanged and returns false, so callers can tell
            // the variable was not taken.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setIndex(@Nullable Integer Index) {
        // Only stores the value: no dirty bit and no rebind, and executeBindings never reads
        // mIndex, so setting it alone changes nothing on screen.
        this.mIndex = Index;
    }
    @Override
    public void setProgram(@Nullable fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Program) {
        this.mProgram = Program;
        synchronized(this) {
            // Flag is set under the same lock executeBindings uses to take and clear the flags.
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
        // No observable fields are registered, so this always returns false and never triggers a
        // rebind.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared in one locked step, so a setter that runs during binding
        // sets new bits and schedules another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia Program = mProgram;
        android.content.Context context = mContext;
        AbstractInstant programStartTime = null;
        DateTimeFormatter timeFormatter = null;
        String programStartTimeString = null;
        java.lang.String programTitle = null;
        // Mask 0xe covers program, context and full invalidation. Example: setContext alone leaves
        // 0x4; 0x4 & 0xe is non-zero so the start time is formatted again, but 0x4 & 0xa is zero
        // so the title is left as it is.
        if ((dirtyFlags & 0xeL) != 0) {
                // With no program the start time stays null, and the text view is then given null.
                if (Program != null) {
                    // read Program.mStartTime
                    programStartTime = Program.getMStartTime();
                }
                // read DateFormatHelper.getTimeFormat(context)
                timeFormatter = DateFormatHelper.getTimeFormat(context);
                if (programStartTime != null) {
                    // read Program.mStartTime.toString(timeFormatter)
                    programStartTimeString = programStartTime.toString(timeFormatter);
                }
        }
        // The title depends only on the program, so a context change alone skips this read.
        if ((dirtyFlags & 0xaL) != 0) {
                if (Program != null) {
                    // read Program.title
                    programTitle = Program.getTitle();
                }
        }
        if ((dirtyFlags & 0xeL) != 0) {
            TextViewBindingAdapter.setText(this.include, programStartTimeString);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            TextViewBindingAdapter.setText(this.mediaTitle, programTitle);
        }
    }
    /**
     * Starts as all ones; the constructor's invalidateAll replaces this with 0x8 before any
     * binding pass.
     */
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): index
        flag 1 (0x2L): program
        flag 2 (0x4L): context
        flag 3 (0x8L): null
    flag mapping end*/
}
