package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.alcom.R;
import fi.lanrovia.hbx.api.client.ui.details.MediaDetailFragment;
import fi.lanrovia.hbx.api.client.ui.details.ProgramMediaDetailFragment;
import fi.lanrovia.hbx.api.client.ui.details.VodMediaDetailFragment;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;

import java.util.ArrayList;
import java.util.List;

/**
 * Media Collection Pager Adapter
 */
public class MediaCollectionPagerAdapter extends FragmentStatePagerAdapter
{
    public Context context;
    
    public int initialPosition;
    
    public ImageFetcher imageFetcher;
    public ImageFetcher secondaryImageFetcher;
    
    /**
     * Reference media. Its href is what setMediaItems looks for to locate the initial position.
     */
    public Media media = null;
    
    /**
     * Media list
     */
    public ArrayList<Media> mediaList;

    /**
     * Set initial media object
     *
     * @param object media
     */
    public void setInitialObject(Media object, int initialPosition)
    {
        // Either branch leaves the list holding exactly this one media, at position 0.
        this.media = object;
        
        // If items already exist, replace them with the media
        if (mediaList.size() > 0)
        {
            updateMedia(media);
        }
        else
        {
            mediaList.add(0, media);
        }
        
        this.initialPosition = 0;
    }
    
    public void setInitialObject(ProgramMedia object)
    {
        // Prepends without clearing, so existing items shift up by one. The reference media is
        // left unchanged.
        mediaList.add(0, object);
        
        this.initialPosition = 0;
    }
    
    /** Creates the pager adapter for media detail fragments
     * @param fragmentManager FragmentManager
     * @param context Context
     * @param media Metadata Object
     * @param imageFetcher
     * @param secondaryImageFetcher
     */
    public MediaCollectionPagerAdapter(FragmentManager fragmentManager, Context context, Media media, ImageFetcher imageFetcher, ImageFetcher secondaryImageFetcher)
    {
        super(fragmentManager);
        this.media = media;
        this.context = context;
        this.imageFetcher = imageFetcher;
        this.secondaryImageFetcher = secondaryImageFetcher;
        
        // The list starts empty. The media argument serves only as the reference for
        // setMediaItems.
        mediaList = new ArrayList<>();
    }
    
    @Override
    public int getCount()
    {
        return mediaList.size();
    }
    
    @Override
    public Fragment getItem(int position)
    {
        Media item = mediaList.get(position);
        MediaDetailFragment fragment = null;
        
        // Only ProgramMedia and VodMedia produce a fragment. Any other type yields null.
        if (item instanceof ProgramMedia)
        {
            fragment = new ProgramMediaDetailFragment();
        }
        else if (item instanceof VodMedia)
        {
            fragment = new VodMediaDetailFragment();
        }
        else
        {
            return null;
        }

        // Set Image Fetcher for MediaDetailFragment object
        fragment.setImageFetcher(item, imageFetcher, secondaryImageFetcher);
        
        return fragment;
    }
    
    public Media getItemMedia(int position)
    {
        // A position at or past the end returns null, but a negative position still throws.
        if (mediaList.size() > position)
        {
            return mediaList.get(position);
        }
        else
        {
            return null;
        }
    }
    
    @Override
    public int getItemPosition(Object item)
    {
        int position = mediaList.indexOf(item);
        
        // Every item is reported as POSITION_NONE, so fragments are always recreated
        if (-1 == position)
        {
            return POSITION_NONE;
        }
        else if (initialPosition == position)
        {
            return POSITION_NONE;
        } else {
            position = POSITION_NONE;
        }
        
        return position;
    }
    
    /**
     * Set list of media items
     *
     * @param mediaRRs list Array of ReadableRepresentations
     */
    public int setMediaItems(List mediaRRs)
    {
        // Rebuilds the whole list from the received representations.
        mediaList.clear();
        
        // Initial MediaCollectionItem
        String initialMediaXrtvHref = (media != null) ? media.getResourceLink().getHref() : "";
        
        // Loop through received list
        int resultListInitialPosition = 0;
        initialPosition = 0;

        for (Object mediaObj: mediaRRs)
        {
            ReadableRepresentation mediaRR = (ReadableRepresentation) mediaObj;
            
            // If xrtv:top-hit for Audio/Video -> Get it
            if (mediaRR.getResourcesByRel(context.getString(R.string.xrtv_top_hit)).size() > 0)
            {
                mediaRR = mediaRR.getResourcesByRel(context.getString(R.string.xrtv_top_hit)).get(0);
            }
            
            String mediaHref = mediaRR.getResourceLink().getHref();
            
            // If this is initial MediaCollectionItem set initial position
            if (initialMediaXrtvHref.equals(mediaHref))
            {
                initialPosition = resultListInitialPosition;
            }
            
            // Add readable object as media
            Media mediaObject = (Media) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(mediaRR);
            mediaList.add(resultListInitialPosition, mediaObject);
            
            resultListInitialPosition++;
        }
        
        // When nothing matches, initialPosition is 0.
        return initialPosition;
    }
    
    
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        super.setPrimaryItem(container, position, object);
        
        // Only VOD detail fragments are told they became current. Program fragments are not.
        if (object instanceof VodMediaDetailFragment)
        {
            ((VodMediaDetailFragment) object).setIsCurrentFragment();
        }
    }

    /**
     * Update media for current position
     *
     * @param media new media
     */
    public void updateMedia(Media media)
    {
        // Replaces the whole list with one item and does not notify the pager.
        mediaList.clear();
        mediaList.add(0, media);
    }
}
