/*
 * Receives the scaled, rotated photo that CameraManager delivers from its decoding thread.
 */
package com.renraro.shoplys.utils;

import android.graphics.Bitmap;

public interface CameraManagerCallback {
    public void onPictureTaken(Bitmap bitmapCoupon);
}
