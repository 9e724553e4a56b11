/*
 * Holds the fragment that concrete click listeners use to start activities; a null fragment is
 * rejected with NullPointerException.
 */
package fi.lanrovia.hbx.api.client.tv.listener;

import androidx.fragment.app.Fragment;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class AbstractClickListener implements ClickListener {

    public final Fragment fragment;

    public AbstractClickListener(Fragment fragment) {
        this.fragment = checkNotNull(fragment);
    }

    public Fragment getFragment() {
        return fragment;
    }

}
