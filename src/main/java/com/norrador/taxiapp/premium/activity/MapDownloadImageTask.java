/*
 * fetchBitmap runs on the background thread and looks up the bitmap in iconCache by the dialog's
 * photo URL, falling back to WSHelper's download. applyBitmap runs on the UI thread, shows the
 * bitmap in the dialog and adds it to the cache.
 */
package com.norrador.taxiapp.premium.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.norrador.taxiapp.common.Common;
import com.norrador.taxiapp.premium.cache.WSHelper;

/**
 * Loads the driver's image from iconCache by URL when present, otherwise by download, and shows
 * it in the cab information dialog while that is visible.
 */
class MapDownloadImageTask extends AsyncTask<Void, Void, Bitmap> {
    final Map map;

    MapDownloadImageTask(Map parent) {
        map = parent;
    }

    protected Bitmap fetchBitmap(Void... params) {
        Bitmap driverImage = null;

        try {
            // The cache key is the photo URL read from the dialog when the task runs.
            driverImage = map.iconCache.get(map.cabInfoDialog.getPhotoUrl());

            if (driverImage == null) {
                driverImage = WSHelper.getInstance().downloadImage(map.cabInfoDialog.getPhotoUrl());
            } else {
                Common.logDebug("Driver image in memory, sleeping for half a second...");
                // Even a cache hit waits 500 ms before returning.
                Thread.sleep(500);
            }
        } catch (Exception ex) {
            // Errors are logged and null is returned, which only hides the dialog's progress bar.
            Common.logError(ex, "Map.DownloadImageTask.doInBackground");
        }

        return driverImage;
    }

    protected void applyBitmap(Bitmap image) {
        try {
            if (image != null) {
                if (map.cabInfoDialog.isVisible()) {
                    map.cabInfoDialog.setDriverImage(image);
                    map.cabInfoDialog.hideProgress();
                }

                // The bitmap is stored only if the URL is not already cached, and this happens
                // even when the dialog is no longer visible.
                if (map.iconCache.get(map.cabInfoDialog.getPhotoUrl()) == null) {
                    map.iconCache.put(map.cabInfoDialog.getPhotoUrl(), image);
                }
            } else if (map.cabInfoDialog.isVisible()) {
                map.cabInfoDialog.hideProgress();
            }
        } catch (Exception ex) {
            Common.logError(ex, "Map.DownloadImageTask.onPostExecute");
        }
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return fetchBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap image) {
        applyBitmap(image);
    }
}
