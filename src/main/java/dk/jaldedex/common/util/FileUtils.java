/*
 * Static helpers for app file I/O. The image helpers cut a URL down to its last path segment and
 * place it in a DiskCache built on App.getCacheDirPath(), so getImageUri and saveBitmap agree on
 * which file belongs to a given URL. The text helpers read and write private files through the
 * Context, and copyStream pumps one stream into another. Each helper catches its own I/O failures
 * and prints them or returns a fallback value.
 */
package dk.jaldedex.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import dk.jaldedex.common.data.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

public final class FileUtils
{

    /**
     * Entries are lowercase and have no leading dot, so callers must compare them against a
     * lowercased extension.
     */
    public static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png");

    public static Uri getImageUri(String url)
    {
        // Only the text after the last '/' is kept, so a URL ending in "/img/cat.png" gives
        // "cat.png". A string with no slash is used as it is.
        int slash = url.lastIndexOf('/');
        if (slash != -1)
        {
            url = url.substring(slash + 1);
        }

        DiskCache diskCache = new DiskCache(App.getAppContext(), App.getCacheDirPath());
        try
        {
            // This uses the same DiskCache and unhashed name as saveBitmap, so the Uri points at
            // the file saveBitmap writes for that URL. The file may not exist yet.
            File file = diskCache.getFile(url, false);
            return Uri.fromFile(file);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public static String readFileText(Context context, String filename)
    {
        try
        {
            FileInputStream file = context.openFileInput(filename);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int ch;
            // Each read returns one byte; the collected bytes are decoded as UTF-8 at the end.
            while ((ch = file.read()) != -1)
            {
                content.write(ch);
            }
            file.close();
            return content.toString("UTF-8");
        }
        catch (IOException e)
        {
            // A missing file or a read error gives an empty string, which looks the same as an
            // empty file.
            return "";
        }
    }

    public static void writeFileText(Context context, String content, String filename)
    {
        try
        {
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(content.getBytes());
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public static void saveBitmap(Bitmap image, String url, Bitmap.CompressFormat format)
    {
        int slash = url.lastIndexOf('/');
        if (slash != -1)
        {
            url = url.substring(slash + 1);
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The whole bitmap is compressed into memory before any file is opened. Quality 100 is the
        // maximum, and PNG ignores the setting.
        image.compress(format, 100, outStream);

        DiskCache diskCache = new DiskCache(App.getAppContext(), App.getCacheDirPath());
        try
        {
            File file = diskCache.getFile(url, false);

            // createNewFile does nothing if the file already exists. FileOutputStream then
            // truncates it, so an earlier bitmap saved under the same name is overwritten.
            file.createNewFile();
            FileOutputStream outFile = new FileOutputStream(file);
            try
            {
                outFile.write(outStream.toByteArray());
            }
            finally
            {
                outFile.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void copyStream(InputStream is, OutputStream os)
    {
        try
        {
            final int buffer_size = 1024;
            byte[] bytes = new byte[buffer_size];
            for (;;)
            {
                // Copies in 1024-byte chunks until read returns -1. Neither stream is closed here,
                // so the caller owns both.
                int count = is.read(bytes, 0, buffer_size);
                if (count == -1)
                {
                    break;
                }
                os.write(bytes, 0, count);
            }
        }
        catch (Exception ex)
        {
        }
    }
}
