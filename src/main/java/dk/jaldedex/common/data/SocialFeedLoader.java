/*
 * Fetches one social feed in the background, choosing Facebook, Twitter, Instagram, YouTube or
 * Flickr by the type string of the content section's first row. Each URL-based loader encodes that
 * row's URL, swaps a placeholder for a value from RemoteConfigManager.decryptValue, restores the
 * delimiters, downloads the text and maps the JSON into SocialItems. Twitter instead goes through
 * the twitter4j client. The last feed is cached in a field: onStartLoading redelivers it and
 * reloads only when content changed or nothing is cached, and onReset clears it.
 */
package dk.jaldedex.common.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import dk.jaldedex.common.activities.SocialActivity;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.RemoteConfigManager;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.MediaEntity;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Background loader that fetches one social feed, chosen by the type of the first row of the
 * content section, and hands the result back through deliverResult, onStartLoading and storeResult.
 */
public final class SocialFeedLoader extends androidx.loader.content.AsyncTaskLoader<SocialFeed> {
	/**
	 * Last feed passed to deliverResult; null means nothing is cached, which makes onStartLoading
	 * force a load.
	 */
	SocialFeed result;
	/**
	 * The constructor casts the context, so it must be a SocialActivity; it supplies the network
	 * check and the error display.
	 */
	SocialActivity activity;
	/**
	 * Only row 0 of this section is ever read, for type, URL, user, thumb, encoding, blocked words
	 * and extra.
	 */
	ContentSection sources;
	final PackageManager packageManager;
	
	public SocialFeedLoader(Context context, ContentSection store) {
		super(context);
		packageManager = getContext().getPackageManager();
		activity = (SocialActivity)context;
		sources = store;
	}
	
