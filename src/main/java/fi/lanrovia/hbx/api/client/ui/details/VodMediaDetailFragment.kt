package fi.lanrovia.hbx.api.client.ui.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import java.lang.ref.WeakReference

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.databinding.FragmentVodDetailBinding
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia

/**
 * Detail page of one movie in MovieDetailActivity's pager: poster, title, description and the
 * watch, trailer and rent controls, each shown only when the movie has the link it needs. The
 * host handles the controls. The page the pager shows names the screen.
 */
class VodMediaDetailFragment : MediaDetailFragment() {

    private var binding: FragmentVodDetailBinding? = null
    private var isCurrentFragment = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val vodBinding = DataBindingUtil.inflate<FragmentVodDetailBinding>(inflater, R.layout.fragment_vod_detail, container, false)
        binding = vodBinding
        mFragment = vodBinding.root
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun setViewData() {
        super.setViewData()
        val vodMedia = mCurrentItem as? VodMedia ?: return
        val vodBinding = binding ?: return

        vodBinding.setVodMedia(vodMedia)
        vodBinding.mediaTitle.text = vodMedia.title ?: vodMedia.name
        vodBinding.mediaDescription.text = vodMedia.description
        vodBinding.buttonWatch.visibility = if (vodMedia.playbackLink != null) View.VISIBLE else View.GONE
        vodBinding.buttonWatchTrailer.visibility = if (vodMedia.trailerLink != null) View.VISIBLE else View.GONE
        vodBinding.buttonBuy.visibility = if (vodMedia.purchaseFormLink != null && vodMedia.getProducts().isNotEmpty()) View.VISIBLE else View.GONE
        if (vodMedia.posterHref != null) {
            mImageFetcher?.loadImage(vodMedia.posterHref, vodBinding.logo)
        }
        if (isCurrentFragment) {
            showTitle()
        }
    }

    /**
     * Called by the pager each time it settles on this page.
     */
    fun setIsCurrentFragment() {
        val previous = currentPage?.get()
        if (previous !== this) {
            previous?.isCurrentFragment = false
        }
        currentPage = WeakReference(this)
        isCurrentFragment = true
        showTitle()
    }

    private fun showTitle() {
        val vodMedia = mCurrentItem as? VodMedia ?: return
        activity?.title = vodMedia.title ?: vodMedia.name
    }

    companion object {
        private var currentPage: WeakReference<VodMediaDetailFragment>? = null
    }
}
