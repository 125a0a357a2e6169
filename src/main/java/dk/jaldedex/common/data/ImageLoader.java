/*
 * Shows remote images in ImageViews through a memory cache, a disk cache and a pool of five worker
 * threads. display records the latest URL for each view, shows a memory hit at once and otherwise
 * queues a LoadTask. The task reads the disk file or downloads it, falls back to a second URL and
 * then a placeholder, stores the result in the memory cache and posts a UiUpdater to the UI
 * thread. Each step checks isStale against viewUrls, so a view rebound to another URL is not given
 * the old image.
 */
package dk.jaldedex.common.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import dk.jaldedex.common.util.BitmapCache;
import dk.jaldedex.common.util.DiskCache;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {
    
    /**
     * Maps each view to the last URL requested for it. Weak keys let discarded views drop out, and
     * the synchronized wrapper lets worker threads and the UI thread use it together.
     */
    private Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    BitmapCache memoryCache = new BitmapCache();
    private DiskCache diskCache;
    private boolean resizeEnabled;
    private int requiredWidth;
    private int requiredHeight;
    /**
     * When true, each downloaded image is also written as PNG by FileUtils.saveBitmap after it is
     * posted for display.
     */
    boolean saveToDisk;
    /**
     * Shown by UiUpdater when no bitmap was obtained.
     */
    int placeholderRes;
    private ExecutorService executor;

    public ImageLoader(Context context) {
        placeholderRes = R.drawable.image_default;
        resizeEnabled = false;

        diskCache = new DiskCache(context);
        saveToDisk = false;

        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Unlike the other short constructors, this one saves downloads to disk; no size is set, so
     * decoding is not scaled.
     */
    public ImageLoader(Context context, int placeholderResID) {
        placeholderRes = placeholderResID;

        diskCache = new DiskCache(context);
        saveToDisk = true;

        executor = Executors.newFixedThreadPool(5);
    }

    public ImageLoader(Context context, int width, int height) {
        placeholderRes = R.drawable.image_default;

        diskCache = new DiskCache(context);
        saveToDisk = false;

        setRequiredSize(width, height);
        executor = Executors.newFixedThreadPool(5);
    }

    public ImageLoader(Context context, int placeholderResID, int width, int height, boolean saveToDiskCache) {
        placeholderRes = placeholderResID;

        diskCache = new DiskCache(context);
        saveToDisk = saveToDiskCache;

        setRequiredSize(width, height);
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Reads only the bounds first, then halves both sides while each half still reaches the
     * required size, and decodes with that power-of-two sample size. Example: 1000x800 with a
     * 200x150 target goes to 500x400, then 250x200, scale 4; halving again would give width 125,
     * below 200. Without a size, scale stays 1. Returns null on any IOException.
     */
    private Bitmap decodeSampled(File file) {
        Bitmap res = null;
        try {
            // Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(file);
            try {
                BitmapFactory.decodeStream(in, null, options);
            }
            finally {
                in.close();
            }

            int width = options.outWidth;
            int height = options.outHeight;

            int scale = 1;
            while (resizeEnabled && ((width / 2) >= requiredWidth) && ((height / 2) >= requiredHeight)) {
                width /= 2;
                height /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(file);
            try {
                res = BitmapFactory.decodeStream(in, null, o2);
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
        }
        return res;
    }

    private void display(String url, String fallbackUrl, int placeholderResId, ImageView view) {
        // Recorded before the lookup so tasks still running for this view's previous URL become
        // stale.
        viewUrls.put(view, url);

        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
        else {
            queueLoad(url, fallbackUrl, placeholderResId, view);
        }
    }

    private void queueLoad(String url, String fallbackUrl, int placeholderResId, ImageView view) {
        // An empty URL starts no load and the view keeps what it showed, though its earlier
        // pending load is now stale.
        if (url.length() > 0) {
            LoadRequest request = new LoadRequest(url, fallbackUrl, placeholderResId, view);
            LoadTask task = new LoadTask(request);
            this.executor.submit(task);
        }
    }

    /**
     * Synchronous lookup in the memory cache, then the disk file decoded at full size; it never
     * downloads and returns null when neither holds the image.
     */
    public final Bitmap loadBitmap(String url) {
        if (StringUtils.isNullOrEmpty(url))
            return null;

        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }

        try {
            File file = diskCache.getFile(url, true);

            BitmapFactory.Options options = new BitmapFactory.Options();
            FileInputStream in = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            }
            finally {
                in.close();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public final void setRequiredSize(int width, int height) {
        requiredWidth = DisplayUtils.dpToPx(width);
        requiredHeight = DisplayUtils.dpToPx(height);

        // Scaling applies only when both sizes, converted from dp to pixels, are positive.
        resizeEnabled = ((requiredWidth > 0) && (requiredHeight > 0));

        String log = String.format("setRequiredSize: %d / %d", requiredWidth, requiredHeight);
    }

    public final void display(String url, int placeholderResId, ImageView view) {
        display(url, null, placeholderResId, view);
    }

    public final void display(String url, ImageView view) {
        display(url, null, 0, view);
    }

    public final void display(String primaryUrl, String secondaryUrl, ImageView view) {
        display(primaryUrl, secondaryUrl, 0, view);
    }

    /**
     * True when the view's current URL differs from the request's, meaning the view was rebound or
     * cleared.
     */
    boolean isStale(LoadRequest request) {
        String staleId = this.viewUrls.get(request.view);
        return (staleId == null) || !staleId.equals(request.url);
    }

    /**
     * Tries the disk file first and downloads only when it cannot be decoded; the download
     * overwrites that file and is then decoded with sampling. Returns null when the download or
     * decoding fails.
     */
    Bitmap downloadBitmap(String url) {
        try {
            File file = diskCache.getFile(url, true);

            Bitmap res = decodeSampled(file);
            if (res != null)
                return res;

            try {
                int index = url.lastIndexOf("/");
                if ((index > 0) && ((index + 1) < url.length())) {
                    // Only the last path segment is encoded, and reserved URL characters are put
                    // back. Example: "my pic.png" becomes "my%20pic.png", while an existing "%20"
                    // is first encoded to "%2520" and then restored by the last replacement, so
                    // already escaped names pass through unchanged.
                    String subPath = url.substring(index + 1);
                    String encoded = URLEncoder.encode(subPath, "utf-8")
                            .replace("+", "%20")
                            .replaceAll("%3A", ":")
                            .replaceAll("%2F", "/")
                            .replaceAll("%3F", "?")
                            .replaceAll("%3D", "=")
                            .replaceAll("%26", "&")
                            .replaceAll("%25", "%");
                    url = url.substring(0, index + 1) + encoded;
                }

                URL u = new URL(url);
                HttpURLConnection c = (HttpURLConnection)u.openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                c.setInstanceFollowRedirects(true);

                try {
                    InputStream is = c.getInputStream();
                    try {
                        OutputStream os = new FileOutputStream(file);
                        try {
                            FileUtils.copyStream(is, os);
                        }
                        finally {
                            os.close();
                        }
                    }
                    finally {
                        is.close();
                    }
                }
                finally {
                    c.disconnect();
                }

                return decodeSampled(file);
            }
            catch (OutOfMemoryError err) {
                // On out-of-memory the whole memory cache is emptied and its size reset to free
                // bitmaps, and null is returned.
                err.printStackTrace();
                // Empty the memory cache
                try {
                    synchronized (memoryCache.cache) {
                        memoryCache.cache.clear();
                        memoryCache.currentSize = 0L;
                    }
                }
                catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
            catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Carries one display call's arguments to the worker and UI threads.
     */
    final class LoadRequest {

        public String url;
        public String fallbackUrl;
        public int placeholderResId;
        public ImageView view;

        public LoadRequest(String url, String fallbackUrl, int placeholderResId, ImageView view) {
            this.url = url;
            this.fallbackUrl = fallbackUrl;
            this.placeholderResId = placeholderResId;
            this.view = view;
        }
    }

    final class LoadTask implements Runnable {

        LoadRequest request;

        LoadTask(LoadRequest r) {
            this.request = r;
        }

        public void run() {
            // Skips all work if the view was rebound while the task waited in the queue.
            if (isStale(request))
                return;

            Bitmap bitmap = downloadBitmap(request.url);
            // A fallback image is cached under the primary URL, so later displays of that URL
            // reuse it.
            if ((bitmap == null) && (request.fallbackUrl != null))
                bitmap = downloadBitmap(request.fallbackUrl);

            boolean isPlaceholder = false;
            // A placeholder is drawn only for a positive resource id; it is copied to a mutable
            // ARGB_8888 bitmap and never cached or saved, so a later display tries the URL again.
            if ((bitmap == null) && (request.placeholderResId > 0)) {
                Resources resources = App.getAppContext().getResources();
                Bitmap mutableBitmap = BitmapFactory.decodeResource(resources, request.placeholderResId);
                bitmap = mutableBitmap.copy(Bitmap.Config.ARGB_8888, true);
                isPlaceholder = true;
            }

            // Store in the memory cache and evict entries while it is over its limit
            if (!isPlaceholder) {
                try {
                    // Replacing an entry first subtracts its old size. When the total then exceeds
                    // maxSize, entries are removed in the map's iteration order until it is back
                    // within the limit, which can include the one just added.
                    synchronized (memoryCache.cache) {
                        if (memoryCache.cache.containsKey(request.url))
                            memoryCache.currentSize -= BitmapCache.sizeOf(memoryCache.cache.get(request.url));
                        memoryCache.cache.put(request.url, bitmap);
                        memoryCache.currentSize += BitmapCache.sizeOf(bitmap);
                        if (memoryCache.currentSize > memoryCache.maxSize) {
                            Iterator<Map.Entry<String, Bitmap>> iterator = memoryCache.cache.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, Bitmap> entry = iterator.next();
                                memoryCache.currentSize -= BitmapCache.sizeOf(entry.getValue());
                                iterator.remove();
                                if (memoryCache.currentSize <= memoryCache.maxSize)
                                    break;
                            }
                        }
                    }
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }

            // The view's context must be an Activity so the update can be posted to its UI thread.
            if (!isStale(request)) {
                UiUpdater mUpdater = new UiUpdater(bitmap, request);
                Activity activity = (Activity)request.view.getContext();
                activity.runOnUiThread(mUpdater);
            }

            // Runs after posting, so writing the file does not hold up display.
            if ((bitmap != null) && saveToDisk && !isPlaceholder)
                FileUtils.saveBitmap(bitmap, request.url, Bitmap.CompressFormat.PNG);
        }
    }

    final class UiUpdater implements Runnable {

        Bitmap bitmap;
        LoadRequest request;

        public UiUpdater(Bitmap bitmap, LoadRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        public void run() {
            // Checked again on the UI thread because the view can be rebound between posting and
            // running.
            if (isStale(request))
                return;

            // A null bitmap shows the loader's placeholderRes, not the request's resource id.
            if (bitmap != null)
                request.view.setImageBitmap(bitmap);
            else
                request.view.setImageResource(placeholderRes);
        }
    }
}
