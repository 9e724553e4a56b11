/*
 * Adapts a view click into a call on Listener that carries the fixed clickId, so one listener can
 * serve many views and tell them apart by id.
 */
package fi.lanrovia.hbx.api.client.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener {
    public final Listener listener;
    public final int clickId;
    public OnClickListener(Listener listener, int clickId) {
        this.listener = listener;
        this.clickId = clickId;
    }
    @Override
    public void onClick(android.view.View view) {
        listener._internalCallbackOnClick(clickId, view);
    }

    public interface Listener {
        void _internalCallbackOnClick(int clickId, android.view.View callbackArg_0);
    }
}
