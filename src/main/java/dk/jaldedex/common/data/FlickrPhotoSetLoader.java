package dk.jaldedex.common.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the photos of one Flickr photo set for PhotoSetActivity. The set config's URL gets the
 * decrypted Flickr key for FLK and the set id for PID, like the photoset info URL; its answer
 * {"photoset":{"photo":[{"id","title","url_m"}]}} becomes a Flickr feed with one post per photo.
 * A failed load gives an empty feed.
 */
public final class FlickrPhotoSetLoader extends androidx.loader.content.AsyncTaskLoader<SocialFeed> {
    SocialFeed result;
    ContentRow config;
    SocialItem photoSet;

    public FlickrPhotoSetLoader(Context context, ContentRow config, SocialItem photoSet) {
        super(context);
        this.config = config;
        this.photoSet = photoSet;
    }

    @Override
    public SocialFeed loadInBackground() {
        SocialFeed photos = new SocialFeed(SocialFeed.TYPE_FLICKR);
        try {
            String url = config.url.replace("FLK", ContentRow.decode("BL_FLK")).replace("PID", photoSet.getId());
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(10000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String encoding = config.encoding.length() > 0 ? config.encoding : "iso-8859-1";
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), encoding));
                StringBuilder text = new StringBuilder();
                try {
                    String line;
                    while ((line = reader.readLine()) != null)
                        text.append(line).append('\n');
                } finally {
                    reader.close();
                    conn.disconnect();
                }

                JSONArray list = new JSONObject(text.toString()).getJSONObject("photoset").getJSONArray("photo");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject photo = list.getJSONObject(i);
                    SocialItem item = new SocialItem(SocialFeed.TYPE_FLICKR);
                    item.id = photo.getString("id");
                    item.title = photo.getString("title");
                    item.setImageUrl(photo.getString("url_m"));
                    photos.addPost(item);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return photos;
    }

    @Override
    public void deliverResult(SocialFeed data) {
        result = data;
        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // A kept result is delivered at once; a load starts when there is none or the content changed.
        if (result != null)
            deliverResult(result);
        if (takeContentChanged() || result == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        cancelLoad();
        result = null;
    }
}
