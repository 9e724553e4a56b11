/*
 * Stands in for the support library's FragmentActivity (com.android.support, not on Maven Central), which
 * Glide 3's with(...) overloads and RequestManagerRetriever's instanceof check name. The app uses androidx,
 * so no activity is one and Glide takes its plain-Activity path.
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
