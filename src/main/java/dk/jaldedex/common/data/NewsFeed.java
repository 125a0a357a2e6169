/*
 * Holds a parsed news feed as a list of NewsItem values and passes it between components as a
 * Parcelable. Each NewsItem parcels its nine string fields in one fixed order and leaves the
 * bitmap out. The feed parcels its list with writeList and readList, which rebuild the items
 * through NewsItem's class loader.
 */
package dk.jaldedex.common.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * RSS Feed data
 */
public final class NewsFeed implements Parcelable {
    /**
     * Starts as an empty list so that readList in the parcel constructor can fill it in place.
     */
    List<NewsItem> items = new ArrayList<>();

    public NewsFeed(final Parcel in) {
        in.readList(items, NewsItem.class.getClassLoader());
    }

    public NewsFeed() {
    }

    public static class NewsItem implements Parcelable {

        public String title = "";
        String guid = "";
        public String link = "";
        public String date = "";
        public String creator = "";
        String description = "";
        public String content = "";
        public String image = "";
        public String imageMedium = "";
        /**
         * Not parceled, so an item restored from a parcel has a null bitmap.
         */
        private Bitmap bitmap = null;

        public NewsItem() {
        }

        public String getUrl() {
            // use full url in GUID if available.
            String url = StringUtils.isEmpty(guid) ? link : guid;

            // The chosen value, which is empty when both guid and link are empty, goes through
            // StringUtils.formatUrl.
            url = StringUtils.formatUrl(url);

            return url;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Changing either side alone
         * shifts every later field.
         */
        public NewsItem(final Parcel in) {
            title = in.readString();
            guid = in.readString();
            link = in.readString();
            date = in.readString();
            creator = in.readString();
            description = in.readString();
            content = in.readString();
            image = in.readString();
            imageMedium = in.readString();

            bitmap = null;
        }


        /**
         * linkValue must be non-null. After the slash trim, every occurrence of "http:" is
         * rewritten, not only a leading scheme.
         */
        public void setLink(final String linkValue) {
            String value = linkValue;

            // Only one trailing slash is removed, because the last '/' is the final character;
            // "a/b//" becomes "a/b/".
            if (value.endsWith("/")) {
                value = value.substring(0, value.lastIndexOf('/'));
            }

            // force https
            value = value.replace("http:", "https:");

            link = value;
        }

        /**
         * Rewrites every "http:" in the value to "https:". A null argument throws.
         */
        public void setImage(final String image) {
            // force https
            this.image = image.replace("http:", "https:");
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            out.writeString(title);
            out.writeString(guid);
            out.writeString(link);
            out.writeString(date);
            out.writeString(creator);
            out.writeString(description);
            out.writeString(content);
            out.writeString(image);
            out.writeString(imageMedium);
        }

        public static final Creator<NewsItem> CREATOR = new Creator<NewsItem>() {

            @Override
            public NewsItem createFromParcel(final Parcel in) {
                return new NewsItem(in);
            }

            @Override
            public NewsItem[] newArray(final int size) {
                return new NewsItem[size];
            }
        };

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeList(items);
    }

    public static final Creator<NewsFeed> CREATOR = new Creator<NewsFeed>() {

        @Override
        public NewsFeed createFromParcel(final Parcel in) {
            return new NewsFeed(in);
        }

        @Override
        public NewsFeed[] newArray(final int size) {
            return new NewsFeed[size];
        }
    };

}
