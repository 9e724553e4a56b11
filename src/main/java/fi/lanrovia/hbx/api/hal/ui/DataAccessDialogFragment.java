package fi.lanrovia.hbx.api.hal.ui;

import androidx.fragment.app.DialogFragment;

import fi.lanrovia.hbx.api.hal.data.ChannelMediaHolder;

import org.koin.java.KoinJavaComponent;

/**
 * Base for the dialogs that change data: the shared channel holder and closing the dialog.
 */
public abstract class DataAccessDialogFragment extends DialogFragment
{
    public ChannelMediaHolder getChannelMediaHolder()
    {
        return KoinJavaComponent.get(ChannelMediaHolder.class);
    }

    /**
     * Closes the dialog, or pops it from the back stack when it was shown as a page.
     */
    public void popOut()
    {
        dismissAllowingStateLoss();
    }
}
