/*
 * Shows the title, details and optional thumbnail of one ContentRow and starts playback of it on
 * request. newInstance parcels the row into the arguments, onCreateView reads it back into the
 * video field, and onVideoPlayClick then reads that field, so it may only run after the view is
 * created. Depending on the row's type string, playback opens the URL in a browser, in
 * VideoWebViewActivity or in VideoPlayerActivity.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

public final class VideoDetailsFragment extends ContentFragment 
{

    static VideoDetailsFragment newInstance(ContentRow video) 
    {
      VideoDetailsFragment f = new VideoDetailsFragment();
      Bundle args = new Bundle();
      args.putParcelable("dk.jaldedex.video_data", video);
      f.setArguments(args);
      return f;
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    View v = inflater.inflate(R.layout.video_details, container, false);
    video = (ContentRow)getArguments().getParcelable("dk.jaldedex.video_data");

    // thumb is dereferenced, so it must be non-null; an empty thumb leaves the image view
    // untouched.
    if (video.thumb.length() > 0) 
    {
      ImageView vThumb = (ImageView) v.findViewById(R.id.videoThumb);
      new ImageLoader((BaseActivity) getActivity()).display(video.thumb, vThumb);
    }
    ((TextView) v.findViewById(R.id.videoTitle)).setText(video.title);
    ((TextView) v.findViewById(R.id.videoDetails)).setText(video.details);
    return v;
  }
  
  @Override
  public final void onActivityCreated(Bundle savedInstanceState) 
  {
    super.onActivityCreated(savedInstanceState);
  }
  
  /**
   * Shows the no-signal dialog when startDate rounds to a positive number of seconds, when endDate
   * rounds to a negative number, or when the URL is empty; otherwise it logs the play and launches
   * by type.
   */
  public final void onVideoPlayClick(View view) 
  {
  // Check if started or ended, etc
    if (video.startDate != null && DateUtils.toRoundedSeconds(video.startDate) > 0) 
    {
      ((BaseActivity) getActivity()).showDialogFromResources(R.string.video_no_signal_title, R.string.video_no_signal_message, "video_no_signal");
    } 
    else if (video.endDate != null && DateUtils.toRoundedSeconds(video.endDate) < 0) 
    {
      ((BaseActivity) getActivity()).showDialogFromResources(R.string.video_no_signal_title, R.string.video_no_signal_message, "video_no_signal");
    } 
    else if (StringUtils.isEmpty(video.url)) 
    {
      ((BaseActivity) getActivity()).showDialogFromResources(R.string.video_no_signal_title, R.string.video_no_signal_message, "video_no_signal");
    } 
    else 
    {
      // Logged before the type check, so a type other than browser, webview or video is still
      // logged, but nothing is launched.
      BaseActivity.logEvent(String.format("video_play_%s", video.type), video.getResolvedUrl(), video.title);
      if (video.type.equals("browser")) 
      {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(video.url));
        startActivity(i);
        BaseActivity.logBrowserEvent(video.getResolvedUrl(), video.title);
      } 
      else 
      {
        if (video.type.equals("webview")) 
        {
          // The resolved URL is also passed as the page id, and the navigation drawer is turned
          // off for this screen.
          Intent intent = new Intent((BaseActivity) getActivity(), VideoWebViewActivity.class);
          intent.putExtra("dk.jaldedex.title", video.title);
          intent.putExtra("dk.jaldedex.url_string", video.url);
          intent.putExtra("dk.jaldedex.config", video.sectionTitle);
          intent.putExtra("dk.jaldedex.page_id", video.getResolvedUrl());
          intent.putExtra("dk.jaldedex.navigation.drawer", false);
          startActivity(intent);
          ((BaseActivity) getActivity()).overridePendingTransition(R.anim.fade_in, R.anim.hold);
        } 
        else 
        {
          if (video.type.equals("video")) 
          {
            Intent playIntent = new Intent((BaseActivity) getActivity(), VideoPlayerActivity.class);
            playIntent.putExtra("dk.jaldedex.video_title", video.title);
            playIntent.putExtra("dk.jaldedex.video_path", video.url);
            playIntent.putExtra("dk.jaldedex.video_id", video.getResolvedUrl());
            // The seek offset is rank minus weight, scaled by 1000; for example, rank 90 and
            // weight 30 give 60000.
            playIntent.putExtra("dk.jaldedex.video_seek_to", (video.rank - video.weight) * 1000);
            startActivity(playIntent);
          }
        }
      }
    }
  }

  /**
   * Set in onCreateView from the arguments; null until then.
   */
  private ContentRow video;
}
