/*
 * RecyclerView adapter that shows a list of DateTime values as selectable items. The item for
 * today's date gets a localized "today" string; the others get the weekday and date on two lines.
 * Each item view is itself a TextView whose tag holds its ViewHolder. The adapter is also each
 * item's click listener: it passes the clicked date to an OnDateClickListener, records its
 * position as selected and rebinds every item, so only that position shows as selected.
 */
package fi.lanrovia.hbx.api.hal.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import fi.lanrovia.alcom.R;
import fi.lanrovia.hbx.api.hal.data.StringService;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class DateTimeAdapter extends RecyclerView.Adapter implements View.OnClickListener
{
    public interface OnDateClickListener
    {
        void onDateClick(DateTime date);
    }
    
    public Context context;
    public List dateList;
    public int itemLayoutId;
    public DateTimeFormatter dateFormatter;
    public DateTime today;
    public DateTimeFormatter dayOfWeekFormatter;

    public OnDateClickListener dateClickListener;
    /**
     * Starts at 0, so the first item is shown as selected until a click changes it.
     */
    public int selectedPosition;
    
    public DateTimeAdapter(Context context, @NonNull List list, DateTimeFormatter dateFormatter, int itemLayoutId)
    {
        this.context = context;
        this.dateFormatter = dateFormatter;
        this.dateList = list;
        this.itemLayoutId = itemLayoutId;
        // Computed once, at construction, as the start of the current day in the default time
        // zone; binding compares each date's start of day against it.
        this.today = new DateTime().withTimeAtStartOfDay();
        
        this.dayOfWeekFormatter = new DateTimeFormatterBuilder().appendDayOfWeekText().toFormatter();
        // When no date formatter is passed, the default prints, for example, "5 Mar": no zero
        // padding, and a locale-dependent short month. The
        // weekday formatter prints the full name, such as "Tuesday".
        if (this.dateFormatter == null)
            this.dateFormatter = new DateTimeFormatterBuilder().appendDayOfMonth(1).appendLiteral(' ').appendMonthOfYearShortText().toFormatter();
    }
    
    
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public TextView textView;
        public DateTime date;
        
        public ViewHolder(View v)
        {
            super(v);
            
            // The cast requires the root view of the item layout to be a TextView.
            textView = (TextView) v;
        }
    }
    
    @Override
    public int getItemCount()
    {
        return dateList.size();
    }
    
    @Override
    public int getItemViewType(int position)
    {
        return super.getItemViewType(position);
    }
    
    // Create new recycler view
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutId, parent, false);
        

        ViewHolder holder = new ViewHolder(v);
        
        v.setOnClickListener(this);
        // The tag lets onClick find the holder, and through it the date and adapter position, from
        // the clicked view alone.
        v.setTag(holder);
        
        return holder;
    }
    
    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // RecyclerView calls this generic overload; the cast hands the work to the typed overload
        // below.
        this.onBindViewHolder((ViewHolder) holder, position);
    }
    
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        
        holder.date = (DateTime) dateList.get(position);
        // Comparing start of day with start of day ignores the time, so a date at 14:30 today and
        // one at midnight today both get the today label.
        if (holder.date.withTimeAtStartOfDay().compareTo(today) == 0)
        {
            holder.textView.setText(StringService.Companion.getText(context, R.string.generic_today));
        }
        else
        {
            // The two lines are joined by a carriage return and line feed, with the weekday name
            // first and the date formatter's output second.
            holder.textView.setText(dayOfWeekFormatter.print(holder.date)+"\r\n"+dateFormatter.print(holder.date));
        }
        
        holder.textView.setSelected(position == selectedPosition);
    }
    
    
    /**
     * The list reference replaces the old one without copying, and every item is rebound.
     * selectedPosition is kept, so the same index stays selected in the new list.
     */
    public void setDateList(@NotNull List dateList)
    {
        this.dateList = dateList;
        this.notifyDataSetChanged();
    }
    
    @Override
    public void onClick(View v)
    {
        // The listener is told first. Then the holder's current adapter position becomes selected,
        // and notifyDataSetChanged rebinds every item, which clears the old selection.
        dateClickListener.onDateClick(((ViewHolder) v.getTag()).date);
        this.selectedPosition = ((ViewHolder)v.getTag()).getAdapterPosition();
        v.setSelected(true);
        this.notifyDataSetChanged();
    }
    
    public void setOnDateClickListener(OnDateClickListener listener)
    {
        this.dateClickListener = listener;
    }
}
