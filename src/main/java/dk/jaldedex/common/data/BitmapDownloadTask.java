/*
 * Downloads one image over HTTP on a background thread and gives the decoded Bitmap to a listener
 * on the UI thread. doInBackground calls downloadBitmap and stores its result in the bitmap field,
 * and onPostExecute passes that field to the listener. The listener gets null when the request
 * throws an IOException or when decodeStream cannot decode the data.
 */
package dk.jaldedex.common.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class BitmapDownloadTask extends AsyncTask<Void, Void, Void>
{
    private String url;
    private Bitmap bitmap;

    private BitmapListener listener;

    public interface BitmapListener
    {
        void onBitmapLoaded(Bitmap bitmap);
    }

    public BitmapDownloadTask(String url, Bitmap bitmap, BitmapListener listener)
    {
        this.url = url;
        // Any bitmap passed here is replaced by the download result in doInBackground before the
        // listener sees it.
        this.bitmap = bitmap;
        this.listener = listener;
    }

    private static Bitmap downloadBitmap(String url)
    {
        try
        {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try
            {
                con.setDoInput(true);
                con.connect();

                InputStream inputStream = con.getInputStream();
                try
                {
                    return BitmapFactory.decodeStream(inputStream);
                }
                finally
                {
                    // The stream is closed before the outer finally disconnects. A close failure
                    // is ignored so it cannot replace the decoded result.
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
            finally
            {
                con.disconnect();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Falls back to a fixed text when the exception has no message, so the log line never
            // contains "null".
            String res = e.getMessage() != null ? ("getBmpFromUrl error: " + e.getMessage().toString()) : "getBmpFromUrl unknown error";

            Log.e("DEBUG", res);
            return null;

        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        this.bitmap = downloadBitmap(url);
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        // With no listener the downloaded bitmap is simply dropped.
        if(listener != null)
            listener.onBitmapLoaded(this.bitmap);
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }
}
