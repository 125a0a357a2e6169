/*
 * Shows the photos of one set in a grid, using the set info and source config that arrive as
 * parcelable extras. The feed is loaded asynchronously: onCreateLoader builds a
 * FlickrPhotoSetLoader, and onLoadFinished takes the resulting SocialFeed, refreshes the grid
 * adapter and hides the progress indicator. Tapping a photo opens PhotoSetBrowserActivity on the
 * whole feed at the tapped position.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import dk.jaldedex.common.adapters.PhotoSetGridAdapter;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.FlickrPhotoSetLoader;
import dk.jaldedex.common.data.SocialFeed;
import dk.jaldedex.common.data.SocialItem;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

public class PhotoSetActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener, androidx.loader.app.LoaderManager.LoaderCallbacks {

  private PhotoSetGridAdapter gridAdapter;
  private SocialFeed photoSetData;
  private SocialItem photoSetInfo;
  private ContentRow photoSetConfig;

  @Override
  public final androidx.loader.content.Loader<SocialFeed> onCreateLoader(int id, Bundle args) {
    // The progress indicator appears only while no photos are held yet, so a reload with existing
    // posts keeps the grid visible.
    if (photoSetData == null || photoSetData.posts.size() == 0) {
      showProgress(getString(R.string.app_loading_message));
    }
    // Without a source config no loader is created, and null is returned.
    if (photoSetConfig != null) {
      return new FlickrPhotoSetLoader(this, photoSetConfig, photoSetInfo);
    } else {
      return null;
    }
  }

  @Override
  public final void onLoaderReset(androidx.loader.content.Loader socialFeedLoader) { }

  @Override
  public final void onLoadFinished(androidx.loader.content.Loader socialFeedLoader, Object data) {
    SocialFeed socialFeed = (SocialFeed) data;
    // A null or empty result keeps the previously held feed, so a failed reload does not blank the
    // grid; the grid is reloaded either way.
    if (socialFeed != null && socialFeed.posts.size() > 0) {
      photoSetData = socialFeed;
    }
    gridAdapter.reload(photoSetData);
    dismissProgress(250);
  }

  @Override
  public void onBackPressed() {
    androidx.loader.app.LoaderManager lm = androidx.loader.app.LoaderManager.getInstance(this);
    // Destroys loader id 0 of the support LoaderManager before finishing, then plays the exit
    // fade.
    lm.destroyLoader(0);
    finish();
    overridePendingTransition(R.anim.hold, R.anim.fade_out);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupToolbar(R.layout.photoset_gridview);

    try {
      Intent photoIntent = getIntent();
      photoSetInfo = photoIntent.getParcelableExtra("dk.jaldedex.photoset_info");
      photoSetConfig = photoIntent.getParcelableExtra("dk.jaldedex.photoset_config");
    } catch (Exception ex) {
      System.out.println(ex);
    }

    // The title comes from the set info extra, upper-cased.
    setActionBarTitle(photoSetInfo.title.toUpperCase());

    // Use the Loader to load the feed data
    final androidx.loader.app.LoaderManager lm = androidx.loader.app.LoaderManager.getInstance(this);
    if (photoSetConfig != null) {
      lm.initLoader(0, getIntent().getExtras(), this);
    }

    GridView photoGrid = (GridView) findViewById(R.id.photoGrid);
    // The grid starts on an empty feed, which the load callback later replaces with the loaded
    // one.
    photoSetData = new SocialFeed(SocialFeed.TYPE_FLICKR);
    gridAdapter = new PhotoSetGridAdapter(this, photoSetConfig, photoSetData);
    photoGrid.setAdapter(gridAdapter);
    photoGrid.setOnItemClickListener(this);

    // The no-network alert appears only on first creation, not when the activity is recreated with
    // saved state.
    if (!isNetworkConnected() && savedInstanceState == null) {
      showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Launch the new activity
    Intent i = new Intent(getApplicationContext(), PhotoSetBrowserActivity.class);
    // The whole feed and the tapped index are passed on, so the browser can page through every
    // photo starting at that one.
    i.putExtra("dk.jaldedex.photoset_data", photoSetData);
    i.putExtra("dk.jaldedex.photoset_pos", position);
    i.putExtra("dk.jaldedex.navigation.drawer", false);
    startActivity(i);

    overridePendingTransition(R.anim.fade_in, R.anim.hold);
    // The analytics id combines the set id and the grid position.
    AnalyticsLogger.logSelectContent("photo_set_photo",
            String.format("photo_set_photo_%s_%d", photoSetInfo.getId(), position),
            StringUtils.formatLabel(photoSetInfo.title, photoSetInfo.getSubtitle()));
  }
}
