/*
 * Swaps one of Typeface's static font fields, by reflection, for a typeface loaded from the app's
 * assets, so later reads of that field return the custom font.
 */
package fi.lanrovia.hbx.api.client.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.google.common.base.Strings;

import java.lang.reflect.Field;

public class TypefaceUtil
{
    
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets)
    {
        // A null or empty asset name leaves the default fonts untouched.
        if (Strings.isNullOrEmpty(customFontFileNameInAssets))
        {
            return;
        }
        
        try
        {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);
            
            // The name must match a static field declared on Typeface itself, since set is given a
            // null receiver. Any failure, such as a missing asset or field, is logged and
            // swallowed, leaving the original typeface in place.
            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        }
        catch (Exception e)
        {
            Log.e("TypefaceUtil", "Can not set custom font " + customFontFileNameInAssets + " instead of " + defaultFontNameToOverride + ": " + e.getMessage());
        }
    }
}
