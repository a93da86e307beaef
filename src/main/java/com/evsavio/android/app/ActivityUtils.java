package com.evsavio.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Static convenience methods useful for any activity.
 *
 */
public class ActivityUtils {
    /**
     * Add a view to the provided Activity and force it to fill up the screen.
     */
    public static void addFullScreenView(Activity activity, View view) {
        // addContentView stacks the view above the existing content instead of replacing it, so
        // each call adds another layer over the whole window.
        activity.addContentView(
            view,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        );
    }

    /**
     * Add a notification overlay (either image or color) on the Activity.
     * <p>
     * If either a valid image file or color int is found, a full-screen view
     * showing it will be added to the Activity. An image will only be used
     * if the image fits exactly to the display metrics. This ensures that no
     * scaling is used.
     * <p>
     * If no notification image or color was used, but a non-zero fallback color
     * is listed, then a full-screen view of that color will be added instead.
     */
    public static void addNotificationBackgroundOverlay(
        Activity activity,
        String notificationImagePathKey,
        String notificationColorKey,
        String fallbackColorKey
    ) {
        Intent intent = activity.getIntent();

        // Create the content that will be added to the view (or not.)
        View contentView = null;
        // The color branch and a used image clear this. An image path that does not decode or
        // whose size does not match leaves the fallback eligible.
        boolean useFallback = true;
        // A null key skips the lookup. A missing extra also gives null, and both fall through to
        // the color check.
        String path = (notificationImagePathKey == null)
            ? null
            : intent.getStringExtra(notificationImagePathKey);
        if (path == null) {
            // Didn't have/find an image, but may have a color.
            if (
                notificationColorKey != null
                && intent.hasExtra(notificationColorKey)
            ) {
                // Apply the background to the view.
                contentView = new View(activity);
                contentView.setBackgroundColor(
                    intent.getIntExtra(notificationColorKey, 0)
                );

                // We do not use the fallback because we added a color view.
                useFallback = false;
            }
        } else {
            // decodeFile returns null for a missing or undecodable file. The color key is then not
            // consulted, because that branch only runs when no path is present.
            Bitmap image = BitmapFactory.decodeFile(path);
            if (image != null) {
                // Ensure that the image is the same size, in pixels, as the
                // screen.
                DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                int width = dm.widthPixels, height = dm.heightPixels;
                // The match must be exact in the current orientation. For example, an 800x480
                // image on a 480x800 display is rejected.
                if (
                    image.getWidth() == width
                    && image.getHeight() == height
                ) {
                    // Apply the image as a background to the view.
                    contentView = new View(activity);
                    contentView.setBackgroundDrawable(
                        new BitmapDrawable(image)
                    );

                    // We do not use the fallback because we added an image view.
                    useFallback = false;
                }
            }
        }

        // Add the content view, if we have something.
        if (contentView != null) {
            addFullScreenView(activity, contentView);
        }

        // Consider using the fallback color.
        if (useFallback) {
            // 0 is both the "absent" default and fully transparent black, so neither case adds a
            // view.
            int fallbackColor = intent.getIntExtra(fallbackColorKey, 0);
            if (fallbackColor != 0) {
                View fallbackView = new View(activity);
                fallbackView.setBackgroundColor(fallbackColor);
                addFullScreenView(activity, fallbackView);
            }
        }
    }
}