	/**
	 * Returns the response body, or "" when the connection fails, the status is not 200 or reading
	 * fails. Callers pass the result straight to JSONObject, so "" ends in their outer catch.
	 */
	private String downloadText(URL url) {
		String text = "";
		
		InputStream inputStream = null;
		HttpURLConnection conn = null;
		
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(10000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setUseCaches(true);
			conn.connect();
	        int response = conn.getResponseCode();
	        // Any status other than 200 leaves inputStream null, so the method skips reading and
	        // returns "".
	        if (response == HttpURLConnection.HTTP_OK) {
	        	inputStream = conn.getInputStream();
	        }
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
		
        if (inputStream != null) {
			try {
				// Row 0's encoding names the charset; an empty value falls back to iso-8859-1.
				String encodingCharset = sources.getRow(0).encoding.length() > 0 ? sources.getRow(0).encoding : "iso-8859-1";
		        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encodingCharset), 8);
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        while ((line = reader.readLine()) != null)
		        {
		            // Every line gets a newline appended, so a non-empty result always ends with
		            // one.
		            sb.append(line + "\n");
		        }
		        inputStream.close();
				text = sb.toString();
        	}
            catch(Exception ex)
            {
                 Log.e("StringBuilding & BufferedReader", "Error converting result " + ex.toString());
            }
            finally
            {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
                conn.disconnect();
            }
		}
		return text;
	}
	
	private void storeResult(SocialFeed result) {
		this.result = result;
		// The result is always kept in the field; it is only passed on to the superclass while the
		// loader is started, and onStartLoading passes it on again later.
		if (isStarted()) {
			super.deliverResult(this.result);}
	}
	
	/**
	 * Builds a Facebook feed from the "data" array. Only posts with a non-null message are kept,
	 * and a post that fails any lookup or date parse is dropped by the inner catch. A download or
	 * top-level parse failure shows the parser error and returns the feed built so far, which may
	 * be empty but is never null.
	 */
	private SocialFeed loadFacebook() {
		SocialFeed posts = new SocialFeed(SocialFeed.TYPE_FACEBOOK);
		try {
			final ContentRow row = sources.getRow(0);
			// Encode the configured URL, insert the API key and restore the URL delimiters
			final String url = URLEncoder.encode(row.url, "utf-8").replace("FBK", RemoteConfigManager.decryptValue("BL_FBK")).replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%").replaceAll("%40", "@");
			final String text = downloadText(new URL(url));
			JSONObject json = new JSONObject(text);
			JSONArray jsonMeta = json.getJSONArray("data");
			SimpleDateFormat fbDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");
			for(int i = 0;i < jsonMeta.length();i++) {
				final JSONObject post = jsonMeta.getJSONObject(i);
				SocialItem item = new SocialItem(SocialFeed.TYPE_FACEBOOK);
				try {
					if(post.has("message") && !post.isNull("message")) {
						item.setText(post.getString("message"));
						item.createdAt = fbDateFormat.parse(post.getString("created_time"));
						item.userName = row.user;
						boolean hasFrom = post.has("from");
						// Without a "from" object the author falls back to row.user and userId is
						// not set from the post.
						if(hasFrom) {
							final JSONObject from = post.getJSONObject("from");
							item.setAuthor(from.getString("name"));
							item.userId = from.getString("id");
						}
						else
							item.setAuthor(item.userName);
						// A configured row.thumb wins; otherwise the avatar is the Graph picture
						// URL for userId.
						item.setAvatarUrl(!StringUtils.isEmpty(row.thumb) ? row.thumb :String.format("https://graph.facebook.com/%s/picture?type=normal", item.userId));
						item.id = post.getString("id");
						if(post.has("full_picture"))
							item.setImageUrl(post.getString("full_picture"));
						item.link = String.format("https://www.facebook.com/%s/posts/%s", row.user, item.getPostId());
						new StringBuilder("PictureUrl: ").append(item.imageUrl);
						posts.addPost(item);
					}
				} catch (Exception e) {
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			activity.showError(R.string.social_parser_error_title, R.string.social_parser_error_message, "social_parser_error");
		}
		return posts;
	}
	
	/**
	 * Builds an Instagram feed from "data", keeping only posts whose media_type is "image" in any
	 * case. A post missing id, media_url, permalink or caption is dropped by the inner catch.
	 */
	private SocialFeed loadInstagram() {
		SocialFeed posts = new SocialFeed(SocialFeed.TYPE_INSTAGRAM);
		
		try {
			final ContentRow row = sources.getRow(0);
			final String url = URLEncoder.encode(row.url, "utf-8").replace("INK", RemoteConfigManager.decryptValue("BL_INK")).replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%").replaceAll("%40", "@");
			final String text = downloadText(new URL(url));
			final JSONObject json = new JSONObject(text);
			final JSONArray array = json.getJSONArray("data");
			long index = 0;
			for(int i = 0;i < array.length();i++) {
				final JSONObject post = array.getJSONObject(i);
				final SocialItem item = new SocialItem(SocialFeed.TYPE_INSTAGRAM);
				try {
					if(post.has("media_type") && post.getString("media_type").equalsIgnoreCase("image")) {
						item.id = post.getString("id");
						item.setImageUrl(post.getString("media_url"));
						item.link = post.getString("permalink");
						item.setText(post.getString("caption"));
						item.setAuthor(StringUtils.firstNonEmpty(row.title, row.user));
						item.userName = row.user;
						// Creation times follow response order: with extra "60" the kept images
						// get dateAfterSeconds(0), then -60, then -120, and so on.
						item.createdAt = DateUtils.dateAfterSeconds(index);
						index -= StringUtils.parseInt(row.extra);
				
						// Skip items whose user id, image URL or user name matches a blocked word
						boolean ok = true;
						// Each comma-separated word is compared as written, without trimming or
						// lowercasing: equal to userId, or contained in the lowercased image URL
						// or user name. The first hit drops the item.
						if(row.blocked.length() > 0) {
							final String[] words = row.blocked.split(",");
							for(final String want : words) {
								if(want.equals(item.userId))
									ok = false;
								else if(item.imageUrl.toLowerCase().contains(want))
									ok = false;
								else if(item.userName.toLowerCase().contains(want))
									ok = false;
								if(!ok)
									break;
							}
						}
						if(ok)
							posts.addPost(item);
					}
				} catch (Exception ex) {					
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			activity.showError(R.string.social_parser_error_title, R.string.social_parser_error_message, "social_parser_error");
		}
		return posts;
	}
	
	/**
	 * Builds a Twitter feed through twitter4j using application-only auth, with the consumer key
	 * and secret read from RemoteConfigManager.
	 */
	private SocialFeed loadTwitter() {
		SocialFeed posts = new SocialFeed(SocialFeed.TYPE_TWITTER);
		try {
			final ContentRow row = sources.getRow(0);
			ConfigurationBuilder cb = new ConfigurationBuilder();

			cb.setApplicationOnlyAuthEnabled(true);
			cb.setOAuthConsumerKey(RemoteConfigManager.decryptValue("BL_TWK"));
			cb.setOAuthConsumerSecret(RemoteConfigManager.decryptValue("BL_TWS"));

			final Twitter twitter = new TwitterFactory(cb.build()).getInstance();
			// The OAuth2 bearer token has to be fetched before search, which needs it under
			// application-only auth.
			twitter.getOAuth2Token();
			// For example "#tag" becomes the query "#tag -RT", which excludes retweets; only the
			// first page of results is read.
			final Query query = new Query(row.url.concat(" -RT"));
			final QueryResult result = twitter.search(query);
			new StringBuilder("Searching Twitter for query: ").append(query.getQuery());
			// For example "@user" or "#user" gives "user", the path segment used in each tweet
			// link.
			final String tag = row.url.replace("#", "").replace("@", "");
			// There is no per-tweet catch here, so one failing tweet ends the loop, shows the
			// parser error and returns the tweets kept so far.
			for (final twitter4j.Status status : result.getTweets()) {
				final SocialItem item = new SocialItem(SocialFeed.TYPE_TWITTER);
				item.setText(status.getText());
				// Tweets with empty text are skipped.
				if(item.text.length() > 0) {
					item.createdAt = status.getCreatedAt();
					item.id = Long.toString(status.getId());
					
					item.userId = Long.toString(status.getUser().getId());
					item.setAuthor(status.getUser().getName());
					item.userName = status.getUser().getScreenName();
					item.setAvatarUrl(status.getUser().getProfileImageURL());
					// Each photo entity overwrites the previous one, so the last photo's id and
					// URL are kept.
					for(MediaEntity media : status.getMediaEntities()) {
						if(media.getType().equalsIgnoreCase("photo")) {
							item.mediaId = Long.toString(media.getId());
							item.setImageUrl(media.getMediaURL());
						}
					}
					item.link = String.format("https://twitter.com/%s/statuses/%s", tag, item.getPostId());
					// Skip tweets whose user id, image URL or user name matches a blocked word
					boolean ok = true;
					// Same blocked-word rule as for Instagram: exact userId match, or a substring
					// of the lowercased image URL or screen name.
					if(row.blocked.length() > 0) {
						final String[] words = row.blocked.split(",");
						for(final String want : words) {
							if(want.equals(item.userId))
								ok = false;
							else if(item.imageUrl.toLowerCase().contains(want))
								ok = false;
							else if(item.userName.toLowerCase().contains(want))
								ok = false;
							if(!ok)
								break;
						}
					}
					if(ok)
						posts.addPost(item);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			activity.showError(R.string.social_parser_error_title, R.string.social_parser_error_message, "social_parser_error");
		}
		return posts;
	}
	
	/**
	 * Builds a YouTube feed from "items", keeping entries with a non-null snippet; an entry
	 * missing title, description, channel, date, video id or medium thumbnail is dropped. Unlike
	 * the other loaders, a top-level failure is only printed, with no error shown.
	 */
	private SocialFeed loadYoutube() {
		SocialFeed posts = new SocialFeed(SocialFeed.TYPE_YOUTUBE);
		try {
			final ContentRow row = sources.getRow(0);
			final String url = URLEncoder.encode(row.url, "utf-8").replace("YTK", RemoteConfigManager.decryptValue("BL_YTK")).replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%").replaceAll("%40", "@");
			final String text = downloadText(new URL(url));
			final JSONObject json = new JSONObject(text);
			final JSONArray array = json.getJSONArray("items");
			// parse(String) ignores text after the matched pattern, so a trailing zone suffix is
			// dropped and the time is read in the default zone.
			SimpleDateFormat fbDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			for(int i = 0;i < array.length();i++) {
				final JSONObject post = array.getJSONObject(i);
				final SocialItem item = new SocialItem(SocialFeed.TYPE_YOUTUBE);
				try {
					if(post.has("snippet") && !post.isNull("snippet")) {
						final JSONObject info = post.getJSONObject("snippet");
						item.title = info.getString("title");
						item.setText(info.getString("description"));
						item.setAuthor(info.getString("channelTitle"));
						item.createdAt = fbDateFormat.parse(info.getString("publishedAt"));
						item.createdAt = fbDateFormat.parse(info.getString("publishedAt"));
						// The video id comes from snippet.resourceId when present, otherwise from
						// the item's own id object.
						JSONObject idObject = info.has("resourceId") ? info.getJSONObject("resourceId") : post.getJSONObject("id");
						item.id = idObject.getString("videoId");
						item.link = String.format("https://www.youtube.com/watch?v=%s", item.getPostId());
						final JSONObject thumbs = info.getJSONObject("thumbnails");
						final JSONObject thumb = thumbs.getJSONObject("medium");
						item.setImageUrl(thumb.getString("url"));
						item.setAvatarUrl(sources.getRow(0).thumb);
						posts.addPost(item);
					}
				} catch (Exception e) {
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return posts;
	}
	
	/**
	 * Builds a Flickr feed with one item per set, authored by its collection's title. At most 25
	 * collections and 25 sets in each are read, so at most 625 items.
	 */
	private SocialFeed loadFlickr() {
		SocialFeed posts = new SocialFeed(SocialFeed.TYPE_FLICKR);
		try {
			final ContentRow row = sources.getRow(0);
			final String url = URLEncoder.encode(row.url, "utf-8").replace("FLK", RemoteConfigManager.decryptValue("BL_FLK")).replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?").replaceAll("%3D", "=").replaceAll("%26", "&").replaceAll("%25", "%").replaceAll("%40", "@");
			final String text = downloadText(new URL(url));
			final JSONObject json = new JSONObject(text);
			final JSONArray allSets = json.getJSONObject("collections").getJSONArray("collection");
			final int maxSets = Math.min(allSets.length(), 25);
			for(int i = 0;i < maxSets;i++) {
				final JSONObject set = allSets.getJSONObject(i);
				final JSONArray entries = set.getJSONArray("set");
				final int maxEntries = Math.min(entries.length(), 25);
				for(int k = 0;k < maxEntries;k++) {
					final JSONObject post = entries.getJSONObject(k);
					try {
						final SocialItem item = new SocialItem(SocialFeed.TYPE_FLICKR);
						item.setAuthor(set.getString("title"));
						item.title = post.getString("title");
						item.setText(post.getString("description"));
						item.id = post.getString("id");
						item.setAvatarUrl(sources.getRow(0).thumb);
						try {
							// Every Flickr item gets the fixed epoch date, and no image URL is
							// set.
							item.createdAt = new Date(0L);
							posts.addPost(item);
						} catch (Exception ex) {
						}
					} catch (Exception e) {
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			activity.showError(R.string.social_parser_error_title, R.string.social_parser_error_message, "social_parser_error");
		}
		return posts;
	}
	
	/**
	 * Routing through storeResult keeps the feed cached even while the loader is stopped.
	 */
	@Override
	public void deliverResult(SocialFeed data) {
		storeResult((SocialFeed) data);
	}
	@Override
	public SocialFeed loadInBackground() {
		if(activity.isNetworkConnected()) {
			if(sources.getRow(0).type.equals("facebook"))
				return loadFacebook();
			else if(sources.getRow(0).type.equals("twitter"))
				return loadTwitter();
			else if(sources.getRow(0).type.equals("instagram_v4"))
				return loadInstagram();
			else if(sources.getRow(0).type.equals("youtube"))
				return loadYoutube();
			else if(sources.getRow(0).type.equals("flickr"))
				return loadFlickr();
		}
		// A null result makes onStartLoading start a load again the next time it is called.
		return null;
	}
	/**
	 * A cached feed is handed back at once, and a new load is forced only when content changed or
	 * nothing is cached.
	 */
	@Override
	public void onStartLoading() {
		if (result != null) {
			storeResult(result);
		}
		if (takeContentChanged() || result == null) {
			forceLoad();
		}
	}
	/**
	 * Cancels any running load; the cached result is kept for the next start.
	 */
	@Override
	public void onStopLoading() {
		cancelLoad();
	}
	
	/**
	 * Clearing the cache makes the next onStartLoading force a fresh load.
	 */
	@Override
	public void onReset() {
		super.onReset();
		cancelLoad();
		if(result != null)
			result = null;
	}
}
