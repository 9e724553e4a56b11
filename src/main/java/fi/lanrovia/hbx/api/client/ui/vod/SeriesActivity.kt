/*
 * Shows video-on-demand series as grids of fragments, all placed in one container view.
 * handleIntent first copies provider, category and sort settings from the intent into the
 * activity's fields. It then branches: a search or open-document intent swaps in a
 * MediaGroupGridFragment, and any other intent calls initData, which builds a series filter from
 * those fields and loads a MediaGridFragment. Collection clicks open further group grids, either
 * on the back stack or replacing the current grid. A back-stack listener toggles
 * drawerIndicatorEnabled, which onOptionsItemSelected reads to decide whether the home button acts
 * as back.
 */
package fi.lanrovia.hbx.api.client.ui.vod

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.fragment.app.FragmentManager

import com.google.common.base.Strings
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.datasource.SearchableRRFragment
import fi.lanrovia.hbx.api.client.util.HttpClientHelper
import fi.lanrovia.hbx.api.client.util.SearchUtil
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.data.filter.CategoryTerm
import fi.lanrovia.hbx.api.hal.data.filter.GroupingTerm
import fi.lanrovia.hbx.api.hal.data.filter.Logic
import fi.lanrovia.hbx.api.hal.data.filter.MediaCategoryLevelTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaProfileTerm
import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter
import fi.lanrovia.hbx.api.hal.data.filter.OrderTerm
import fi.lanrovia.hbx.api.hal.data.filter.ProviderTerm
import fi.lanrovia.hbx.api.hal.data.filter.SearchTerm
import fi.lanrovia.hbx.api.hal.datastructures.Media
import fi.lanrovia.hbx.api.hal.datastructures.MediaBucket
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter
import fi.lanrovia.hbx.api.hal.ui.DataAccessActivity
import fi.lanrovia.hbx.api.provider.HbxItem

