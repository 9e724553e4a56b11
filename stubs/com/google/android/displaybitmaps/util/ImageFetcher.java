/*
 * Stands in for ImageFetcher of the Android "DisplayingBitmaps" sample (com.google.android.displaybitmaps.util),
 * which no registry serves: fetches an image URL off the main thread, decodes it and sets it on the view.
 * The requested size (and the uniform flag) go to the image server as width/height/uniform query parameters.
 */
package com.google.android.displaybitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageFetcher {
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private int imageWidth;
    private int imageHeight;
    private Boolean uniform = null;
    private int loadingImage = 0;

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        this.context = context.getApplicationContext();
        setImageSize(imageWidth, imageHeight);
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public void setUniform(boolean uniform) {
        this.uniform = uniform;
    }

    public void setLoadingImage(int resId) {
        loadingImage = resId;
    }

    public void loadImage(Object data, ImageView imageView) {
        loadImage(data, imageView, true);
    }

    /**
     * With showLoadingImage false the view keeps what it shows until the new image arrives.
     */
    public void loadImage(Object data, final ImageView imageView, boolean showLoadingImage) {
        if (data == null || imageView == null) {
            return;
        }
        final String url = sizedUrl(data.toString());
        imageView.setTag(url);
        if (showLoadingImage && loadingImage != 0) {
            imageView.setImageResource(loadingImage);
        }
        // Every call downloads the image again: this stub keeps no memory or disk cache, unlike
        // the DisplayingBitmaps sample, whose loadImage first looks in its memory cache.
        EXECUTOR.execute(() -> {
            final Bitmap bitmap = download(url);
            mainHandler.post(() -> {
                if (bitmap != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            });
        });
    }

    private String sizedUrl(String url) {
        if (url.contains("?") || (imageWidth <= 0 && imageHeight <= 0 && uniform == null)) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url).append('?');
        if (imageWidth > 0) {
            sb.append("width=").append(imageWidth).append('&');
        }
        if (imageHeight > 0) {
            sb.append("height=").append(imageHeight).append('&');
        }
        if (uniform != null) {
            sb.append("uniform=").append(uniform).append('&');
        }
        return sb.substring(0, sb.length() - 1);
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // The bitmap is decoded at full size, while the sample decodes it scaled down
                // toward the requested width and height using inSampleSize.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
