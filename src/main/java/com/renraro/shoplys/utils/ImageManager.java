package com.renraro.shoplys.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.Log;
import android.widget.ImageView;

import com.renraro.shoplys.ApplicationShoply;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton that puts images into ImageViews. Bundled assets and drawables are set at once;
 * remote URLs and local files are loaded asynchronously through Picasso.
 */
public class ImageManager {

    private static final String TAG = "ImageManager";

    private static ImageManager objInstance;
    private Context context;

    private ImageManager() {
        context = ApplicationShoply.getShoplyContext();
    }

    public static ImageManager getObjInstance() {
        if (objInstance == null)
            objInstance = new ImageManager();

        return objInstance;
    }

    /**
     * Loads a remote URL (or an absolute file path) into the view in the background.
     */
    public void loadImage(String url, ImageView imageView) {
        if (url == null || imageView == null)
            return;
        request(url).into(imageView);
    }

    /**
     * Like loadImage, scaled to the given width with the aspect ratio kept; a width of 0 or less
     * keeps the original size.
     */
    public void loadImageWithWidth(String url, ImageView imageView, int width) {
        if (url == null || imageView == null)
            return;
        RequestCreator creator = request(url);
        if (width > 0)
            creator.resize(width, 0);
        creator.into(imageView);
    }

    public void loadImageFromAssets(String assetPath, ImageView imageView) {
        Bitmap bitmap = decodeAsset(assetPath, 0);
        if (bitmap != null && imageView != null)
            imageView.setImageBitmap(bitmap);
    }

    public void loadImageFromAssetsWithFallback(String assetPath, String fallbackAssetPath, ImageView imageView) {
        loadImageFromAssetsWithFallbackAndWith(assetPath, fallbackAssetPath, imageView, 0);
    }

    /**
     * Loads the asset, or the fallback asset when the first cannot be read; with neither, the view
     * keeps its image. A path holding a URL (such as "retailer_cards/http://...") is loaded
     * remotely instead. A width above 0 scales the image to it with the aspect ratio kept.
     */
    public void loadImageFromAssetsWithFallbackAndWith(String assetPath, String fallbackAssetPath, ImageView imageView, int width) {
        if (assetPath == null || imageView == null)
            return;

        int urlStart = assetPath.indexOf("http://");
        if (urlStart < 0)
            urlStart = assetPath.indexOf("https://");
        if (urlStart >= 0) {
            loadImageWithWidth(assetPath.substring(urlStart), imageView, width);
            return;
        }

        Bitmap bitmap = decodeAsset(assetPath, width);
        // The fallback is read only when the first asset is missing or cannot be decoded.
        if (bitmap == null && fallbackAssetPath != null)
            bitmap = decodeAsset(fallbackAssetPath, width);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }

    /**
     * Sets the drawable with the given resource name; a file extension in the name is ignored.
     */
    public void loadImageFromResource(String drawableName, ImageView imageView) {
        if (drawableName == null || imageView == null)
            return;
        String name = drawableName;
        int dot = name.lastIndexOf('.');
        // "logo.png" becomes "logo"; dot > 0 leaves a name that only starts with a dot unchanged.
        if (dot > 0)
            name = name.substring(0, dot);

        int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name.
        if (resId != 0) {
            imageView.setImageResource(resId);
        } else {
            Log.w(TAG, "No drawable named " + drawableName);
        }
    }

    /**
     * Downloads the image in the background, crops it to the largest centred circle and sets it.
     */
    public void getBitmapClippedCircle(String url, ImageView imageView) {
        if (url == null || imageView == null)
            return;
        request(url).transform(new CircleTransformation()).into(imageView);
    }

    /**
     * The largest power of two that keeps both decoded sides at or above the requested size.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // For example, a 2000x1000 source with a 500x250 request gives halves of 1000x500. The
        // sample size doubles to 2 and then 4, and stops at 4, where 1000/4 = 250 < 500. This
        // decodes to 500x250.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private RequestCreator request(String path) {
        Picasso picasso = Picasso.with(context);
        // A leading slash marks a local file path, loaded as a File; anything else is passed to
        // Picasso as a URI string.
        if (path.startsWith("/"))
            return picasso.load(new File(path));
        return picasso.load(path);
    }

    /**
     * Returns null when the asset is missing or cannot be decoded.
     */
    private Bitmap decodeAsset(String assetPath, int width) {
        if (assetPath == null)
            return null;
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // No scaling is done when the bitmap is already the requested width.
            if (bitmap != null && width > 0 && bitmap.getWidth() != width) {
                // For example, 300x200 scaled to width 150 gives height 100. The height is at
                // least 1, so a very wide image still gets a valid size.
                int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            return bitmap;
        } catch (IOException e) {
            Log.w(TAG, "Cannot open asset " + assetPath);
            return null;
        } finally {
            // The stream is closed on success and on failure alike; an error on close is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private static class CircleTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // The circle's diameter is the shorter side.
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // This shifts the source so its centred square starts at the origin. A 300x200 source
            // gives size 200 and a shift of (-50, 0).
            matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
            shader.setLocalMatrix(matrix);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);

            float radius = size / 2f;
            new Canvas(output).drawCircle(radius, radius, radius, paint);
            // Picasso requires the source to be recycled when a different bitmap is returned.
            source.recycle();
            return output;
        }

        @Override
        public String key() {
            // Picasso uses this key in its cache key, so it must differ from other
            // transformations' keys.
            return "circle";
        }
    }
}
