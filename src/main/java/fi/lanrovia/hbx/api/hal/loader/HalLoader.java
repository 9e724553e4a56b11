/*
 * Adapts a HalRequest to the androidx loader framework. loadInBackground runs the request on the
 * worker thread, and deliverResult keeps every result it passes on. On later starts,
 * onStartLoading hands back the kept response instead of repeating the request.
 */
package fi.lanrovia.hbx.api.hal.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Runs a HalRequest off the main thread and keeps its response for the loader's lifetime.
 */
public class HalLoader extends AsyncTaskLoader<HalResponse> {
    private final HalRequest request;
    private HalResponse response;

    public HalLoader(Context context, HalRequest request) {
        super(context);
        this.request = request;
    }

    @Override
    protected void onStartLoading() {
        if (response != null) {
            deliverResult(response);
        } else {
            forceLoad();
        }
    }

    @Override
    public HalResponse loadInBackground() {
        return request.execute(getContext());
    }

    @Override
    public void deliverResult(HalResponse data) {
        response = data;
        super.deliverResult(data);
    }
}
