/*
 * Inflates a focusable text card per programme and binds the programme as the view's tag, which
 * the click wrapper uses. A click reaches clickListener only when a listener is set and the tag is
 * non-null, so empty slots and unbound views do nothing.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

/**
 * One programme slot of a now/next row: start time and name, or "no programme" for an empty slot.
 * The clicked view carries its programme as tag.
 */
public class GridProgramPresenter extends Presenter {
    /**
     * Read at click time, so a listener set after the views exist still takes effect.
     */
    public View.OnClickListener clickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_text_card, parent, false);
        view.setFocusable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null && view.getTag() != null) {
                    clickListener.onClick(view);
                }
            }
        });
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        TextView textView = (TextView) viewHolder.view.findViewById(R.id.card_text_view);
        ProgramMedia program = (ProgramMedia) item;
        // The tag is set even for a null item, clearing the programme of a recycled view.
        viewHolder.view.setTag(program);
        if (program == null) {
            textView.setText(StringService.Companion.getText(viewHolder.view.getContext(), R.string.tv_no_program));
        } else {
            // Shows the start time in the device time format, a space, then the programme name.
            textView.setText(DateFormatHelper.getTimeFormat(viewHolder.view.getContext()).print(program.mStartTime)
                    + " " + program.getName());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Cleared so a click on an unbound view is ignored by the wrapper in onCreateViewHolder.
        viewHolder.view.setTag(null);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
