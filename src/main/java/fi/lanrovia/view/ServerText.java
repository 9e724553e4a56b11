package fi.lanrovia.view;

import android.util.AttributeSet;
import android.widget.TextView;

import fi.lanrovia.hbx.api.hal.data.StringService;

final class ServerText {
    private ServerText() {
    }

    /**
     * Replaces the android:text of the layout, when it names a string resource, with the server's
     * text for that resource.
     */
    static void apply(TextView view, AttributeSet attrs) {
        int id = attrs == null ? 0 : attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (id != 0) {
            view.setText(StringService.Companion.getText(view.getContext(), id));
        }
    }
}
