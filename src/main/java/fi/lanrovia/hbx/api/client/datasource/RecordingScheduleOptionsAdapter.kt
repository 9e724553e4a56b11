package fi.lanrovia.hbx.api.client.datasource

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.databinding.RecordingOptionListItemBinding
import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption

/**
 * One check box per recording target. Checked means the programme is recorded there: a target
 * that already records or subscribes keeps its selection, a newly checked one records once (or
 * subscribes when the target only offers a subscription); unchecking selects DO_NOT_RECORD. The
 * error of a failed request shows on its row.
 */
class RecordingScheduleOptionsAdapter(activity: Activity, private val options: List<RecordingTargetOption>) :
        RecyclerView.Adapter<RecordingScheduleOptionsAdapter.OptionViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(activity)
    private val initialSelections = options.map { it.selection }

    class OptionViewHolder(val binding: RecordingOptionListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder =
            OptionViewHolder(DataBindingUtil.inflate(inflater, R.layout.recording_option_list_item, parent, false))

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val option = options[position]
        val checkBox = holder.binding.cbRecordingLocation
        holder.binding.setRecordingTargetOption(option)
        holder.binding.executePendingBindings()

        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = option.selection == RecordingTargetOption.Selection.RECORD
                || option.selection == RecordingTargetOption.Selection.SUBSCRIBE
        checkBox.isEnabled = option.hasRecordingOption || option.hasSubscriptionOption
        checkBox.error = option.error
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            val initial = initialSelections[position]
            option.select(when {
                !isChecked -> RecordingTargetOption.Selection.DO_NOT_RECORD
                initial == RecordingTargetOption.Selection.RECORD || initial == RecordingTargetOption.Selection.SUBSCRIBE -> initial
                option.recordingOption != null -> RecordingTargetOption.Selection.RECORD
                else -> RecordingTargetOption.Selection.SUBSCRIBE
            })
            checkBox.error = null
        }
    }
}
