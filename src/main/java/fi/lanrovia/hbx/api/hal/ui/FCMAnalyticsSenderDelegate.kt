/*
 * Wraps Firebase Analytics for one activity, turning media play, purchase, search and item-view
 * actions into named events with parameter bundles. Each send goes through sendFCMEvent, and the
 * analytics instance is fetched only on the first send or screen call.
 */
package fi.lanrovia.hbx.api.hal.ui

import android.app.Activity
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import fi.lanrovia.hbx.api.hal.datastructures.Media

class FCMAnalyticsSenderDelegate(private val activity : Activity) {
  object Event {
    val MEDIA_PLAY = "media_play"
    val MEDIA_RECORD = "media_record"
    val MEDIA_STOP_RECORDING = "media_stop_recording"
  }

  private val firebaseAnalyticsLazy : Lazy<FirebaseAnalytics> = lazy { FirebaseAnalytics.getInstance(activity) }

  fun sendFCMEvent(event : String, bundle : Bundle) {
    firebaseAnalyticsLazy.value.logEvent(event, bundle)
  }

  fun setCurrentScreen(screenName : String) {
    // Reports the activity's runtime class name as the screen class next to the given screen name.
    firebaseAnalyticsLazy.value.setCurrentScreen(activity, screenName, activity::class.java.simpleName)
  }

  fun sendMediaPlayEvent(media : Media) {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, media.resourceHref)
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, media.name)
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, media.getTypeString())
    sendFCMEvent(Event.MEDIA_PLAY, bundle)
  }

  /**
   * The media string becomes the transaction id, and the coupon parameter is added only when one
   * is given.
   */
  fun sendPurchaseEvent(media : String, coupon : String? = null) {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, media)
    if (coupon != null) {
      bundle.putString(FirebaseAnalytics.Param.COUPON, coupon)
    }
    sendFCMEvent("ecommerce_purchase", bundle)
  }

  fun sendSearchEvent(searchTerm : String) {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm)
    sendFCMEvent(FirebaseAnalytics.Event.SEARCH, bundle)
  }

  /**
   * Null media is ignored without logging anything. Otherwise the type string goes under
   * CONTENT_TYPE, while sendMediaPlayEvent puts it under ITEM_CATEGORY.
   */
  fun sendViewItemEvent(media : Media?) {
    if (media == null) return

    sendViewItemEvent(media.resourceHref, media.name, media.getTypeString())
  }
  fun sendViewItemEvent(resource : String, name : String, type : String) {
    val bundle = Bundle()
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, resource)
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
    sendFCMEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
  }
}
