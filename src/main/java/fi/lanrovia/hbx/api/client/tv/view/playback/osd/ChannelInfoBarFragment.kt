/*
 * Shows a channel's title, number, logo and current and next programs in a playback info bar, and
 * draws how far the current program has run. setChannel swaps the ChannelMedia the bar listens to,
 * fills every field from it, and registers the fragment so onProgramsUpdated can refresh the
 * program texts when the channel's program set changes. update asks EPGService for programs when
 * the current or next one is missing, then recomputes the progress bar from the current time. The
 * views are looked up in onCreateView and dereferenced with !!, so setChannel, update and the show
 * methods need the view to exist.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.common.collect.ImmutableList
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.client.util.DateFormatHelper
import fi.lanrovia.hbx.api.hal.data.EPGService
import fi.lanrovia.hbx.api.hal.data.StringService
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter

class ChannelInfoBarFragment : AbstractInfoBarFragment(), ChannelMedia.ProgramSetChangedListener {
    /**
     * Channel whose programs are shown; the fragment stays registered as its listener until
     * setChannel replaces it or the view is destroyed.
     */
    private var channelMedia: ChannelMedia? = null
    private var channelTitle: TextView? = null
    private var channelDesignator: TextView? = null
    private var currentProgramTitle: TextView? = null
    private var currentProgramStart: TextView? = null
    private var currentProgramStop: TextView? = null
    private var currentProgramDescription: TextView? = null
    private var nextProgramTitle: TextView? = null
    private var nextProgramStart: TextView? = null
    private var channelLogo: ImageView? = null
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view: View = inflater.inflate(R.layout.fragment_info_bar_channel, container, false)

        channelTitle = view.findViewById(R.id.channel_bar_title)
        channelDesignator = view.findViewById(R.id.channel_bar_designator)
        currentProgramTitle = view.findViewById(R.id.channel_bar_current_program)
        currentProgramStart = view.findViewById(R.id.channel_bar_current_program_start)
        currentProgramStop = view.findViewById(R.id.channel_bar_current_program_stop)
        currentProgramDescription = view.findViewById(R.id.channel_bar_description)
        nextProgramTitle = view.findViewById(R.id.channel_bar_next_program)
        // No view is looked up for the next program's start, so showNextProgram leaves that text
        // alone while this stays null.
        nextProgramStart = null
        channelLogo = view.findViewById(R.id.channel_bar_logo)
        progressBar = view.findViewById(R.id.channel_bar_progress_bar)

        return view
    }

    override fun onDestroyView() {
        // Unregistering stops program updates from writing into views that are being torn down;
        // the channel reference itself is kept.
        channelMedia?.unregisterProgramSetChangedListener(this)
        super.onDestroyView()
    }

    override fun onProgramsUpdated(channelMedia: ChannelMedia) {
        showCurrentProgram(channelMedia.currentProgram)
        showNextProgram(channelMedia.nextProgram)
    }

    fun setChannel(channelMedia: ChannelMedia?) {
        // The old channel is unregistered before the new one is stored, so only one channel at a
        // time can reach onProgramsUpdated.
        this.channelMedia?.unregisterProgramSetChangedListener(this)
        this.channelMedia = channelMedia
        channelMedia?.registerProgramSetChangedListener(this)

        // A null channel clears every field and shows the empty-text and no-program strings
        // instead.
        if (this.channelMedia == null) {
            channelTitle!!.text = resources.getString(R.string.empty_text)
            channelDesignator!!.text = ""
            setLogo(null, channelLogo, 0)
            showCurrentProgram(null)
            showNextProgram(null)
        } else {
            channelTitle!!.text = this.channelMedia!!.title
            channelDesignator!!.text = this.channelMedia!!.channelNumber
            // The large logo is preferred and the regular logo is the fallback; both may be null.
            val logoUrl: String? = this.channelMedia!!.channelLogoLargeUri ?: this.channelMedia!!.channelLogoUri
            setLogo(logoUrl, channelLogo, resources.getDimensionPixelSize(R.dimen.tv_channel_info_bar_logo_width))
            showCurrentProgram(this.channelMedia!!.currentProgram)
            showNextProgram(this.channelMedia!!.nextProgram)
        }
    }

    override fun update() {

        // Fetch the programs of this channel when the current or the next one is missing
        if (this.channelMedia != null) {
            val currentProgram: ProgramMedia? = this.channelMedia!!.currentProgram
            val nextProgram: ProgramMedia? = this.channelMedia!!.nextProgram
            if (currentProgram == null || nextProgram == null) {
                // The fetch covers just this one channel, wrapped in a single-item list.
                EPGService.runFetchProgramsNowByChannelListData(activity!!, ImmutableList.of<ChannelMedia>(this.channelMedia))
            }
        }

        if (this.channelMedia != null && this.channelMedia!!.currentProgram != null) {
            val program: ProgramMedia = this.channelMedia!!.currentProgram!!
            // Both values are in milliseconds: for a program from 20:00 to 21:00 viewed at 20:15,
            // max becomes 3600000 and progress 900000, a quarter of the bar.
            val programDuration: Long = program.mStopTime.millis - program.mStartTime.millis
            val timeNow: DateTime = DateTime.now()
            val currentTime: Long = timeNow.millis - program.mStartTime.millis
            // A zero or negative length sets both values to 0, so the bar stays empty.
            if (programDuration <= 0) {
                progressBar!!.progress = 0
                progressBar!!.max = 0
            } else {
                // The maximum comes first, since the progress is clamped to the maximum it meets.
                progressBar!!.max = programDuration.toInt()
                // Before the start or after the stop this value falls below 0 or above the
                // maximum, and ProgressBar clamps it into that range.
                progressBar!!.progress = currentTime.toInt()
            }
        } else {
            // Without a current program only the progress is reset; the maximum keeps its last
            // value.
            progressBar!!.progress = 0
        }
    }

    fun showCurrentProgram(program: ProgramMedia?) {
        if (program == null) {
            currentProgramTitle!!.text = StringService.getText(activity, R.string.tv_no_program)
            currentProgramStart!!.text = ""
            currentProgramStop!!.text = ""
            currentProgramDescription!!.text = ""
            // INVISIBLE hides the bar but keeps its space in the layout, so the surrounding text
            // does not shift.
            progressBar!!.visibility = View.INVISIBLE
        } else {
            val timeFormat: DateTimeFormatter = DateFormatHelper.getTimeFormat(activity!!)
            currentProgramTitle!!.text = program.title
            currentProgramStart!!.text = timeFormat.print(program.mStartTime)
            currentProgramStop!!.text = timeFormat.print(program.mStopTime)
            currentProgramDescription!!.text = program.description
            progressBar!!.visibility = View.VISIBLE
        }
    }

    fun showNextProgram(program: ProgramMedia?) {
        // Each view is checked for null, so a layout without the next-program title or start view
        // is tolerated.
        if (nextProgramTitle != null) {
            nextProgramTitle!!.text =  program?.title ?: StringService.getText(activity, R.string.tv_no_program)
        }
        if (nextProgramStart != null) {
            nextProgramStart!!.text = if (program == null) "" else DateFormatHelper.getTimeFormat(activity!!).print(program.mStartTime)
        }
    }
}
