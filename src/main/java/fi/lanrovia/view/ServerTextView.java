package fi.lanrovia.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;


/**
 * A TextView whose text resource is shown in the server's translation.
 */
public class ServerTextView extends AppCompatTextView {
    public ServerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ServerText.apply(this, attrs);
    }
}