class SeriesActivity : DataAccessActivity(), MediaGroupGridFragment.CollectionOnClickListener, MediaGridFragment.Callbacks {
        public override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_movie_grid)
            // Runs after every back-stack change. The drawer indicator shows only when the stack
            // is empty; for example, after a search pushes one entry the count is 1, the indicator
            // turns off and home then pops back. Nothing changes while there is no action bar.
            supportFragmentManager.addOnBackStackChangedListener(
                FragmentManager.OnBackStackChangedListener {
                    val actionBar = supportActionBar
                    val backStackEntryCount = supportFragmentManager.backStackEntryCount

                    // Enable the back-button in the action bar when necessary.
                    if (actionBar != null) {
                        drawerIndicatorEnabled = backStackEntryCount <= 0
                    }
                }
            )
        }

        /**
         * Filled by handleIntent with the "pv-" prefix option and read by initData. It is cleared
         * only when a new settings bundle carries the key, so otherwise earlier values carry over
         * to later intents.
         */
        private val selectedProviders = ArrayList<String>()
        private val selectedCategories = ArrayList<String>()
        private var sortOrder: String? = null
        private var searchQuery: String? = null
        override fun onCreateOptionsMenu(menu: Menu): Boolean {
            val menuInflater = menuInflater
            menuInflater.inflate(R.menu.search_menu, menu)

            SearchUtil.SetupSearch(this, menu)
            // Returning false lets the SearchView run its default close behaviour instead of
            // consuming the close event.
            SearchUtil.getSearchActionView(this, menu).setOnCloseListener { false }
            return super.onCreateOptionsMenu(menu)
        }

        override fun onDestroy() {
            super.onDestroy()

            // Drops the elevated auth tokens held by HalReader once this screen is gone.
            HalReader.clearElevatedAuthTokens()
        }

        /**
         * Builds the base series query. Categories are added with MUST, providers with the term's
         * default logic, and the SERIES grouping is always added. A sort term is added only for a
         * non-null, non-empty order.
         */
        override fun initData() {
            val selectedMediaBaseLink = HttpClientHelper.getMediaQueryLink(this)
            val mediaFilter = MediaQueryFilter(selectedMediaBaseLink)
            mediaFilter.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
            if (selectedCategories.isNotEmpty())
                mediaFilter.addTerm(CategoryTerm.of(selectedCategories), Logic.MUST)
            if (selectedProviders.isNotEmpty())
                mediaFilter.addTerm(ProviderTerm.of(selectedProviders))

            mediaFilter.addTerm(GroupingTerm.SERIES)

            if (!Strings.isNullOrEmpty(sortOrder)) {
                mediaFilter.addTerm(OrderTerm.of(sortOrder))
            }

            val mediaBaseLink = HttpClientHelper.getMediaQueryLink(this)
            // No transaction is started on an activity that is already finishing.
            if (!isFinishing) {
                val newMovieGrid: MediaGridFragment = MediaGridFragment.newInstance(R.layout.fragment_movie_grid, mediaBaseLink.href, mediaFilter, MediaCategoryLevelTerm.GENRE.getTerm())
                val fragTrans = supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.movie_grid_container, newMovieGrid)
                // Committing while allowing state loss avoids an exception if the state was
                // already saved. Executing pending transactions right away puts the new grid in
                // place before initData returns.
                fragTrans.commitAllowingStateLoss()
                supportFragmentManager.executePendingTransactions()
            }
        }

        /**
         * Returns null without touching fragments when finishing; otherwise a null link throws
         * here. With addToBackStack set, back returns to the grid being replaced.
         */
        fun replaceWithGroupFragment(mediaBaseLink: Link?, mediaFilter: MediaQueryFilter?, addToBackStack: Boolean): MediaGroupGridFragment? {
            if (isFinishing) return null
            val baseUrl = mediaBaseLink!!.href
            val mediaGridFragment = MediaGroupGridFragment.newInstance(R.layout.fragment_series_listing, baseUrl, mediaFilter)
            val fragTrans = supportFragmentManager
                .beginTransaction()
                .replace(R.id.movie_grid_container, mediaGridFragment)
            if (addToBackStack) {
                fragTrans.addToBackStack(null)
            }
            fragTrans.commitAllowingStateLoss()
            supportFragmentManager.executePendingTransactions()
            // The click listener is attached only after the transaction has been executed, so the
            // fragment is already in the container.
            mediaGridFragment.setCollectionOnClickListener(this)
            return mediaGridFragment
        }

        /**
         * The settings bundle is applied before the action branches, so the initData call at the
         * end sees the new providers, categories and order.
         */
        public override fun handleIntent(intent: Intent) {
            super.handleIntent(intent)
            if (intent.hasExtra("activity_settings_array")) {
                val args = intent.getBundleExtra("activity_settings_array")
                if (args != null) {
                    if (args.containsKey("selectedProviders")) {
                        selectedProviders.clear()
                        selectedProviders.addAll(HbxItem.Companion.collectionStringToArrayWithOptionalPrefix(args.getString("selectedProviders"), "pv-"))
                    }
                    if (args.containsKey("selectedCategories")) {
                        selectedCategories.clear()
                        selectedCategories.addAll(HbxItem.Companion.collectionStringToArrayWithOptionalPrefix(args.getString("selectedCategories"), "ct-"))
                    }
                    if (args.containsKey("order")) {
                        sortOrder = args.getString("order")
                    }
                }
            }
            if (Intent.ACTION_SEARCH == intent.action) {
                searchQuery = intent.getStringExtra(SearchManager.QUERY)
                StringBuilder().append("Got search query: ").append(searchQuery).toString()

                var mediaQueryLink: Link? = null
                var fragment: MediaQueryFilter? = null
                val frag = supportFragmentManager.findFragmentById(R.id.movie_grid_container)
                // Search refines whatever searchable grid is showing, using a copy of its filter
                // and its query link. If the container holds another kind of fragment, the method
                // returns and the search is ignored.
                if (frag is SearchableRRFragment) {
                    val searchableFragment = frag
                    fragment = MediaQueryFilter(searchableFragment.filter)
                    mediaQueryLink = searchableFragment.queryLink
                }
                if (mediaQueryLink == null || fragment == null) return
                fragment.setProfile(MediaProfileTerm.VIDEO_ON_DEMAND)
                // The query is added with SHOULD, and the result is pushed on the back stack so
                // back restores the unsearched grid.
                fragment.addTerm(SearchTerm.of(searchQuery), Logic.SHOULD)
                fragment.addTerm(GroupingTerm.SERIES)
                replaceWithGroupFragment(mediaQueryLink, fragment, true)
            } else if (Intent.ACTION_OPEN_DOCUMENT == intent.action) {
                val uri = intent.getStringExtra(
                    ARG_MEDIA_BASE_URL
                )
                val mediaQueryLink = Link(null, null, uri)
                replaceWithGroupFragment(mediaQueryLink, null, false)
            } else initData()
        }

        /**
         * Sends each new intent to an already running instance through the same path as the first
         * one, so repeated searches reuse this activity.
         */
        override fun onNewIntent(intent: Intent) {
            super.onNewIntent(intent)

            handleIntent(intent)
        }

        override fun onAsyncHALContentTaskDone(taskID: Int, result: ReadableRepresentationAdapter?, resultingRR: ReadableRepresentation?): Boolean {
            super.onAsyncHALContentTaskDone(taskID, result, resultingRR)
            // A missing result for the media base task or for task ID 3 is treated as a lost
            // connection: the user sees a toast and the activity closes.
            if (resultingRR == null && (taskID == R.id.async_task_media_base || taskID == 3)) {
                Toast.makeText(this, StringService.getText(this, R.string.error_no_network_connection), Toast.LENGTH_SHORT).show()
                finish()
                return false
            }
            if (taskID == R.id.async_task_media_base) {
                val choices = resultingRR!!.getLinksByRel("xrtv:choices")
                for (choice in choices) {
                    val r = choice.name
                    "profile:vd".toRegex().matches(r)
                }
            }
            return false
        }

        public override fun onOptionsItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                // Home acts as back only while the drawer indicator is off, which means the back
                // stack has entries; otherwise the event goes to the superclass.
                android.R.id.home -> if (!drawerIndicatorEnabled) {
                    onBackPressed()
                    return true
                }
            }
            return super.onOptionsItemSelected(item)
        }

        override fun onItemDetailsSelected(mediaItem: Media) {
            StringBuilder().append("Media detail clicked: ").append(mediaItem.name).toString()
        }

        override fun onItemPlay(mediaItem: Media) {
            StringBuilder().append("Media play clicked: ").append(mediaItem.name).toString()
        }

        /**
         * A season link, when present, takes precedence over the bucket's media link. An
         * automatically opened bucket replaces the current grid without a back-stack entry, so
         * back skips it; a user click (autoOpened false) adds one.
         */
        override fun onCollectionClick(mediaBucket: MediaBucket<*>, autoOpened: Boolean) {
            val targetLink: Link? = if (mediaBucket.optionalSeasonMediaLink.isPresent)
                mediaBucket.optionalSeasonMediaLink.get() as Link
            else
                mediaBucket.mediaLink
            replaceWithGroupFragment(
                targetLink,
                null,
                !autoOpened
            )
        }

        /**
         * Handled as an explicit user click, so the opened grid can be left with back.
         */
        override fun onOpenBucket(mediaBucket: MediaBucket<*>) {
            onCollectionClick(mediaBucket, false)
        }

        public override fun onResume() {
            super.onResume()
            // Reports the screen name on every resume, including returns from other screens.
            setCurrentScreenName("Series")
        }

        companion object {
            val TAG: String = MovieActivity::class.java.getSimpleName()
            /**
             * Intent extra key whose value the open-document branch of handleIntent uses as the
             * query link's href.
             */
            const val ARG_MEDIA_BASE_URL = "activity_base_url"
        }
    }
