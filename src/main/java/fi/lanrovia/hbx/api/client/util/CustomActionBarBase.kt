/*
 * Ties an activity's support action bar to a scrolling view. As an ObservableScrollView scrolls,
 * the bar background fades from transparent to the actionbar_background color, and a
 * SwipeRefreshLayout is enabled only while the view is at the top. setUpScrollFade and
 * setUpSwipeRefresh must run first to find those views; until then the scroll-driven methods have
 * nothing to act on. After a refresh, refreshView blocks pull-to-refresh for a fixed time through
 * isRateLimited, which onScrollChanged checks before enabling it again.
 */
package fi.lanrovia.hbx.api.client.util

import android.annotation.TargetApi
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.ScrollState
import com.github.ksoichiro.android.observablescrollview.ScrollUtils
import com.google.common.primitives.Floats
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.ui.widgets.ComponentFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class CustomActionBarBase(activity: AppCompatActivity) : ObservableScrollViewCallbacks {

    var scrollView: ObservableScrollView? = null

    /**
     * Read once in init, so a support action bar set on the activity later is not picked up.
     */
    val actionBar: ActionBar?
    var activity: AppCompatActivity = activity
    var scrollFadeActive = false
    open var isRateLimited = false
    var fragment: Fragment? = null
    var swipeRefreshLayout: SwipeRefreshLayout? = null

    /**
     * Uses the main dispatcher, so the delayed re-enable in refreshView touches views on the UI
     * thread.
     */
    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    init {
        actionBar = (activity as AppCompatActivity).supportActionBar
    }

    fun getActionBarColor(): Int {
        // From API 23 the theme-aware overload resolves the color; older releases use the
        // single-argument one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) activity.resources.getColor(R.color.actionbar_background, activity.theme) else activity.resources.getColor(R.color.actionbar_background)
    }

    open fun onResume() {
    }

    open fun onPause() {
    }

    override fun onDownMotionEvent() {
    }

    /**
     * Sets up custom actionbar.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    open fun setupActionBar() {
        actionBar?.elevation = 0f
    }

    override fun onScrollChanged(scrollY: Int, firstScroll: Boolean, dragging: Boolean) {
        // At the top the pull gesture is enabled again and any spinner is stopped, unless a recent
        // refresh is still rate-limited. Any scroll away from the top disables the gesture.
        if (scrollY <= 0) {
            if (!isRateLimited) {
                swipeRefreshLayout?.isEnabled = true
                swipeRefreshLayout?.isRefreshing = false
            }
        } else if (scrollY > 0) {
            swipeRefreshLayout?.isEnabled = false
        }

        val color = getActionBarColor()
        // Alpha grows by 0.01 per pixel and is capped at 1, so scrollY 40 gives 0.4 and 100 or
        // more gives a fully opaque bar.
        val alpha = Floats.min(1f, (scrollY * 0.01).toFloat())
        actionBar?.let {
            actionBar.setBackgroundDrawable(ColorDrawable(ScrollUtils.getColorWithAlpha(alpha, color)))
        }
    }

    override fun onUpOrCancelMotionEvent(scrollState: ScrollState?) {
    }

    fun refreshView(frag: Fragment) {
        swipeRefreshLayout?.let { swipe ->
            fragment = frag

            // If no pull is in progress, the gesture is only switched off; onScrollChanged turns
            // it back on once the view is scrolled to the top.
            if (!swipe.isRefreshing) {
                swipe.isEnabled = false
                swipe.clearAnimation()
            } else {
                (fragment as? ComponentFragment)?.refreshComponents()
                swipe.setRefreshing(false)
                swipe.isEnabled = false
                // short rate limit
                isRateLimited = true
                scope.launch {
                    delay(7000)
                    // After 7 seconds the gesture comes back only if the view is at the top; a
                    // missing scroll view counts as the top.
                    swipe.isEnabled = (scrollView?.scrollY ?: 0) <= 0
                    isRateLimited = false
                }
            }
        }
    }

    fun resetActionbarBackground() {
        if (!scrollFadeActive) return

        val color = getActionBarColor()
        // Applies the same alpha formula as onScrollChanged, using the current scroll position.
        val alpha = Floats.min(1f, ((scrollView?.scrollY ?: 0) * 0.01).toFloat())
        actionBar?.let {
            actionBar.setBackgroundDrawable(ColorDrawable(ScrollUtils.getColorWithAlpha(alpha, color)))
        }
    }

    fun setSolidActionbar() {
        if (!scrollFadeActive) return
        val color = getActionBarColor()
        actionBar?.setBackgroundDrawable(ColorDrawable(color))
    }

    fun setUpScrollFade(view: View, observableId: Int) {
        actionBar?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))

        // A non-safe cast, so this throws if the id is missing or is not an ObservableScrollView.
        // setUpSwipeRefresh instead leaves its field null.
        scrollView = view.findViewById<View>(observableId) as ObservableScrollView
        scrollView?.let {
            scrollFadeActive = true
            it.setScrollViewCallbacks(this)
        }
    }

    fun setUpSwipeRefresh(view: View, swipeId: Int) {
        swipeRefreshLayout = view.findViewById<View>(swipeId) as? SwipeRefreshLayout
    }

    interface CustomActionbar {
        fun setupActionBar()
        fun setUpScrollFade()
    }

}
