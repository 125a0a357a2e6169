/*
 * Picks one cache directory when constructed and turns names into file paths inside it. The first
 * constructor uses App.getCacheDirPath() only when external storage is mounted and both storage
 * permissions compare equal to PERMISSION_GRANTED through ContextCompat.checkSelfPermission. Otherwise it falls back to the
 * context's internal cache directory. The second constructor takes a caller-supplied path under
 * the same mounted condition. getFile only builds a File and never creates it.
 */
package dk.jaldedex.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import dk.jaldedex.common.data.App;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class DiskCache
{
    private File directory;

    private static String[] storagePermissions =
        {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

    public DiskCache(Context context)
    {
        boolean sdcard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdcard)
        {
            int write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

            // Both results must be PERMISSION_GRANTED, so a single missing permission sends the
            // cache to internal storage.
            boolean permissionsGranted = write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED;
            if (permissionsGranted)
            {
                directory = new File(App.getCacheDirPath());
            }
            else
            {
                directory = context.getCacheDir();
            }
        }
        else
        {
            directory = context.getCacheDir();
        }

        // This runs after every branch, so the chosen directory exists before getFile returns
        // paths in it. mkdirs also creates any missing parent directories.
        if (!directory.exists())
        {
            directory.mkdirs();
        }
    }

    public DiskCache(Context context, String path)
    {
        boolean sdcard = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // Unlike the first constructor, this one makes no permission check before using the given
        // path.
        directory = sdcard ? new File(path) : context.getCacheDir();
        if (!directory.exists())
        {
            directory.mkdirs();
        }
    }

    public File getFile(String name, boolean hashName) throws UnsupportedEncodingException
    {
        if (hashName)
        {
            // String.hashCode can be negative, so the file name may start with a minus sign.
            String hash = String.valueOf(name.hashCode());
            return new File(directory, hash);
        }
        // Encoding keeps the name a single path segment: "a b/c.png" becomes "a+b%2Fc.png". UTF-8
        // is always supported, so the declared exception does not arise here.
        String encoded = URLEncoder.encode(name, "utf-8");
        return new File(directory, encoded);
    }
}
