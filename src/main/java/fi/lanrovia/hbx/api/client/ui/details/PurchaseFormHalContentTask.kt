package fi.lanrovia.hbx.api.client.ui.details

import android.content.Context
import android.widget.Toast

import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.hal.datastructures.forms.PurchaseIntentForm
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask

/**
 * Fetches the purchase form of a movie and asks for the payment: the PIN dialog when the form is
 * PIN-signed (it offers the voucher too when the form takes one), the voucher dialog when the form
 * takes only a voucher. The task reports to the context's callbacks like any other.
 */
class PurchaseFormHalContentTask(private val detailActivity: MovieDetailActivity,
                                 private val media: VodMedia,
                                 context: Context,
                                 taskID: Int) : AsyncHALContentTask(context, taskID) {

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        if (detailActivity.isFinishing || detailActivity.isDestroyed) {
            return
        }
        val formRR = taskRR
        if (formRR == null) {
            Toast.makeText(detailActivity, StringService.getText(detailActivity, R.string.error_server_no_data), Toast.LENGTH_SHORT).show()
            return
        }
        val form = PurchaseIntentForm(formRR)
        if (form.options.none { it.type == IntentForm.Option.Type.PRODUCT } || media.getProducts().isEmpty()) {
            Toast.makeText(detailActivity, StringService.getText(detailActivity, R.string.error_server_no_data), Toast.LENGTH_SHORT).show()
            return
        }
        if (form.payload == null && form.hasVoucher()) {
            detailActivity.showVoucherDialog(media, form)
        } else {
            detailActivity.showNumberDialog(media, form)
        }
    }
}
