package fi.lanrovia.hbx.api.hal.datastructures.forms

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

/**
 * The PIN-signed purchase form of a title: a product option and optionally a voucher code.
 */
class PurchaseIntentForm(formRR: ReadableRepresentation) : AuthIntentForm(formRR) {
    var selectedProduct: Int
        get() = options.filter { it.type == Option.Type.PRODUCT }.indexOf(selectedOption)
        set(index) { selectedOption = options.filter { it.type == Option.Type.PRODUCT }[index] }

    fun setVoucherCode(voucherCode: String) {
        formValues["voucher"] = voucherCode
    }

    /**
     * The form takes a voucher code when it describes a "voucher" property.
     */
    fun hasVoucher(): Boolean = mProperties.containsKey("voucher")
}
