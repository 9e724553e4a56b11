package fi.lanrovia.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A CheckBox whose text resource is shown in the server's translation.
 */
public class ServerCheckBox extends AppCompatCheckBox {
    public ServerCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        ServerText.apply(this, attrs);
    }
}
