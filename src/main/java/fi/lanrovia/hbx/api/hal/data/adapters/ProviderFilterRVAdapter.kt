/*
 * Shows media providers as logo tiles and lets the user select at most one by tapping, reporting
 * the current selection to a listener. Providers are appended from HAL representations or ready
 * objects and bound by position. Each tile's selected state comes from a set of chosen resources
 * that onClick updates. The selection can also be seeded from outside, and a provider can be
 * looked up by its datalist term.
 */
package fi.lanrovia.hbx.api.hal.data.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaItemViewHolder
import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider

class ProviderFilterRVAdapter(context: Context?) : RRRecyclerViewAdapter(context), View.OnClickListener {

    private var providerSelectionListener: OnProviderSelectionListener? = null
    private val providers: MutableList<MediaProvider> = mutableListOf()
    /**
     * Membership uses HalResource equals and hashCode, and this set decides each tile's selected
     * state at bind time.
     */
    private val selectedProviders: MutableSet<HalResource> = HashSet()

    fun addFromListOfRR(mediaProviders: List<ReadableRepresentation?>?) {
        if (mediaProviders != null) {
            for (rr in mediaProviders) {
                // A null element in the list throws here, while a null list is ignored.
                val mediaProvider = MediaProvider(rr!!)
                this.providers.add(mediaProvider)
            }
        }
    }

    override fun add(halResources: List<*>) {
        for (r in halResources) {
            val mdp = r as MediaProvider
            providers.add(mdp)
        }
    }

    /**
     * Every row has the same type, which onCreateViewHolder turns back into a layout through the
     * selector.
     */
    override fun getItemViewType(position: Int): Int {
        return mMediaLayoutSelector.getType(MediaProvider::class.java)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            ViewHolder {
        val view = mInflater.inflate(mMediaLayoutSelector.
        getLayout(viewType), parent, false)
        val holder = ViewHolder(view)
        view.setOnClickListener(this)
        view.tag = holder
        return holder
    }

    override fun onBindViewHolder(holder: MediaItemViewHolder<HalResource>, position: Int) {
        onBindViewHolder(holder as ViewHolder, position)
    }

    fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mediaItem = providers[position]
        mImageFetcher?.loadImage((holder.mediaItem!! as MediaProvider).logoUri, holder.ivProviderImage, false)
        // Rebinding reapplies the selection, so a recycled tile cannot keep another provider's
        // selected state.
        holder.itemView.isSelected = selectedProviders.contains(holder.mediaItem!!)
    }

    override fun getItemCount(): Int {
        return providers.size
    }

    override fun addFromReadableRepresentation(readableRepresentations: List<ReadableRepresentation>) {
        for (rr in readableRepresentations) {
            val mdp = HalObjectInstantiator.getObjectFromReadableRepresentation(rr) as MediaProvider
            providers.add(mdp)
        }
    }

    fun setProviderAdapterListener(mProviderAdapterListener: OnProviderSelectionListener?) {
        providerSelectionListener = mProviderAdapterListener
    }

    /**
     * Adds to the current selection without clearing it.
     */
    fun setSelectedMediaProvider(selectedMediaProviders: Collection<HalResource>) {
        selectedProviders.addAll(selectedMediaProviders)
    }

    fun getItem(position: Int): MediaProvider {
        return providers[position]
    }

    /**
     * Tapping the selected tile deselects it. Tapping another tile clears the set and redraws all
     * rows so the old tile loses its mark, then marks the tapped one. The listener must be set
     * before any tap, because the call uses a non-null assertion.
     */
    override fun onClick(v: View) {
        val tag = v.tag as ViewHolder
        if (selectedProviders.contains(tag.mediaItem)) {
            selectedProviders.remove(tag.mediaItem)
            v.isSelected = false
        } else {
            selectedProviders.clear() // deselect previous
            notifyDataSetChanged()
            v.isSelected = true
            selectedProviders.add(tag.mediaItem!!)
        }
        providerSelectionListener!!.onUpdateProviderSelection(selectedProviders)
    }

    /**
     * Linear scan for an exact match; a null term throws at the non-null assertion.
     */
    fun getProviderByTerm(term: String?): MediaProvider? {
        for (mdp in providers) {
            val t = mdp.datalistTerm
            if (t.compareTo(term!!) == 0) {
                return mdp
            }
        }
        return null
    }

    class ViewHolder(v: View) : MediaItemViewHolder<HalResource>(v) {
        var ivProviderImage: ImageView = v.findViewById<View>(R.id.provider_image) as ImageView
    }

    interface OnProviderSelectionListener {
        fun onUpdateProviderSelection(mediaProviders: Collection<HalResource>)
    }
}
