/*
 * Shows social media feeds as tabbed pages, one page per content group, built from group
 * definitions that are either parsed from a local XML file or loaded from a URL passed in the
 * intent. Each group's first row names a source, which sourceTypeOf maps to a loader id; each
 * loader's result is merged into the shared currentFeed, newest first. Flickr results may start
 * parallel photoset lookups that fill in post details and refresh the pager in batches. Every
 * fragment shows the same merged feed, refreshed in place through notifyDataSetChanged and
 * getItemPosition.
 */
package dk.jaldedex.common.activities;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.LinearLayout;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.ContentData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentLoader;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.Language;
import dk.jaldedex.common.data.SocialFeed;
import dk.jaldedex.common.data.SocialFeedLoader;
import dk.jaldedex.common.data.SocialItem;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SocialActivity extends DrawerActivity {
    /**
     * Address of remote group definitions; when empty, the definitions come from a local XML file
     * instead.
     */
    private String dataUrl;

    /**
     * Groups for the app language; each group's first section's first row carries the source type.
     */
    Language socialData;
    private GroupPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    /**
     * Counters for the current batch of photoset lookups, read and written in onPostExecute and
     * onLoadFinished, both of which run on the UI thread.
     */
    private int loadedCount = 0;
    private int taskCount = 0;

    /**
     * Maps a source name, ignoring case, to the id used for its feed loader: facebook 0, twitter
     * 1, instagram_v4 2, youtube 3, flickr 4, and 6 for anything else, which gets no loader.
     */
    static int sourceTypeOf(String type) {
        if(type.toLowerCase().equals("facebook"))
            return 0;
        else if(type.toLowerCase().equals("twitter"))
            return 1;
        else if(type.toLowerCase().equals("instagram_v4"))
            return 2;
        else if(type.toLowerCase().equals("youtube"))
            return 3;
        else if(type.toLowerCase().equals("flickr"))
            return 4;
        else
            return 6;
    }

    /**
     * Reverse of sourceTypeOf: turns a loader id back into a source name, with any unmapped id
     * becoming "mix", then returns the first group section whose first row has that type, or null
     * if none does.
     */
    private ContentSection findGroupByIndex(int index){
        String siteType;
        switch(index){
            case 0 : siteType = "facebook";
                break;
            case 1 : siteType = "twitter";
                break;
            case 2 : siteType = "instagram_v4";
                break;
            case 3 : siteType = "youtube";
                break;
            case 4 : siteType = "flickr";
                break;
            default: siteType = "mix";
        }
        // Assumes every group has a section 0 with a row 0.
        for(ContentGroup grp : socialData.groups) {
            ContentSection item = grp.getSection(0);
            String feedSource = item.getRow(0).type;
            if(feedSource.toLowerCase().equals(siteType))
                return item;
        }
        return null;
    }

    /**
     * Merged posts of all sources; every page fragment is handed this same feed.
     */
    private SocialFeed currentFeed;
    /**
     * Source id of the first group; only that source's loader result hides the progress dialog.
     */
    private int selectedType = 0;
    LoaderManager.LoaderCallbacks<SocialFeed> feedLoaderCallbacks = new LoaderManager.LoaderCallbacks<SocialFeed>() {
        @Override
        public final Loader<SocialFeed> onCreateLoader(int id, Bundle args) {
            // The progress message appears only while nothing has been loaded yet, so later
            // reloads don't cover posts already shown.
            if(currentFeed == null || currentFeed.posts.size() == 0)
                showProgress(getString(R.string.app_loading_message));
            // The loader id is the source index, so it picks the group whose settings drive the
            // loader.
            ContentSection group = findGroupByIndex(id);
            if(group != null)
                return new SocialFeedLoader(SocialActivity.this, group);

            return null;
        }

        @Override
        public final void onLoaderReset(Loader<SocialFeed> loader) {
            pagerAdapter.notifyDataSetChanged();
        }

        @Override
        public final void onLoadFinished(Loader<SocialFeed> loader, SocialFeed data) {
            // With no selected type, any result hides progress; otherwise only the loader matching
            // the first tab's source does, so other sources finishing first leave the dialog up.
            boolean hide = selectedType == SocialFeed.TYPE_NONE ? true : loader.getId() == selectedType;
            boolean reorderFlickr = false;
            SocialFeed feed = data;
            // Results that are null, empty or the same object as currentFeed leave the merged feed
            // as it is.
            if(feed != null && feed != currentFeed && feed.posts.size() > 0) {
                // Each fetched photoset already in currentFeed is replaced at its index by the
                // loaded post, which keeps details filled in earlier; a single unknown id flags
                // the batch for photoset lookups.
                if(feed.type == SocialFeed.TYPE_FLICKR){ // Got flickr data ... cross reference with existing list.
                    reorderFlickr = false;
                    for(int i = 0; i < feed.posts.size(); i++) {
                        SocialItem post = feed.posts.get(i);
                        boolean isContained = false;
                        Iterator<SocialItem> search = currentFeed.posts.iterator();
                        while (search.hasNext() && !isContained) {
                            SocialItem existing = search.next();
                            if(existing.getId().equals(post.getId())) {
                                isContained = true;
                                if(i < feed.posts.size())
                                    feed.posts.remove(i);
                                feed.posts.add(i, existing); // Swap for already loaded post
                            }
                        }
                        if(!isContained)
                            reorderFlickr = true;
                    }
                }

                // Merge the loaded data in
                SocialFeed merged = new SocialFeed(SocialFeed.TYPE_NONE);
                // Drops every old post of the fetched source, so a reload replaces that source's
                // posts rather than duplicating them.
                Iterator<SocialItem> oldFeedIterator = currentFeed.posts.iterator();
                while(oldFeedIterator.hasNext())
                {
                    SocialItem post = oldFeedIterator.next();
                    if(post.type != feed.type) // Keep all but the fetched feed
                        merged.addPost(post);
                }
                oldFeedIterator = feed.posts.iterator(); // Add in the new data
                while(oldFeedIterator.hasNext())
                {
                    SocialItem post = oldFeedIterator.next();

                    // Each new post goes before the first merged post that is older; merged dates
                    // 10 and 5 with a new post at 7 give 10, 7, 5. A post no newer than any goes
                    // to the end.
                    boolean inserted = false;
                    for(int i = 0; i < merged.posts.size() && !inserted; i++) { //Post is newer ? insert it !

                        SocialItem existingPost = merged.posts.get(i);
                        if(post.createdAt.after(existingPost.createdAt)) {
                            inserted = true;
                            merged.posts.add(i, post); // This is newer .. insert before it
                        }
                    }
                    if(!inserted)
                        merged.addPost(post);
                }
                // Swapped in only after the merge is complete.
                currentFeed = merged;
            }

            // Uses row 1 of the Flickr section as the request settings for the photoset info
            // calls.
            if(reorderFlickr){
                ContentSection sec = findGroupByIndex(SocialFeed.TYPE_FLICKR);
                ContentRow rw = sec.getRow(1); // Photoset info
                // Resets the batch counters so onPostExecute counts the refreshes against this
                // batch's size.
                loadedCount = 0;
                taskCount = feed.posts.size();

                Iterator<SocialItem> postIter = feed.posts.iterator();
                while(postIter.hasNext())
                {
                    SocialItem post = postIter.next();
                    PhotosetInfoTask task = new PhotosetInfoTask(post, rw);
                    // On API 11 and later AsyncTask runs tasks one at a time by default; the
                    // thread pool lets the lookups run in parallel.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        task.execute();
                }
                // Progress stays up until onPostExecute finishes the batch.
                hide = false;

            } else {
                        // Without lookups the merged feed can be shown at once.
                        pagerAdapter.notifyDataSetChanged();
            }

            if(hide)
                showLoading(false);
        }
    };

    /**
     * One page per group; each page fragment gets its group and the shared currentFeed.
     */
    public final class GroupPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        androidx.fragment.app.FragmentManager activity;

        public GroupPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
            activity = fm;
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            // Position matches the group's index in socialData.groups, which also gives the tab
            // title.
            ContentGroup group = socialData.groups.get(position);
            return SocialFragment.newInstance(group, currentFeed);
        }

        @Override
        public int getCount() {
            return socialData.groups.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Called for each page during notifyDataSetChanged; this is how a merged feed reaches
            // fragments that already exist.
            SocialFragment item = (SocialFragment)object;
            SocialFeed stream = currentFeed;
            // Only resumed fragments get the new merged feed pushed into their list.
            if( item.isResumed()) {
                item.stream = stream;
                item.adapter.reload(stream);
                item.pullToRefresh.setRefreshComplete();
            }
            // -1 is PagerAdapter.POSITION_UNCHANGED, so the fragment is not destroyed and rebuilt.
            return -1; // page keeps its place; it was refreshed in place
        }

        @Override
        public CharSequence getPageTitle(int position) {
            ContentGroup page = socialData.groups.get(position);
            return page.name;
        }
    }

    /**
     * Fills one Flickr photoset post in the background with its owner, cover image, link, counts
     * and creation time.
     */
    public final class PhotosetInfoTask extends AsyncTask {
        private ContentRow config;
        private SocialItem photoset;

        public PhotosetInfoTask(SocialItem item, ContentRow cfg) {
            config = cfg; photoset = item; }

        /**
         * Changes the given post in place. On any failure, including an empty response that
         * JSONObject cannot parse, the stack trace is printed and the post is returned with only
         * the fields set before the error.
         */
        private SocialItem fillPhotosetInfo(SocialItem post) {
            try {
                // Fills the row's URL template: "FLK" gets the value ContentRow.decode returns and
                // "PID" gets the photoset id.
                String url = config.url.replace("FLK", ContentRow.decode("BL_FLK")).replace("PID", post.getId());
                String responseStr = fetchText(new URL(url));
                JSONObject ret = new JSONObject(responseStr);
                // The image key joins primary and secret with an underscore, and the image URL is
                // built from farm, server and that key.
                JSONObject photoset = ret.getJSONObject("photoset");
                if(photoset != null) {
                    post.setUsername(photoset.getString("username"));
                    post.imageKey = String.format("%s_%s",
                            photoset.getString("primary"),
                            photoset.getString("secret"));
                    post.setImageUrl(String.format("https://farm%s.staticflickr.com/%s/%s.jpg",
                            photoset.getString("farm"),
                            photoset.getString("server"),
                            post.imageKey
                    ));
                    // Create a image link url
                    post.link = String.format("https://www.flickr.com/photos/%s/sets/%s", post.userName.toLowerCase(), post.getId());

                    post.photoCount = photoset.getInt("count_photos");
                    post.viewCount = photoset.getInt("count_views");
                    // date_create is in seconds and Date expects milliseconds, so 2 becomes 2000.
                    long date = ((long)photoset.getLong("date_create"))*1000L;
                    post.createdAt = new Date(date);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return post;
        }

        /**
         * Returns the body as text, or an empty string when the status isn't 200 OK or the request
         * fails.
         */
        private String fetchText(URL url) {

            InputStream response = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                // Both the connect and read timeouts are 10 seconds.
                conn.setReadTimeout(10 * 1000);
                conn.setConnectTimeout(10 * 1000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.setUseCaches(true);
                conn.connect();

                int httpStatusCode = conn.getResponseCode();
                if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                    response = conn.getInputStream();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            String result = "";
            if(response != null) {
                try {
                    // An empty encoding in the row config falls back to ISO-8859-1.
                    String encoding = (config.encoding.length() > 0) ? config.encoding : "iso-8859-1";

                    // Each line gets "\n" back, so the result keeps its line breaks.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response, encoding), 8);
                    StringBuilder builder = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line + "\n");
                    }
                    response.close();
                    result = builder.toString();
                } catch (Exception ex) {
                    Log.e("FlickrPhotosetInfoLoader", "Error converting result " + ex.toString());
                } finally {
                    try { response.close(); } catch (Exception ignored) {}
                }
            }
            // The connection is released on every path, including failed reads.
            if(conn != null)
                conn.disconnect();
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread; no views are touched here.
            photoset = fillPhotosetInfo(photoset);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Update UI with results;
            // .. must happen on the same thread as the adapter's creation.
            loadedCount++;
            // Refreshes after every 6th finished task and once every task of the batch has
            // finished, so with 14 tasks the refreshes come at 6, 12 and 14.
            if( loadedCount >= taskCount || (loadedCount % 6) == 0) {
                if(loadedCount >= taskCount)
                    Collections.sort(currentFeed.posts, new Comparator<SocialItem>() {
                        @Override
                        public int compare(SocialItem a, SocialItem b) {
                            return b.createdAt.compareTo(a.createdAt);
                        }
                    });
                pagerAdapter.notifyDataSetChanged();
                // Progress is hidden here only when Flickr is the first tab's source.
                if (selectedType == SocialFeed.TYPE_FLICKR)
                    showLoading(false);
            }
        }
    }

    /**
     * Loader 999 fetches the group definitions from dataUrl; its id is kept apart from the source
     * ids 0 to 6.
     */
    private LoaderManager.LoaderCallbacks<ContentData> dataLoaderCallbacks  = new LoaderManager.LoaderCallbacks<ContentData>() {
        @Override
        public final Loader<ContentData> onCreateLoader(int id, Bundle args) {
            showLoading(true);
            showProgress(getString(R.string.app_loading_message));
            return new ContentLoader(SocialActivity.this, dataUrl);
        }

        @Override
        public final void onLoaderReset(Loader<ContentData> loader) {
            showLoading(false);
        }

        @Override
        public final void onLoadFinished(Loader<ContentData> loader, ContentData data) {
            if(data != null)
            {
                // Null data leaves the empty Language from onCreate and builds no pager, but the
                // dialog is still dismissed.
                socialData = data.findLanguage(getString(R.string.app_language));
                setupPager();
            }
            showLoading(false);
        }
    };

    /**
     * Must run after socialData is set, because both the page count and the feed loaders come from
     * its groups.
     */
    private void setupPager(){
        // One page per social group
        pagerAdapter = new GroupPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int arg0) {}
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}
            @Override
            public void onPageSelected(int arg0)
            {
                logNamedEvent("social_group", arg0, pagerAdapter.getPageTitle(arg0).toString());
            }
        });
        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);

        tabStrip.setTextSize(DisplayUtils.dpToPx(13));
        tabStrip.setDividerColorResource(R.color.tabBarDividerColor);
        tabStrip.setUnderlineColorResource(R.color.tabBarShadowColor);
        tabStrip.setUnderlineHeight(1);
        tabStrip.setIndicatorColorResource(R.color.tabBarColor);


        // Only the first group decides which loader result hides the progress dialog.
        if(socialData.groups.size() > 0)
        {
            selectedType = sourceTypeOf(socialData.getFirstGroup().getSection(0).getRow(0).type);
        }

        Iterator<ContentGroup> groupIterator = socialData.groups.iterator();
        while(groupIterator.hasNext())
        {
            ContentGroup item = groupIterator.next();
            ContentSection section = item.getSection(0);
            String feedSource = section.getRow(0).type;
            // Groups with the same source share a loader id; initLoader reuses the existing
            // loader, so that source is fetched only once.
            final int ind = sourceTypeOf(feedSource);
            // Sources mapped to 6, such as mix, start no loader.
            if(ind != 6)
                LoaderManager.getInstance(this).initLoader(ind, null, feedLoaderCallbacks);

        }
        // Hide tab navigation if not enough destinations
        if(socialData.groups.size() < 2)
        {
            // Zero-size layout params hide the tabs without removing them; clearing logContent
            // also stops onResume from logging the single page.
            tabStrip.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            logContent = false;

        }
    }

    /**
     * Showing is a no-op here, since callers call showProgress themselves; hiding passes 250 to
     * dismissProgress.
     */
    public final void showLoading(final boolean show) {
        if(!show)
            dismissProgress(250);
    }

    /**
     * Error dialog of the feed loaders, which call it from their background threads.
     */
    public final void showError(final int titleId, final int messageId, final String logName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogFromResources(titleId, messageId, logName);
            }
        });
    }

    @Override
    public void onBackPressed(){
        // Destroys only loader id 0, the Facebook source, before the normal back handling.
        LoaderManager.getInstance(this).destroyLoader(0);
        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Init data from activity
        String filename = "social.xml";
        setupToolbar(R.layout.fragment_tab_pager);
        setTitleFromResource(R.string.social_title);

        // Selects the data path: this URL triggers a network load, and an empty one a local parse.
        dataUrl = getIntent().getStringExtra("social_data_url");

        // Starts as an empty feed so the first loader result can be merged without null checks.
        currentFeed = new SocialFeed(SocialFeed.TYPE_NONE);

        if(StringUtils.isEmpty(dataUrl))
        {
            try {
                // Create a new XMLReader from the factory by a SAXParser
                XMLReader   xmlReader  = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                // Instantiate our handler
                ContentParser myCPHandler = new ContentParser();
                // Assign our handler
                xmlReader.setContentHandler(myCPHandler);

                // Optional alternative data file
                String tmp = getIntent().getStringExtra("social.xml");
                // An intent extra keyed "social.xml" can name a different file; "photo.xml" also
                // switches the title.
                if(tmp != null) {
                    filename = tmp;
                    if(filename.equals("photo.xml"))
                        setTitle(R.string.photos_title);
                }

                java.io.BufferedInputStream bis = AppConfig.openFile(this, filename);
                InputSource is;
                // AppConfig.openFile returns null when it has no such file, and the bundled raw
                // resource for the file name is used instead.
                if(bis != null){
                    is = new InputSource(bis);
                } else
                {
                    if(filename.equals("photo.xml"))
                        is = new InputSource(getResources().openRawResource(R.raw.photo_data));
                    else
                        is = new InputSource(getResources().openRawResource(R.raw.social_data));
                }
                try {
                    xmlReader.parse(is);
                } finally {
                    // Closed in finally so the stream is released even when parsing throws.
                    is.getByteStream().close();
                }

                // The parser result is read through a static accessor after parsing is done.
                ContentData data = ContentParser.getContent();
                socialData = data.findLanguage(getString(R.string.app_language));
            }
            catch (Exception ex) {
                // Any parse or read failure leaves an empty Language, so the pager is still built,
                // with no pages.
                socialData = new Language();
                System.out.println(ex);
            }
            setupPager();
        } else { //VALID NETWORK URL ... START LOAD OPERATION
            socialData = new Language();
            // Empty until loader 999 delivers the definitions and calls setupPager.
            LoaderManager.getInstance(this).initLoader(999, null, dataLoaderCallbacks);
        }

        boolean hasConnection = isNetworkConnected();
        // A null savedInstanceState limits the dialog to the first creation, so recreating the
        // activity doesn't show it again.
        if(!hasConnection && savedInstanceState == null){
            showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert_title");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.social_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Logs the visible group once on the first resume after the pager exists, then clears the
        // flag so later resumes don't log.
        if(pagerAdapter != null && logContent)
        {
            logNamedEvent("social_group", viewPager.getCurrentItem(), pagerAdapter.getPageTitle(viewPager.getCurrentItem()).toString());
            logContent = false;
        }
    }
}
