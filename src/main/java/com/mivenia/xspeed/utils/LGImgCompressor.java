/*
 * Turns an image URI into a smaller JPEG file in the app cache. getInstance returns one shared
 * instance bound to the application context. withListener stores a listener that starCompress
 * takes and clears. starCompress reports the start on the main thread, runs compress on a new
 * thread and posts the CompressResult back through mainHandler. compress reads the image bounds
 * first, decodes with a power-of-two sample size, scales to the exact target size, then lowers
 * JPEG quality in steps until the bytes fit, and writes them out.
 */
package com.mivenia.xspeed.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shrinks a picture before upload: it is scaled to fit the given box and saved as a JPEG in the
 * cache directory, at the highest quality step that stays under the size limit. The work runs off
 * the main thread and the listener hears back on the main thread.
 */
public class LGImgCompressor {
    private static final int STATUS_OK = 0;
    private static final int STATUS_FAILED = 1;
    /**
     * Quality runs 90, 80, …, 10, so one call encodes the bitmap at most nine times.
     */
    private static final int QUALITY_START = 90;
    private static final int QUALITY_STEP = 10;
    private static final int QUALITY_FLOOR = 10;

    private static LGImgCompressor instance;
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CompressListener compressListener;

    private LGImgCompressor(Context context) {
        this.context = context;
    }

    public static synchronized LGImgCompressor getInstance(Context context) {
        if (instance == null) {
            // Holding the application context lets the singleton outlive any activity; the passed
            // context is used only when getApplicationContext returns null.
            Context app = context.getApplicationContext();
            instance = new LGImgCompressor(app != null ? app : context);
        }
        return instance;
    }

    /**
     * The listener serves the next starCompress call only, so the shared instance keeps no
     * activity after that.
     */
    public LGImgCompressor withListener(CompressListener listener) {
        this.compressListener = listener;
        return this;
    }

    /**
     * imageUri is a file:// or content:// URI. maxKB is the target size; when even the lowest
     * quality step is larger, that step is kept.
     */
    public void starCompress(final String imageUri, final int maxWidth, final int maxHeight, final int maxKB) {
        // Taking and clearing the listener first means a later starCompress without withListener
        // gets no callbacks. A listener set while this run is working cannot receive this run's
        // result.
        final CompressListener listener = compressListener;
        compressListener = null;
        // From the main thread, onCompressStart runs right away; from another thread it is posted
        // before the worker starts. Either way it reaches the listener before onCompressEnd.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onCompressStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // compress catches Exception and OutOfMemoryError itself and returns status 1, so
                // the posted callback always runs.
                final CompressResult result = compress(imageUri, maxWidth, maxHeight, maxKB);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onCompressEnd(result);
                    }
                });
            }
        }).start();
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    private CompressResult compress(String imageUri, int maxWidth, int maxHeight, int maxKB) {
        CompressResult result = new CompressResult();
        // Failure is the default, so every early return and caught error reports status 1; only
        // the end of the try block sets 0.
        result.status = STATUS_FAILED;
        try {
            Uri uri = Uri.parse(imageUri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the decode fills only outWidth and outHeight; a stream that
            // cannot be decoded leaves them non-positive, which the check below turns into a
            // failure.
            options.inJustDecodeBounds = true;
            decode(uri, options);
            int width = options.outWidth;
            int height = options.outHeight;
            if (width <= 0 || height <= 0)
                return result;

            // Fit inside maxWidth x maxHeight, never enlarging.
            float ratio = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
            int targetWidth = Math.max(1, Math.round(width * ratio));
            int targetHeight = Math.max(1, Math.round(height * ratio));

            int sampleSize = 1;
            // The sample size doubles while the halved image still covers the target on both
            // sides. For 4000x3000 to 1280x960, 2 gives 2000x1500, but 4 would give 1000x750, so
            // the loop stops at 2.
            while (width / (sampleSize * 2) >= targetWidth && height / (sampleSize * 2) >= targetHeight) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = decode(uri, options);
            if (bitmap == null)
                return result;
            // The sampled decode is rarely exactly the target size; in the example, 2000x1500 is
            // scaled down to 1280x960.
            if (bitmap.getWidth() != targetWidth || bitmap.getHeight() != targetHeight) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                // createScaledBitmap can return its input, so the source is recycled only when a
                // new bitmap was made.
                if (scaled != bitmap)
                    bitmap.recycle();
                bitmap = scaled;
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int quality = QUALITY_START;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            // Example: maxKB 200 means a limit of 204800 bytes. The encodings continue until one
            // fits or quality 10 is reached, and that last one is kept. A maxKB of zero or less
            // always ends at quality 10.
            while (out.size() > maxKB * 1024 && quality > QUALITY_FLOOR) {
                quality -= QUALITY_STEP;
                out.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            }
            bitmap.recycle();

            // Each run writes a new cache file named after the current time in milliseconds; this
            // class never deletes earlier files.
            File outFile = new File(context.getCacheDir(), "compress_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                out.writeTo(fos);
            } finally {
                fos.close();
            }
            result.outPath = outFile.getAbsolutePath();
            result.status = STATUS_OK;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return result;
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            in = new FileInputStream(uri.getPath());
        } else {
            in = context.getContentResolver().openInputStream(uri);
        }
        if (in == null)
            return null;
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    public interface CompressListener {
        void onCompressStart();

        void onCompressEnd(CompressResult result);
    }

    /**
     * status is 0 when outPath holds the compressed file and 1 when compression failed (outPath
     * is then null).
     */
    public static class CompressResult {
        private int status;
        private String outPath;

        public int getStatus() {
            return status;
        }

        public String getOutPath() {
            return outPath;
        }
    }
}
