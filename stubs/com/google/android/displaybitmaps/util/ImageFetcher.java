/*
 * Stands in for ImageFetcher of the Android "DisplayingBitmaps" sample (com.google.android.displaybitmaps.util),
 * which no registry serves: the image loader that the data layer's adapters and tasks hand around.
 */
package com.google.android.displaybitmaps.util;

public class ImageFetcher {
}
