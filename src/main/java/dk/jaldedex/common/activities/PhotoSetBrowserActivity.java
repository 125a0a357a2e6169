/*
 * Shows the photos of a feed full-size in a swipeable pager, starting at the position given in the
 * extras. An optional message extra enables sharing: the share action takes the current photo from
 * the disk cache, re-encodes it as a JPEG file and sends it through a chooser together with the
 * message. Orientation changes switch the status bar colour and toggle the action bar.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import dk.jaldedex.common.adapters.PhotoSetBrowserAdapter;
import dk.jaldedex.common.data.SocialFeed;
import dk.jaldedex.common.data.SocialItem;
import dk.jaldedex.common.util.DiskCache;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.common.util.MenuTinter;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class PhotoSetBrowserActivity extends BaseDrawerActivity {

  private SocialFeed photoSetData;
  /**
   * Starts empty, but is replaced by the message extra in onCreate, which may be null when no
   * message was passed.
   */
  private String shareText = "";
  private PhotoSetBrowserAdapter pagerAdapter;
  private ViewPager photoPager;
  private DiskCache imageCache;
  protected MenuItem shareMenuItem;
  private int startPosition;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    String.format("onConfigurationChanged: %d", newConfig.orientation);

    // On API 21 and later the status bar is black in landscape and takes the action bar colour in
    // portrait; any other orientation leaves it unchanged.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      getSupportActionBar().hide();
      if (Build.VERSION.SDK_INT >= 21) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.black));
      }
    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      getSupportActionBar().show();
      if (Build.VERSION.SDK_INT >= 21) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.actionBarColor));
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupToolbar(R.layout.photoset_browser);

    try {
      Intent photoSetIntent = getIntent();
      photoSetData = photoSetIntent.getParcelableExtra("dk.jaldedex.photoset_data");
      shareText = photoSetIntent.getStringExtra("dk.jaldedex.photoset_message");
      startPosition = photoSetIntent.getIntExtra("dk.jaldedex.photoset_pos", 0);
      // The adapter's last argument is true only when a share message was supplied.
      pagerAdapter = new PhotoSetBrowserAdapter(this, photoSetData, shareText != null);
      photoPager = (ViewPager) findViewById(R.id.pager);
      photoPager.setAdapter(pagerAdapter);
      // Opens on the tapped photo, or on the first photo when no position was passed.
      photoPager.setCurrentItem(startPosition);
    } catch (Exception ex) {
      System.out.println(ex);
    }

    // Initialize cache
    imageCache = new DiskCache(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.photobrowser_menu, menu);
    MenuTinter.tintMenuIcons(this, menu);

    // Hide the share item when there is no share text
    shareMenuItem = menu.findItem(R.id.action_share);
    // The share item is hidden when the message is null or empty, so sharing is only offered
    // together with a text.
    if (shareMenuItem != null && StringUtils.isEmpty(shareText)) {
      shareMenuItem.setVisible(false);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    if (item.getItemId() == R.id.action_share) {
      // The current pager index is checked against the post count before use, so an index past the
      // end shares nothing.
      int currIndex = photoPager.getCurrentItem();

      if (currIndex < photoSetData.posts.size()) {
        SocialItem currentItem = photoSetData.posts.get(currIndex);

        try {
          File cachedFile = imageCache.getFile(currentItem.imageUrl, true);

          FileInputStream pis = new FileInputStream(cachedFile);
          // The cached image is decoded and saved again under one fixed file name, so each share
          // overwrites the previous share file.
          Bitmap pBitmap;
          try {
            pBitmap = BitmapFactory.decodeStream(pis, null, null);
          } finally {
            pis.close();
          }

          FileUtils.saveBitmap(pBitmap, "photo_share.jpg", Bitmap.CompressFormat.JPEG);
          Uri imageUri = FileUtils.getImageUri("photo_share.jpg");

          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("image/*");
          shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
          // Sent with a new-task flag; the chooser lists apps that accept an image stream with
          // subject and text.
          shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_share_label)));

        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();

        } catch (FileNotFoundException e) {
          e.printStackTrace();

        } catch (IOException e) {
          e.printStackTrace();

        }
      }

      // The item counts as handled even when nothing was shared because the index or the file was
      // unavailable.
      return true;

    }

    return super.onOptionsItemSelected(item);
  }
}
