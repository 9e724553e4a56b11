/*
 * Fills a WebView with the description_layout string resource wrapped around a text with non-ASCII
 * and percent characters, then checks the HTML and encoding Robolectric's shadow recorded for
 * loadDataWithBaseURL.
 */
package fi.lanrovia.hbx.api.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import fi.lanrovia.hbx.api.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewHelperTest {

    @Test
    public void fillsTheDescriptionLayoutResource() {
        Context context = RuntimeEnvironment.getApplication();
        WebView view = new WebView(context);

        WebViewHelper.setWebViewContent(view, context, R.string.description_layout, "Ääni 100%");

        String data = shadowOf(view).getLastLoadDataWithBaseURL().data;
        // The text must appear in the body exactly as given, Ä and % included, and the page must
        // start with the html tag.
        assertTrue(data, data.startsWith("<html>") && data.contains("<body>Ääni 100%</body>"));
        // The data is loaded as utf-8, which the Ä needs.
        assertEquals("utf-8", shadowOf(view).getLastLoadDataWithBaseURL().encoding);
    }
}
