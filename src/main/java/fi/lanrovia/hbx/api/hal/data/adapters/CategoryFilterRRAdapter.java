/*
 * Backs a category filter list with its own list of MediaCategory objects. The list starts with
 * two synthetic entries, "all" and "purchased", built from string resources. Categories added
 * later come either as objects or as HAL representations. Count, item lookup and row views all
 * read from that list. Each row shows the category's toString in the layout's text1 TextView.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.alcom.R;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;

import java.util.ArrayList;
import java.util.List;

public class CategoryFilterRRAdapter extends RRBaseAdapter
{
    public final ArrayList<MediaCategory> mediaCategories;
    
    public final MediaCategory allMediaCategory;
    public final MediaCategory purchasedMediaCategory;
    
    public CategoryFilterRRAdapter(Context context)
    {
        super(context);
        
        // The two fixed entries are added here, before anything else, so positions 0 and 1 hold
        // them and later categories start at position 2.
        allMediaCategory = new MediaCategory(StringService.Companion.getText(context, R.string.general_all));
        purchasedMediaCategory = new MediaCategory(StringService.Companion.getText(context, R.string.general_purchased));
        
        mediaCategories = new ArrayList<>();
        mediaCategories.add(allMediaCategory);
        mediaCategories.add(purchasedMediaCategory);
    }
    
    @Override
    public void add(List list)
    {
        // The list also goes to the base adapter. Each element is then cast to MediaCategory, so
        // an element of any other type throws ClassCastException partway through, after the
        // earlier elements were added.
        super.add(list);
        for (Object cat : list)
        {
            mediaCategories.add((MediaCategory) cat);
        }
    }
    
    @Override
    public void addFromReadableRepresentation(List list)
    {
        // A null list adds nothing. Each element must be a ReadableRepresentation whose
        // instantiated object is a MediaCategory, and unlike add, the list is not passed to the
        // base adapter.
        if (list != null)
        {
            for (Object categoryEntry: list)
            {
                ReadableRepresentation rr = (ReadableRepresentation) categoryEntry;
                MediaCategory category = (MediaCategory) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(rr);
                mediaCategories.add(category);
            }
        }
    }
    
    @Override
    public int getCount()
    {
        return mediaCategories.size();
    }
    
    @Override
    public MediaCategory getItem(int loc)
    {
        return mediaCategories.get(loc);
    }
    
    @Override
    public long getItemId(int i)
    {
        // Every row reports the same id, 0.
        return 0;
    }
    
    @Override
    public View getView(int i, View reuseView, ViewGroup viewGroup)
    {
        // The layout comes from the base class's selector and is inflated only when there is no
        // view to recycle; it must contain a TextView with id text1.
        if (reuseView == null)
        {
            reuseView = mInflater.inflate(mMediaLayoutSelector.getLayout(), viewGroup, false);
        }
        
        MediaCategory mediaCategory = mediaCategories.get(i);
        
        TextView categoryLabel = (TextView) reuseView.findViewById(android.R.id.text1);
        categoryLabel.setText(mediaCategory.toString());
        
        return reuseView;
    }
}
