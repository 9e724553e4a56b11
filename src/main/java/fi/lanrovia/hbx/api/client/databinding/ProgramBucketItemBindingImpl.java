/*
 * Binds one bucket tile: the bucket's name goes into the title view, and a plural item-count text
 * built from the bucket count and the context's resources goes into the description view. Setting
 * the bucket or the context marks a dirty bit under lock, notifies listeners and requests a
 * rebind. executeBindings takes and clears those bits and rewrites only the texts that depend on
 * them. The constructor locates the views and finishes with a full invalidation, so both texts are
 * filled on the first pass.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import fi.lanrovia.hbx.api.client.R;

public class ProgramBucketItemBindingImpl extends ProgramBucketItemBinding  {

    @Nullable
    public static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Fixes three view ids to slots 3 to 5. Slots 0 to 2 come from binding tags, so
        // mapBindings is given 6 as the array size.
        sViewsWithIds.put(R.id.logo_container, 3);
        sViewsWithIds.put(fi.lanrovia.alcom.R.id.logo, 4);
        sViewsWithIds.put(R.id.program_poster_aired, 5);
    }

    public ProgramBucketItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ProgramBucketItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observable fields; the casts follow the parent constructor's parameter order, so
        // each slot number must match its view type.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        // Clears the binding tags that mapBindings used to find these views.
        this.mediaItem.setTag(null);
        this.programPosterDescription.setTag(null);
        this.programPosterTitle.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns only the full-invalidation bit. 0x8 falls inside both 0xd and 0x9, so
                // the count text and the name text are both written.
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
        if (9 == variableId) {
            setBucketIndex((Integer) variable);
        }
        else if (1 == variableId) {
            setBucket((fi.lanrovia.hbx.api.hal.datastructures.MediaBucket) variable);
        }
        else if (7 == variableId) {
            setContext((android.content.Context) variable);
        }
        else {
            // Ids other than 9, 1 and 7 are rejected with false and change nothing.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setBucketIndex(@Nullable Integer BucketIndex) {
        // Only stores the value: no dirty bit and no rebind, and mBucketIndex is never read in
        // executeBindings.
        this.mBucketIndex = BucketIndex;
    }
    @Override
    public void setBucket(@Nullable fi.lanrovia.hbx.api.hal.datastructures.MediaBucket Bucket) {
        this.mBucket = Bucket;
        synchronized(this) {
            // Bucket is flag 0, while context is flag 2; the masks in executeBindings depend on
            // these exact bits.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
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
        // No observable fields are registered, so this never reports a change.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Taking and zeroing the flags in one locked step means a setter running during this pass
        // sets fresh bits for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        fi.lanrovia.hbx.api.hal.datastructures.MediaBucket bucket = mBucket;
        android.content.Context context = mContext;
        int bucketCount = 0;
        java.lang.String bucketName = null;
        android.content.res.Resources contextResources = null;
        java.lang.String bucketTotalItemCount = null;

        // Mask 0xd covers bucket, context and full invalidation. Example: setContext alone gives
        // 0x4; 0x4 & 0xd is non-zero so the count text is rebuilt, while 0x4 & 0x9 is zero so the
        // name stays.
        if ((dirtyFlags & 0xdL) != 0) {

                // With no bucket the count keeps its default of 0, and the plural text is still
                // built for 0 if a context is present.
                if (bucket != null) {
                    // read bucket.count
                    bucketCount = bucket.getCount();
                }
                if (context != null) {
                    // read context.resources
                    contextResources = context.getResources();
                }

                // Without a context there are no resources, and the description is set to null.
                // The count is passed twice: once to choose the plural form and once as the format
                // argument, so a count of 5 picks the form for 5 and inserts 5.
                if (contextResources != null) {
                    // read context.resources.getQuantityString(R.plurals.general_item_count, bucket.count, bucket.count)
                    bucketTotalItemCount = contextResources.getQuantityString(R.plurals.general_item_count, bucketCount, bucketCount);
                }
        }
        // The name depends only on the bucket, so a context change alone leaves the title alone.
        if ((dirtyFlags & 0x9L) != 0) {

                if (bucket != null) {
                    // read bucket.name
                    bucketName = bucket.getName();
                }
        }
        if ((dirtyFlags & 0xdL) != 0) {
            TextViewBindingAdapter.setText(this.programPosterDescription, bucketTotalItemCount);
        }
        if ((dirtyFlags & 0x9L) != 0) {
            TextViewBindingAdapter.setText(this.programPosterTitle, bucketName);
        }
    }
    /**
     * All ones until the constructor's invalidateAll narrows it to 0x8.
     */
    public  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): bucket
        flag 1 (0x2L): bucketIndex
        flag 2 (0x4L): context
        flag 3 (0x8L): null
    flag mapping end*/
}
