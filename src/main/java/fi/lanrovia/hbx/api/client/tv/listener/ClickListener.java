/*
 * Callback for a clicked leanback item; the implementations shown cast it.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import androidx.annotation.NonNull;
import androidx.leanback.widget.Presenter;

public interface ClickListener {

    void onClick(@NonNull Object item, @NonNull Presenter.ViewHolder itemViewHolder);

}
