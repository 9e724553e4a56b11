/*
 * Runs HAL requests through a HalReader built with "xrtv" on Dispatchers.Default and wraps each
 * response with that reader and a caller-given task id in QueryData. getHal follows a chain of
 * hrefs through walkLinks and returns the final result. deleteRecordAsync and sendFormAsync each
 * make one request and return a Deferred. populateSessionConstraints builds a constraints Bundle
 * from a representation and attaches it to an Intent.
 */
package fi.lanrovia.hbx.api.hal.tasks

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation
import fi.lanrovia.hbx.api.hal.HalReader
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm
import fi.lanrovia.hbx.api.mediaplayer.SessionConstraints
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class HalAPI {
    /**
     * The task id is carried unchanged so callers can match a result to its request; responseRR
     * stays null when no request was made, as with an empty params array.
     */
    data class QueryData(val responseRR: ReadableRepresentation?, val halReader: HalReader, val taskId: Int)
    companion object {
        val TAG: String = HalAPI::class.java.simpleName

        // The first entry is fetched (or posted to when data is given); the remaining entries are followed as rel links.
        fun walkLinks(reader: HalReader, taskId: Int, params: Array<out String>, data: String?): QueryData {
            var result = QueryData(null, reader, taskId)
            var rr: ReadableRepresentation? = null
            var dta = data
            for( href in params){
                // Once a representation exists, the next entry is resolved as a rel against it; if
                // a step yields null, the following entry is fetched again as a plain href.
                if( rr == null){
                    if( dta != null) {
                        result = QueryData(reader.postHal(href, dta), reader, taskId)
                        // Clearing the data means only the first request posts, e.g. ["/a",
                        // "next"] with data posts to /a, then follows rel "next".
                        dta = null
                        rr = result.responseRR
                    }
                    else {
                        result = QueryData(reader.getHal(href), reader, taskId)
                        rr = result.responseRR
                    }
                } else {
                    result = QueryData(reader.getHalFromRelLink(rr, href), reader, taskId)
                    rr = result.responseRR
                }
            }

            // Holds the last step's result, so earlier responses are dropped.
            return result
        }

        suspend fun deleteRecordAsync(context: Context, link: Link, taskId: Int = 0): Deferred<QueryData> {
            // coroutineScope and withContext both wait for their async child, so the returned
            // Deferred is already complete.
            return coroutineScope {
                withContext(Dispatchers.Default ) {
                    async{
                        val reader = HalReader( context, "xrtv")
                        // The DELETE goes straight to the link's href, with no link walking.
                        val rr = reader.getHal( method = HalReader.RequestMethod.DELETE, link.href)
                        return@async QueryData(rr,reader, taskId)
                    }
                }
            }
        }

        suspend fun getHal(context: Context, params: Array<out String>, taskId: Int = 0): QueryData{
            val result = coroutineScope {
                    withContext(Dispatchers.Default ) {
                        async {
                            val reader = HalReader( context, "xrtv")
                            val result = walkLinks(reader, taskId, params, null)
                            return@async result
                        }
                    }
            }
            // Awaiting here gives callers a finished QueryData instead of a Deferred.
            return result.await()
        }

        fun populateSessionConstraints(taskRR: ReadableRepresentation, intent: Intent): Bundle {
            val extras = intent.extras ?: null
            val constraints = SessionConstraints.populateSessionConstraints(taskRR)
            // Receivers read the constraints under this key; the same Bundle is also returned.
            intent.putExtra("session_constraint_bundle", constraints)
            return constraints
        }

        suspend fun sendFormAsync(context: Context, intentForm: IntentForm, taskId: Int = 0): Deferred<QueryData> {
            return coroutineScope {
                withContext(Dispatchers.Default) {
                    async {
                        val hal = HalReader(context, "xrtv")
                        return@async QueryData(hal.sendForm(intentForm), hal, taskId)
                    }
                }
            }
        }
    }
}
