/*
 * Lists the user's schedule subscriptions, loaded from the HAL service in the background. init
 * starts an RRAsyncHALContentTask that builds a SubscriptionRVAdapter; when the task reports back
 * with the matching task id, the adapter is kept, given this fragment as click listener and set on
 * the RecyclerView. The view may be created before or after the data arrives, so onCreateView sets
 * whatever adapter exists, possibly null, and onResume refreshes it once loaded.
 */
package fi.lanrovia.hbx.api.client.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.displaybitmaps.util.ImageFetcher;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.HttpClientHelper;
import fi.lanrovia.hbx.api.client.util.ImageFetcherHelper;
import fi.lanrovia.hbx.api.hal.data.adapters.SubscriptionRVAdapter;
import fi.lanrovia.hbx.api.hal.data.adapters.viewholders.MediaLayoutSelector;
import fi.lanrovia.hbx.api.hal.datastructures.Subscription;
import fi.lanrovia.hbx.api.hal.tasks.RRAsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;
import fi.lanrovia.hbx.api.hal.transform.HalResourceTransformFactory;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

public class SubscriptionFragment extends DataAccessFragment implements View.OnClickListener {

    public RecyclerView             subscriptionList;
    public SubscriptionRVAdapter subscriptionAdapter;
    public LinearLayoutManager      layoutManager;

    /**
     * Pixel height from the channel_image_height dimension, used to size the image fetcher built
     * in onCreate.
     */
    public int                      imageHeight;
    /**
     * Created in onCreate, which runs before the activity's initData, so the fetcher exists when
     * getMediaData hands it to the task.
     */
    public ImageFetcher             imageFetcher;

    public SubscriptionFragment() {

        super();

    }

    /**
     * Returns a fragment with an empty arguments bundle; nothing is read from it in this class.
     */
    public static SubscriptionFragment newInstance() {

        SubscriptionFragment fragment = new SubscriptionFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;

    }

    public void getMediaData() {

        // The task builds an adapter of the given class, reports back to this fragment, uses a
        // multiple-choice list row layout, turns list entries into Subscription objects and tags
        // its result with async_task_media_base.
        RRAsyncHALContentTask<SubscriptionRVAdapter> task = new RRAsyncHALContentTask<>(
                            SubscriptionRVAdapter.class,
                            this,
                            new MediaLayoutSelector(android.R.layout.simple_list_item_multiple_choice),
                            new HalResourceTransformFactory(getActivity()).getListTransformForClass(Subscription.class),
                            R.id.async_task_media_base);

        task.setImageFetcher(imageFetcher);

        // Runs on the thread pool so it is not queued behind other AsyncTasks; the service URL and
        // two HAL string resources are passed as the task parameters.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HttpClientHelper.getServiceUrl(getActivity()), getString(R.string.hal_subscriptions), getString(R.string.hal_favorite_schedule_subscriptions));

    }

    @Override
    public void init() {

        getMediaData();

    }

    @Override
    public boolean onAsyncHALContentTaskDone(int taskId, ReadableRepresentationAdapter query, ReadableRepresentation representation) {

        // After the superclass handles the result, only this fragment's task id is acted on; its
        // query object is the adapter the task built, so it is cast back, and subscriptionList
        // must exist by then. The result is false in every case.
        super.onAsyncHALContentTaskDone(taskId, query, representation);

        if (taskId == R.id.async_task_media_base) {
            subscriptionAdapter = (SubscriptionRVAdapter) query;
            subscriptionAdapter.setOnClickListener(this);
            subscriptionList.setAdapter(subscriptionAdapter);
        }

        return false;

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        imageHeight = getResources().getDimensionPixelSize(R.dimen.channel_image_height);
        imageFetcher = ImageFetcherHelper.INSTANCE.getImageFetcher(getActivity(), 0, imageHeight);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View v   = inflater.inflate(R.layout.fragment_rv_subscription_list, container, false);
        subscriptionList = (RecyclerView) v.findViewById(R.id.subscription_list);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getActivity()) {

            // Auto-measure lets the list size itself to its content, such as inside a wrap-content
            // parent.
            @Override
            public boolean isAutoMeasureEnabled() {

                return true;

            }

        };

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        subscriptionList.setLayoutManager(layoutManager);
        // Fixed size tells RecyclerView that adapter changes leave the list's own bounds
        // unchanged, so it can skip relayout of the list itself.
        subscriptionList.setHasFixedSize(true);

        // Null on the first creation, when onAsyncHALContentTaskDone sets it later; a recreated
        // view gets the already loaded adapter back.
        subscriptionList.setAdapter(subscriptionAdapter);

        return v;

    }

    @Override
    public void onDetach() {

        super.onDetach();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Rebinds the rows on each resume once data has loaded; before that the adapter is null
        // and nothing happens.
        if (subscriptionAdapter != null) subscriptionAdapter.notifyDataSetChanged();

    }


}
