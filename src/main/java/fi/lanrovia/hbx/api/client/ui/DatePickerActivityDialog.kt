/*
 * Shows a dialog-style CalendarView and returns the picked day as epoch millis under
 * ARG_ITEM_SELECTED_DATE. The initial day comes from the same extra and defaults to today's
 * midnight. The selectable range comes from ChannelMediaHolder's EPG bounds, which positive
 * resource day counts can replace. The range is recomputed whenever the holder reports program
 * changes while the window is attached. Picking a different day sets RESULT_OK and finishes; the
 * cancel button or a touch outside finishes without setting a result.
 */
package fi.lanrovia.hbx.api.client.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.CalendarView
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import fi.lanrovia.alcom.R
import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder
import fi.lanrovia.hbx.api.hal.data.StringService
import org.joda.time.DateTime
import org.joda.time.base.BaseDateTime
import org.koin.android.ext.android.inject

class DatePickerActivityDialog : AppCompatActivity(), ChannelMediaHolder.ProgramSetChangedListener, View.OnClickListener, CalendarView.OnDateChangeListener  {

    private lateinit var mDatePicker: CalendarView
    private lateinit var mbtCancel: ImageView

    /**
     * Supplied by Koin injection.
     */
    private val channelMediaHolder: ChannelMediaHolder by inject()

    private var mDateSelected: DateTime? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is tied to window attach and detach, so program updates reach the picker
        // only while it is on screen.
        channelMediaHolder.registerProgramSetChangedListener(this)
    }

    override
    fun onClick(v: View) {
        Log.i(TAG, "asd")
        when (v.getId()) {
            R.id.bt_cancel -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setFinishOnTouchOutside(true)

        setContentView(fi.lanrovia.hbx.api.client.R.layout.activity_date_picker)
        setTitle(StringService.getText(this, fi.lanrovia.hbx.api.client.R.string.navigationinfo_select_date))

        var layoutParams: WindowManager.LayoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;

        var startDate: Long;
        var intent : Intent = getIntent();

        startDate = DateTime.now().withTimeAtStartOfDay().millis
        // The same key is read here as input and written back as the result.
        val currentDate = intent.getLongExtra(ARG_ITEM_SELECTED_DATE, startDate)
        mDateSelected = DateTime(currentDate)


        mbtCancel = findViewById<View>(R.id.bt_cancel) as ImageView
        mDatePicker = findViewById<View>(fi.lanrovia.hbx.api.client.R.id.datePicker) as CalendarView
        // Must follow the findViewById of mDatePicker, since it sets the picker's bounds and the
        // lateinit field would otherwise throw.
        onProgramsUpdated()

        val date = mDateSelected!!.withTimeAtStartOfDay();
        // Sets the day without animation and centres it in the view.
        mDatePicker.setDate(date.millis,false,true)
        mDatePicker.setOnDateChangeListener(this)
        mbtCancel.setOnClickListener(this)
    }

    override fun onSelectedDayChange(calendarView: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        // CalendarView months start at 0 and Joda months at 1, so month 0 becomes January; the
        // current time of day is kept.
        val time = DateTime().withDate(year, month + 1, dayOfMonth);

        // Days are compared at midnight, so tapping the already selected day does nothing. A
        // different day is returned with the current time of day, not midnight.
        if (mDateSelected!!.withTimeAtStartOfDay() != time.withTimeAtStartOfDay()) {
            mDateSelected = time
            val resultIntent = Intent()
            resultIntent.putExtra(ARG_ITEM_SELECTED_DATE, time.millis)
            setResult(Activity.RESULT_OK, resultIntent)

            Toast.makeText(this, "" + time.dayOfMonth + "." + time.monthOfYear + "." + time.year, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        channelMediaHolder.unregisterProgramSetChangedListener(this)
    }

    override fun onProgramsDeleted() {
        onProgramsUpdated()
    }

    /**
     * Both holder bounds must be non-null or the !! throws. A num_max_epg_days above zero replaces
     * the upper bound with midnight that many days ahead, so 7 gives a week from today. A
     * num_retv_days above zero likewise sets the lower bound to midnight that many days back.
     */
    override fun onProgramsUpdated() {
        var max : BaseDateTime = channelMediaHolder.maxAvailEpg!!
        val maxEpgDays = resources.getInteger(fi.lanrovia.hbx.api.client.R.integer.num_max_epg_days)
        if (maxEpgDays>0)
            max = DateTime().withTimeAtStartOfDay().plusDays(maxEpgDays)

        mDatePicker.setMaxDate(max.millis);

        var min : BaseDateTime = channelMediaHolder.minAvailEpg!!
        val reTvDays = resources.getInteger(fi.lanrovia.hbx.api.client.R.integer.num_retv_days)
        if (reTvDays>0)
            min = DateTime.now().withTimeAtStartOfDay().minusDays(reTvDays)

        mDatePicker.setMinDate(min.millis);
    }

    interface DatePickerCallbacks {
        fun onDateSelected()
    }

    companion object {
        val TAG: String = DatePickerActivityDialog::class.java.simpleName

        const val ARG_ITEM_SELECTED_DATE = "date_time"
    }
}
