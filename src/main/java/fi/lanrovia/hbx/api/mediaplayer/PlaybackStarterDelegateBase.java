/*
 * Turns a Media object, or a HAL link to one, into a playback request by dispatching on the
 * media's runtime type to abstract overloads that subclasses implement. The Link variant first
 * fetches the resource on the thread pool, converts it to Media in the task callback, and then
 * goes through the same dispatch. Null media is logged and dropped, and a Media of any type not
 * tested is ignored.
 */
package fi.lanrovia.hbx.api.mediaplayer;

import android.content.Context;
import android.os.AsyncTask;

import app.util.DebugLog;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.alcom.R;
import fi.lanrovia.hbx.api.hal.HalObjectInstantiator;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.Media;
import fi.lanrovia.hbx.api.hal.datastructures.ProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.RecordingProgramMedia;
import fi.lanrovia.hbx.api.hal.datastructures.VodMedia;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.tasks.ReadableRepresentationAdapter;

public abstract class PlaybackStarterDelegateBase
{
	public Context mContext = null;

	public PlaybackStarterDelegateBase(Context context)
	{
		mContext = context;
	}

	public enum PlaybackLocation
	{
		LOCAL,
		CHROMECAST,
		HICAST
	}

	public abstract PlaybackLocation getPlaybackLocation(Media media);

	public abstract void createPlaybackIntent(ChannelMedia media);

	public abstract void createPlaybackIntent(ProgramMedia media, int taskID);
	public abstract void createPlaybackIntent(VodMedia media, int taskID);
	public abstract void createPlaybackIntent(RecordingProgramMedia media, int taskID);
	public abstract void createTrailerPlaybackIntent(VodMedia media, int taskID);

	/**
	 * The type checks run in order and the first match wins, so RecordingProgramMedia is tested
	 * before ProgramMedia. ChannelMedia is the only branch whose overload takes no task ID.
	 */
	public void createPlaybackIntent(Media media, int taskID)
	{
		if (media == null) {

			DebugLog.formatMessage("No media was set on create playback for task: ", taskID);
			return;
		}

		if (media instanceof RecordingProgramMedia)
		{
			createPlaybackIntent((RecordingProgramMedia) media, taskID);
		}
		else if (media instanceof ProgramMedia)
		{
			createPlaybackIntent((ProgramMedia) media, taskID);
		}
		else if (media instanceof VodMedia)
		{
			createPlaybackIntent((VodMedia) media, taskID);
		}
		else if (media instanceof ChannelMedia)
		{
			createPlaybackIntent((ChannelMedia) media);
		}
	}

	public void createPlaybackIntent(Link link)
	{
		// The callback casts the instantiated object to Media; a null object passes the cast and
		// is logged by the null check in the dispatcher. The fixed ID
		// R.id.async_task_create_playback_session is used both for the task and for the dispatch.
		AsyncHALContentTask task = new AsyncHALContentTask(new AsyncHALContentTaskBase.DummyAsyncHALContentTaskCallbackHandler(mContext)
		{
			@Override
			public boolean onAsyncHALContentTaskDone(int taskID, ReadableRepresentationAdapter dataSource, ReadableRepresentation rr)
			{
				Media media = (Media) HalObjectInstantiator.Companion.getObjectFromReadableRepresentation(rr);

				PlaybackStarterDelegateBase.this.createPlaybackIntent(media, R.id.async_task_create_playback_session);
				return false;
			}
		}, R.id.async_task_create_playback_session);

		// The task is given the link's href string, not the Link itself.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link.getHref());
	}
}
