/*
 * Utilities that make a WebView's background see-through and load formatted HTML into it. Every
 * path sets a background color of black with alpha 1 out of 255, which is almost fully
 * transparent.
 */
package fi.lanrovia.hbx.api.client.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewHelper
{
    public WebViewHelper()
    {
    }
    
    public static void setWebViewBackgroundTransparent(WebView view, Context context)
    {
        // After each page finishes, the client sets the color again and chooses a hardware layer
        // on KitKat and later, or a software layer before that.
        view.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // The fix to make WebView transparent
                view.setBackgroundColor(Color.argb(1, 0, 0, 0));
                view.setLayerType(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
            }
        });
        
        // The color is also set right away, so the view is see-through before the first
        // page-finished callback.
        view.setBackgroundColor(Color.argb(1, 0, 0, 0));
    }
    
    public static void setWebViewContent(WebView view, Context context, int htmlId, String content)
    {
        // The string resource serves as a format template whose placeholder, such as %s, receives
        // content; a template with no placeholder ignores content.
        String htmlText = context.getString(htmlId);
        htmlText = String.format(htmlText, content);
        
        WebSettings settings = view.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        // The encoding argument makes non-ASCII content decode as UTF-8.
        view.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null);
        
        view.setBackgroundColor(Color.argb(1, 0, 0, 0));
    }
}
