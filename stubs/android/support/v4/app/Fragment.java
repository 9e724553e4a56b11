/*
 * Stands in for the support library's Fragment (com.android.support, not on Maven Central), which Glide 3's
 * with(...) overloads and RequestManagerRetriever name. The app uses androidx, so nothing creates one.
 */
package android.support.v4.app;

public class Fragment {
}
