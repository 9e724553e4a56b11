/*
 * Fills a leanback details description with a program's title, its start date and time, and its
 * description. The subtitle joins the date format and the context-based time format with a space;
 * a null item leaves the views unchanged.
 */
package fi.lanrovia.hbx.api.client.tv.presenter;

import android.content.Context;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.google.common.base.Preconditions;

import fi.lanrovia.hbx.api.client.util.DateFormatHelper;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;

public class ProgramDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
    public Context context;

    public ProgramDescriptionPresenter(Context context) {

        // The context is needed for the time format, so a null context fails here with
        // NullPointerException.
        this.context = Preconditions.checkNotNull(context);
    }

    @Override
    public void onBindDescription(ViewHolder vh, Object item) {
        ProgramMedia program = (ProgramMedia) item;

        if (program != null) {
            String dateTime = new StringBuilder()
                    .append(DateFormatHelper.getDateFormat().print(program.getMStartTime()))
                    .append(" ")
                    .append(DateFormatHelper.getTimeFormat(context).print(program.getMStartTime()))
                    .toString();

            vh.getTitle().setText(program.getTitle());
            vh.getSubtitle().setText(dateTime);
            vh.getBody().setText(program.getDescription());
        }
    }
}
