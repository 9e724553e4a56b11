/*
 * Reads a product's name, price and currency as strings, each empty when absent.
 */
package fi.lanrovia.hbx.api.hal.datastructures

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

/**
 * An on-demand product (rental or purchase) with its price.
 */
class Product(productRR: ReadableRepresentation) : HalResource(productRR) {
    val name: String = productRR.getValue("name", "") as String
    val price: String = productRR.getValue("price", "") as String
    val currency: String = productRR.getValue("currency", "") as String
    /**
     * Falls back to the raw price when the resource has no formatted price.
     */
    val formattedPrice: String = productRR.getValue("formattedPrice", price) as String
}
