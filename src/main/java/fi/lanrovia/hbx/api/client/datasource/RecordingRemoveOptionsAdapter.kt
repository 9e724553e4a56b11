/*
 * Binds each RecordingTargetOption to a row and makes its check box a choice between
 * REMOVE_RECORDING and the selection the option had when the adapter was created. Those first
 * selections are recorded by position, so the options list must keep its order and size for the
 * adapter's life.
 */
package fi.lanrovia.hbx.api.client.datasource

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.databinding.RecordingRemoveOptionListItemBinding
import fi.lanrovia.hbx.api.client.ui.details.RecordingTargetOption

/**
 * One check box per target holding the recording. Checking selects REMOVE_RECORDING;
 * unchecking gives the row back the selection it had, which removes nothing.
 */
class RecordingRemoveOptionsAdapter(context: Context, private val options: List<RecordingTargetOption>) :
        RecyclerView.Adapter<RecordingRemoveOptionsAdapter.OptionViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val initialSelections = options.map { it.selection }

    class OptionViewHolder(val binding: RecordingRemoveOptionListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder =
            OptionViewHolder(DataBindingUtil.inflate(inflater, R.layout.recording_remove_option_list_item, parent, false))

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val option = options[position]
        val checkBox = holder.binding.cbRecordingLocation
        holder.binding.setRecordingTargetOption(option)
        // Applies the option to the row at once, before the check box state below is set.
        holder.binding.executePendingBindings()

        // Clears the listener left by the row's previous use first, so setting isChecked does not
        // call select on this option or on the old one.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = option.selection == RecordingTargetOption.Selection.REMOVE_RECORDING
        // Only favourite recordings can be ticked; the other rows show their state read-only.
        checkBox.isEnabled = option.isFavoriteRecording
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            option.select(if (isChecked) RecordingTargetOption.Selection.REMOVE_RECORDING else initialSelections[position])
        }
    }
}
