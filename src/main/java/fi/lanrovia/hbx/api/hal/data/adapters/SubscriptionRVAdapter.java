/*
 * Shows Subscription objects in a RecyclerView as checkable rows and keeps the user's picks in
 * selectedSubscriptions. Items arrive either as ready Subscription objects through add, or as HAL
 * resources that addFromReadableRepresentation turns into Subscriptions through
 * HalObjectInstantiator. initAdapter hands the base class a MediaLayoutSelector built from the
 * view type, and onCreateViewHolder inflates that selector's default layout. Each row view carries
 * its holder as a tag, so the shared click handler can find the bound Subscription and flip both
 * its membership in the set and the checkmark.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.alcom.R;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.datastructures.Subscription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubscriptionRVAdapter extends RRRecyclerViewAdapter implements View.OnClickListener {
    public LayoutInflater inflater;
    public List subscriptions;
    /**
     * Membership is decided by Subscription's equals and hashCode. Because the set outlives any
     * row, a recycled holder gets its checkmark back from here when it is bound again.
     */
    public final Set selectedSubscriptions = new HashSet<>();

    public static class SubscriptionViewHolder extends MediaItemViewHolder {
        public CheckedTextView ctvName;
        public ImageView ivLogo;
        /**
         * Set on each bind, so it always names the item the row currently shows, and onClick acts
         * on that item.
         */
        public Subscription subscription;

        public SubscriptionViewHolder(View view) {
            super(view);
            ctvName = view.findViewById(android.R.id.text1);
            ivLogo = view.findViewById(R.id.logo);
        }
    }

    public SubscriptionRVAdapter(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        subscriptions = new ArrayList<Subscription>();
        // With stable ids off, RecyclerView does not rely on the hash-based ids from getItemId.
        setHasStableIds(false);
    }

    public void setOnClickListener(View.OnClickListener listener) {

    }

    public void initAdapter(int viewType, ImageFetcher imageFetcher, ImageFetcher contextImageFetcher) {
        // The second fetcher is accepted but not passed on; only imageFetcher reaches the base
        // class.
        initAdapter(new MediaLayoutSelector(viewType), imageFetcher);
    }

    // Add objectList to adapter
    @Override
    public void add(List objectList) {
        if (objectList != null) {
            // The list is cast unchecked, so a non-Subscription element fails with
            // ClassCastException here; a null list adds nothing.
            for (Subscription subscription : (List<Subscription>) objectList) {
                subscriptions.add(subscription);
            }
        }
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode widened to long, so equal subscriptions get equal ids.
        return ((Subscription) subscriptions.get(position)).hashCode();
    }

    public void onBindViewHolder(SubscriptionViewHolder viewHolder, int position) {
        viewHolder.subscription = (Subscription) subscriptions.get(position);
        viewHolder.ctvName.setText(viewHolder.subscription.getName());

        // Set checkbox
        viewHolder.ctvName.setChecked(selectedSubscriptions.contains(viewHolder.subscription));
    }

    @Override
    public void onBindViewHolder(MediaItemViewHolder holder, int position) {
        // Bridges the base-class signature to the typed overload; the cast holds because
        // onCreateViewHolder creates only SubscriptionViewHolder.
        onBindViewHolder((SubscriptionViewHolder) holder, position);
    }

    @Override
    public SubscriptionViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = inflater.inflate(mMediaLayoutSelector.getDefaultLayoutResource(), parent, false);
        SubscriptionViewHolder vh = new SubscriptionViewHolder(view);
        // onClick reads the holder back from this tag, and one listener instance serves every row.
        view.setTag(vh);
        view.setOnClickListener(this);
        return vh;
    }

    @Override
    public void onClick(View view) {
        SubscriptionViewHolder vh = (SubscriptionViewHolder) view.getTag();
        // Toggles selection: a subscription already in the set is removed and unchecked, otherwise
        // it is added and checked.
        if (selectedSubscriptions.contains(vh.subscription)) {
            selectedSubscriptions.remove(vh.subscription);
            vh.ctvName.setChecked(false);
        }
        else {
            selectedSubscriptions.add(vh.subscription);
            vh.ctvName.setChecked(true);
        }
    }

    @Override
    public void addFromReadableRepresentation(List resources) {
        if (resources != null) {
            for (ReadableRepresentation rr : (List<ReadableRepresentation>) resources) {
                // Each HAL resource is built into an object and cast to Subscription, so the
                // resources must describe subscriptions.
                Subscription mediaObject = (Subscription) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(rr);
                subscriptions.add(mediaObject);
            }
        }
    }
}
