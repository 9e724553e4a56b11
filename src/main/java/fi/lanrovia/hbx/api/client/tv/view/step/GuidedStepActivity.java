package fi.lanrovia.hbx.api.client.tv.view.step;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.hal.data.StringService;
import fi.lanrovia.hbx.api.hal.ui.tv.TVDataAccessActivity;

/**
 * Asks to confirm the step named by the "action" extra; confirming sign-out signs out.
 */
public class GuidedStepActivity extends TVDataAccessActivity {
    public static final String KEY_ACTION = "action";

    public enum Action {
        LOGOUT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            GuidedStepSupportFragment.addAsRoot(this, new LogoutStepFragment(), android.R.id.content);
        }
    }

    @Override
    public void initData() {}

    public static class LogoutStepFragment extends GuidedStepSupportFragment {
        private static final long ACTION_CONFIRM = 1;
        private static final long ACTION_CANCEL = 2;

        @NonNull
        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            return new GuidanceStylist.Guidance(StringService.Companion.getText(getActivity(), R.string.tv_sign_out),
                    StringService.Companion.getText(getActivity(), R.string.tv_sign_out_confirm), null, null);
        }

        @Override
        public void onCreateActions(@NonNull List<GuidedAction> actions, Bundle savedInstanceState) {
            actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_CONFIRM)
                    .title(StringService.Companion.getText(getActivity(), R.string.tv_sign_out)).build());
            actions.add(new GuidedAction.Builder(getActivity()).id(ACTION_CANCEL)
                    .title(StringService.Companion.getText(getActivity(), R.string.general_cancel)).build());
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            if (action.getId() == ACTION_CONFIRM) {
                getActivity().setResult(RESULT_OK);
                ((TVDataAccessActivity) getActivity()).signOut();
            }
            getActivity().finish();
        }
    }
}
