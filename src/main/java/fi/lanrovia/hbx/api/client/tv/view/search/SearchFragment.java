/*
 * Runs a Leanback search screen whose result rows are backed by child fragments, one for each
 * filter context. At creation a loader fetches the service root and follows its media link. When
 * that response arrives, the query form link is read, and each VOD, program or recording context
 * gets a paginated child fragment whose adapter becomes a ListRow in resultsAdapter. Submitting a
 * query reloads every child with its context narrowed by the query. Clicks go to the selector
 * registered for the clicked row's adapter, and without audio permission voice input goes through
 * an external recognizer activity.
 */
package fi.lanrovia.hbx.api.client.tv.view.search;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SpeechRecognitionCallback;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.tv.listener.ClickListenerSelector;
import fi.lanrovia.hbx.api.client.tv.model.FilterContext;
import fi.lanrovia.hbx.api.client.tv.view.main.PaginatedAdapterFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.ProgramAdapterFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.RecordingAdapterFragment;
import fi.lanrovia.hbx.api.client.tv.view.main.VodAdapterFragment;
import fi.lanrovia.hbx.api.client.util.AndroidTvUtil;
import fi.lanrovia.hbx.api.client.util.AndroidUtil;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.hal.loader.HalLoader;
import fi.lanrovia.hbx.api.hal.loader.HalRequest;
import fi.lanrovia.hbx.api.hal.loader.HalResponse;
import fi.lanrovia.hbx.api.hal.transform.Transform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(21)
public class SearchFragment extends SearchSupportFragment
    implements SearchSupportFragment.SearchResultProvider, LoaderManager.LoaderCallbacks<HalResponse> {

    public static final String TAG = SearchFragment.class.getSimpleName();
    public static final String KEY_TITLE = "title";
    public static final String KEY_CONTEXTS = "contexts";

    public ArrayObjectAdapter resultsAdapter;
    /**
     * Maps each row adapter to the selector that handles clicks in that row; it is filled in
     * onLoadFinished and read by ItemViewClickListener.
     */
    public Map<ObjectAdapter, ClickListenerSelector> adapterClickSelectors;
    public List<FilterContext> filterContexts;
    public String mediaQueryLink;
    /**
     * Child fragments behind the current rows; hasResults and onQueryTextSubmit both walk this
     * set.
     */
    public Set<PaginatedAdapterFragment> paginatedFragments;

    public BackgroundManager backgroundManager;
    public DisplayMetrics displayMetrics;

    @Override
    public void onStart() {
        super.onStart();

        this.backgroundManager = BackgroundManager.getInstance(getActivity());
        this.backgroundManager.setThemeDrawableResourceId(R.drawable.tv_default_background);
        if (!this.backgroundManager.isAttached()) {
            this.backgroundManager.attach(getActivity().getWindow());
        }

        this.displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Sets the background at the display's full pixel width and height.
        AndroidTvUtil.setBackground(getActivity(), this.backgroundManager, null, displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    @Override
    public ArrayObjectAdapter getResultsAdapter() {
        return resultsAdapter;
    }

    public boolean hasResults() {
        // Returns true as soon as any row's adapter holds an item; before any rows are built the
        // set is empty and the result is false.
        for (PaginatedAdapterFragment f : paginatedFragments) {
            if (f.getAdapter().size() > 0) return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the recognizer launched in recognizeSpeech, and passing true
        // submits the recognized text at once.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            setSearchQuery(data, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapterClickSelectors = new HashMap<>();
        paginatedFragments = new HashSet<>();

        Bundle arguments = getArguments();
        // The activity passes its contexts extra through unchanged, so this is the list of filter
        // contexts it was started with.
        this.filterContexts = (List<FilterContext>) arguments.getSerializable(KEY_CONTEXTS);
        setTitle(arguments.getString(KEY_TITLE, ""));
        resultsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ItemViewClickListener());

        // Without RECORD_AUDIO the fragment's own recognizer cannot listen, so this callback
        // starts the system speech recognizer and its result returns through onActivityResult.
        if (!AndroidUtil.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    // Skips launching while the fragment is not in the foreground.
                    if (!isResumed()) {
                        return;
                    }

                    try {
                        startActivityForResult(getRecognizerIntent(), 0);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Cannot find activity for speech recognizer", e);
                    }
                }
            });
        }

        // Id 0 is the only id onCreateLoader builds a loader for and the only one onLoadFinished
        // accepts.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public HalLoader onCreateLoader(int id, Bundle args) {
        HalLoader loader = null;

        if (id == 0) {
            // GETs the service URL without transforming it, then chains a request that opens the
            // link named "xrtv:" plus the hal_media string.
            loader = HalRequest.builder()
                .method(HalRequest.Method.GET)
                .path(HttpClientHelper.getServiceUrl(getActivity()))
                .transform(Transform.TRANSFORM_NOOP)
                .then(HalRequest.thenOpenLinkByName("xrtv:" + getString(R.string.hal_media)))
                .build()
                .toLoader(getActivity());
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<HalResponse> loader, HalResponse resource) {
        // Ignores null results, reset loaders and any id other than 0.
        if (null != resource && !loader.isReset() && loader.getId() == 0) {

            new StringBuilder("Got loader result for id:").append(loader.getId()).toString();

            // A response without a body leaves the current rows in place.
            if (!resource.getBody().isPresent()) {
                return;
            }

            // clear all references to previously displayed one
            this.resultsAdapter.clear();
            // Clearing all three together keeps hasResults, query submission and click routing in
            // step with the rows about to be rebuilt.
            paginatedFragments.clear();
            adapterClickSelectors.clear();

            ReadableRepresentation representation = (ReadableRepresentation) resource.getBody().get();
            Link link = representation.getLinkByRel(getString(R.string.xrtv_query_form));

            // Without a query form link no rows are built and the results stay empty.
            if (link != null) {
                this.mediaQueryLink = link.getHref();

                for (FilterContext filterContext : this.filterContexts) {
                    if (isDetached() || isRemoving()) {
                        Log.d(TAG, "Running fragment is " + (isDetached() ? "detached" : "removed"));
                    }

                    PaginatedAdapterFragment paginatedAdapterFragment = null;
                    switch (filterContext.getProfile()) {
                        case VOD:
                            paginatedAdapterFragment = new VodAdapterFragment();
                            break;
                        case PROGRAM:
                            paginatedAdapterFragment = new ProgramAdapterFragment();
                            break;
                        case RECORDING:
                            paginatedAdapterFragment = new RecordingAdapterFragment();
                            break;
                        default:
                            // Profiles other than these three get no row.
                            continue;
                    }

                    Bundle arguments = new Bundle();
                    arguments.putSerializable("filterContext", filterContext);
                    arguments.putString("mediaQueryLink", this.mediaQueryLink);
                    arguments.putBoolean("postpone", true);

                    paginatedAdapterFragment.setArguments(arguments);

                    getChildFragmentManager().beginTransaction().add(paginatedAdapterFragment, null).commit();
                    // Running the transaction now attaches the child before its adapter and click
                    // selector are read on the next lines.
                    getChildFragmentManager().executePendingTransactions();

                    ObjectAdapter adapter = paginatedAdapterFragment.getAdapter();
                    ClickListenerSelector clickListenerSelector = paginatedAdapterFragment.getClickListenerSelector();

                    this.adapterClickSelectors.put(adapter, clickListenerSelector);
                    this.paginatedFragments.add(paginatedAdapterFragment);
                    // The row header shows the context's title, and its items come from the
                    // child's adapter, which is also this row's key in adapterClickSelectors.
                    this.resultsAdapter.add(new ListRow(new HeaderItem(filterContext.getTitle()), adapter));
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<HalResponse> loader) {
        new StringBuilder("Loader is reset for loader id: ").append(loader.getId()).toString();
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Returning false leaves typing unhandled, so results change only on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // For example, submitting "news" reloads every row with its own context plus the query
        // "news"; with no rows yet nothing is reloaded.
        for (PaginatedAdapterFragment adapterFragment : this.paginatedFragments) {
            // reload each row with its filter context narrowed by the submitted query
            adapterFragment.reloadWithContext(adapterFragment.getFilterContext().buildUpon().query(query).build());
        }
        return false;
    }

    @Override
    public void onStop() {
        // Releases the background manager that onStart attached to the window.
        this.backgroundManager.release();

        super.onStop();
    }

    /**
     * Listener called when an item in Leanback has been clicked.
     */
    public class ItemViewClickListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            Row r = (Row)row;
            ClickListenerSelector clickListenerSelector = null;

            // Only list rows can map to a selector, because the map is keyed by row adapter;
            // clicks in rows without an entry are ignored.
            if (row instanceof ListRow) {
                clickListenerSelector =
                        (ClickListenerSelector)adapterClickSelectors.get(((ListRow)r).getAdapter());

                if (clickListenerSelector != null) {
                    clickListenerSelector.onItemClicked(itemViewHolder, item, rowViewHolder, r);
                }
            }
        }
    }
}
