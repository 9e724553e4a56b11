package fi.lanrovia.hbx.api.client.datasource

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.databinding.RecordingOptionListItemBinding
import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption

/**
 * One check box per recording target. Checked means the programme is recorded there: once, or as a
 * series when the series box is checked too (or the target only offers a subscription); unchecking
 * selects DO_NOT_RECORD. The error of a failed request shows on its row.
 */
class RecordingScheduleOptionsAdapter(activity: Activity, private val options: List<RecordingTargetOption>) :
        RecyclerView.Adapter<RecordingScheduleOptionsAdapter.OptionViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)

    class OptionViewHolder(val binding: RecordingOptionListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder =
            OptionViewHolder(DataBindingUtil.inflate(inflater, R.layout.recording_option_list_item, parent, false))

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val option = options[position]
        val checkBox = holder.binding.cbRecordingLocation
        holder.binding.setRecordingTargetOption(option)
        holder.binding.executePendingBindings()

        val series = holder.binding.cbRecordingSeries
        checkBox.setOnCheckedChangeListener(null)
        series.setOnCheckedChangeListener(null)
        checkBox.isChecked = option.selection == RecordingTargetOption.Selection.RECORD
                || option.selection == RecordingTargetOption.Selection.SUBSCRIBE
        checkBox.isEnabled = option.hasRecordingOption || option.hasSubscriptionOption
        checkBox.error = option.error
        // a target that can both record and subscribe offers the series as a choice of its own
        series.visibility = if (option.hasRecordingOption && option.hasSubscriptionOption) View.VISIBLE else View.GONE
        series.isChecked = option.selection == RecordingTargetOption.Selection.SUBSCRIBE
        val choose = { _: CompoundButton, _: Boolean ->
            option.select(when {
                !checkBox.isChecked -> RecordingTargetOption.Selection.DO_NOT_RECORD
                series.isChecked || !option.hasRecordingOption -> RecordingTargetOption.Selection.SUBSCRIBE
                else -> RecordingTargetOption.Selection.RECORD
            })
            checkBox.error = null
        }
        checkBox.setOnCheckedChangeListener(choose)
        series.setOnCheckedChangeListener { button, isChecked ->
            if (isChecked && !checkBox.isChecked) checkBox.isChecked = true else choose(button, isChecked)
        }
    }
}
