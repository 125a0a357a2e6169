/*
 * Keeps bitmaps by id in a synchronized, access-ordered map, along with size counters. get returns
 * null for an unknown id.
 */
package dk.jaldedex.common.util;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapCache
{
    public long maxSize;
    public long currentSize;
    /**
     * Passing true makes iteration run from least to most recently accessed, and each get moves
     * its entry to the end.
     */
    public Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));

    public BitmapCache()
    {
        currentSize = 0;
        maxSize = 1000000;

        // This replaces the 1000000 set just above with a quarter of the heap limit, e.g. 64 MB
        // when maxMemory is 256 MB.
        maxSize = Runtime.getRuntime().maxMemory() / 4;
    }

    public static long sizeOf(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return 0;
        }
        // The size is row bytes times height: a 100×50 ARGB_8888 bitmap has 400 row bytes, giving
        // 20000.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public final Bitmap get(String id)
    {
        try
        {
            if (!cache.containsKey(id))
            {
                return null;
            }
            return cache.get(id);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            return null;
        }

    }
}
