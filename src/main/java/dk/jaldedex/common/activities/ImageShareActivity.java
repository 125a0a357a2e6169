/*
 * Lets the user pick a photo from the camera, the gallery or a participant's downloaded photo,
 * shows it in a square frame under a caption, and shares it through a send chooser. onCreate
 * parses share.xml, or the raw share_data resource, picks a content row by share type and fills
 * the title and detail views, with tokens replaced. Camera and gallery results both arrive on
 * request code 200. That leads, after an optional storage permission request on code 201, into the
 * d chain, and results on code 203 are decoded into sharedBitmap. sharedBitmap and shareData are
 * shared state, and onShareButtonClick needs both set before it builds the send intent.
 */
package dk.jaldedex.common.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.BitmapDownloadTask;
import dk.jaldedex.common.data.ContentData;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentParser;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.Language;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.common.widget.AutoResizeTextView;
import dk.jaldedex.resources.R;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Image share (Photo booth activity)
 */
public class ImageShareActivity extends DrawerActivity implements EditTextDialogFragment.EditTextListener
{
    /**
     * Most recent image URI; the storage-permission callback (code 201) reuses it and does nothing
     * while it is null.
     */
    private Uri imageUri;
    private View messageContainer;
    private AutoResizeTextView titleView;
    private AutoResizeTextView detailView;
    private TextView infoMessage;
    /**
     * Content row chosen in onCreate. Its title, details, extra and thumb drive the caption, the
     * info message and the share intent. It stays null when no section matched or parsing failed,
     * and sharing then shows an error alert.
     */
    private ContentRow shareData = null;
    /**
     * Height in dp left below the square image, minus 80. It is computed in onCreate and read by
     * onCreateOptionsMenu, so the menu must be built after onCreate.
     */
    private int panelSize;
    ImageView shareImage;
    /**
     * Image to be shared; it is null until the user supplies one, and sharing refuses to proceed
     * while it is null.
     */
    Bitmap sharedBitmap;
    Participant participant;
    /**
     * Matched against ContentGroup.layout. It is taken from the intent extra and forced to 100
     * when participant data is present.
     */
    private int shareType = 0;    // Default share type

    /**
     * Life cycle callback to handle incoming result from the startActivityForResult call
     * Used for camera and gallery
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Handle gallery / camera result
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                // Get image data, if we havent got any, load it using the default path
                boolean fromCamera = true;
                // Only a result intent that carries data is inspected. A null result, or one
                // without data, keeps fromCamera true, so the URI comes from
                // CropImage.getCaptureImageOutputUri(this).
                if (result != null && result.getData() != null) {
                    String action = result.getAction();
                    // Data returned with the capture action still counts as camera; any other
                    // action, including none, is treated as the gallery picker.
                    if (action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) fromCamera = true; else fromCamera = false;
                }

                // Because fromCamera is always true when result is null, the short-circuit keeps
                // result.getData() from being called on null.
                imageUri = fromCamera || result.getData() == null ? CropImage.getCaptureImageOutputUri(this) : result.getData();
                // Storage permission is requested only on API 23+, only when it is not yet
                // granted, and only when
                // CropImage.isReadExternalStoragePermissionsRequired(this, imageUri) returns true.
                // The code-201 callback then resumes the same chain from the stored imageUri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    // Request permissions to continue
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                } else {
                    // No permissions required or already granted, ready to load image
                    CropImage.activity(imageUri)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAspectRatio(1, 1)
                            .start(this);
                }
            }
        }

        // Handle cropped image results
        if (requestCode == 203) {
            // The result extra is read even when the user cancelled, but it is only used when
            // resultCode is RESULT_OK.
            CropImageView.CropResult cropResult = result != null ? (CropImage.ActivityResult) result.getParcelableExtra("CROP_IMAGE_EXTRA_RESULT") : null;
            if (resultCode == Activity.RESULT_OK) {
                imageUri = cropResult.getUri();
                // Decodes from the URI's path. A null decode leaves sharedBitmap null, and
                // showImage then shows the default drawable.
                sharedBitmap = BitmapFactory.decodeFile(imageUri.getPath());
                showImage(sharedBitmap);
            }
        }
    }

    /**
     * Camera button click callback
     * @param view   UI widget that received the click
     */
    public void onCameraButtonClick(View view) {
        AnalyticsLogger.logSelectItem("photobooth_camera", "photobooth_camera", "Camera");

        // Check required permission, and request permission from the user if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 2011);
            return;
        }

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // When CropImage.getCaptureImageOutputUri(this) gives null, the capture intent is sent
            // without EXTRA_OUTPUT.
            Uri outputFileUri = CropImage.getCaptureImageOutputUri(this);
            if (outputFileUri != null) {
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            }
            // If no activity can handle the capture, the exception is caught below and only
            // printed; the user sees no message.
            this.startActivityForResult(captureIntent, 200);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Activity life cycle callback
     * Called when activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup UI
        setupToolbar(R.layout.image_share);
        setTitleFromResource(R.string.share_image_title);

        // Get reference to widget used in the layout
        shareImage = (ImageView)findViewById(R.id.shareImage);
        titleView = (AutoResizeTextView)findViewById(R.id.titleTextView);
        detailView = (AutoResizeTextView)findViewById(R.id.detailTextView);
        infoMessage = (TextView)findViewById(R.id.infoMessage);

        titleView.setMinTextSize(getResources().getDimension(R.dimen.shareTitleFontSizeMin));
        detailView.setMinTextSize(getResources().getDimension(R.dimen.shareSubtitleFontSizeMin));
        titleView.setAddEllipsis(false);
        detailView.setAddEllipsis(false);

        // Get reference for some layout containers, so we can toggle visibility of these
        messageContainer = findViewByName("shareMessageContainer");

        // Read and parse content for this layout
        try {
            Intent intent = getIntent();
            // The share type defaults to 0 when the extra is missing.
            shareType = intent.getIntExtra("dk.jaldedex.extra_share_type", 0);
            participant = (Participant)intent.getParcelableExtra("dk.jaldedex.extra_participant_data");
            // A participant always overrides the passed share type with 100.
            if (participant != null) {
                shareType = 100;
            }

            SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            ContentParser xmlParser = new ContentParser();
            xmlReader.setContentHandler(xmlParser);
            // A share.xml returned by AppConfig takes precedence; the bundled raw resource is
            // parsed only when openFile gives null.
            BufferedInputStream file = AppConfig.openFile(this, "share.xml");
            try (InputStream input = file != null ? file : getResources().openRawResource(R.raw.share_data)) {
                xmlReader.parse(new InputSource(input));
            }
            // The parsed result is read through the static ContentParser.getContent(), not from
            // the xmlParser instance.
            ContentData data = ContentParser.getContent();

            // Get selected language from string resource
            Language language = data.findLanguage(getString(R.string.app_language));

            // Fet content for this share type
            ContentSection section = null;
            // The first group whose layout equals shareType wins, and only its first section is
            // used. With no match, section stays null and both captions are cleared.
            for (ContentGroup group : language.groups) {
                if (group.layout == shareType) {
                    section = group.getSection(0);
                    break;
                }
            }

            // Check if we found content for this share type
            if (section != null) {
                if (shareType == 100) {
                    // Participant status 3 selects row 1 and every other status selects row 0. The
                    // title and details templates are then filled from the participant.
                    shareData = participant.result.getState() == 3 ? section.getRow(1) : section.getRow(0);
                    titleView.setText(participant.applyTemplate(shareData.title));
                    detailView.setText(participant.applyTemplate(shareData.details));
                } else {
                    // lastUpdate is 0 when App has no last update, and then row 1 is used;
                    // otherwise row 0 is used. A last update that rounds to 0 seconds also counts
                    // as none.
                    long lastUpdate = App.getLastUpdate() != null ? DateUtils.toRoundedSeconds(App.getLastUpdate()) * 1000L : 0;
                    if (!(lastUpdate > 0))
                        shareData = section.getRow(1);
                    else
                        shareData = section.getRow(0);
                    titleView.setText(replaceCountdownTokens(shareData.title));
                    detailView.setText(replaceCountdownTokens(shareData.details));
                }
                // The "[TAG]" placeholder in the info message's existing text is replaced by the
                // row's extra text.
                if (infoMessage != null)
                    infoMessage.setText(infoMessage.getText().toString().replace("[TAG]", shareData.extra));
            } else {
                titleView.setText("");
                detailView.setText("");
            }
        }
        catch (Exception e)
        {
            // Any failure above is only printed. shareData may then still be null, and the layout
            // setup below runs anyway.
            System.out.println(e);
        }

        // Set image container to square
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        View container = findViewById(R.id.shareImageContainer);
        // MATCH_PARENT width plus the screen width in pixels as the height makes the image
        // container square.
        LinearLayout.LayoutParams imageContainerParams = new LinearLayout.LayoutParams(-1, displaymetrics.widthPixels);
        container.setLayoutParams(imageContainerParams);

        // Calculate panel size and disable panel and buttons that doesnt fits
        int screenHeightDp = DisplayUtils.pxToDp(displaymetrics.heightPixels);
        int screenWidthDp = DisplayUtils.pxToDp(displaymetrics.widthPixels);
        // Example: a 360x640 dp screen gives 640-360-80 = 200, which keeps both button rows. A
        // 360x560 screen gives 120, which hides the share buttons. A 360x500 screen gives 60,
        // which hides the photo buttons as well.
        panelSize = screenHeightDp - screenWidthDp - 80;
        new StringBuilder("PanelSize = ").append(panelSize);
        if (panelSize < 128) {
            findViewById(R.id.shareButtonContainer).setVisibility(View.GONE);
        }
        if (panelSize < 80) {
            findViewById(R.id.photoButtonContainer).setVisibility(View.GONE);
        }

        // Check if we should apply photo
        if (participant != null && participant.photoUrl.length() > 0) {
            AlertDialog.Builder applyPhotoDialog = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
            applyPhotoDialog.setMessage(getString(R.string.share_apply_participant_photo_message))
                    .setTitle(getString(R.string.share_apply_participant_photo_title))
                    .setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final Participant p = participant;
                            if (p != null && p.photoUrl.length() > 0) {
                                showProgress(getString(R.string.app_loading_message));

                                // Download image from server
                                new BitmapDownloadTask(p.photoUrl, sharedBitmap, new BitmapDownloadTask.BitmapListener() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bmp) {
                                        try {
                                            dismissProgress(0);
                                            if (bmp != null) {
                                                // The shorter side keeps the view's size and the
                                                // longer side is stretched to preserve the aspect
                                                // ratio. Example: an 800x600 photo in a 1080x1080
                                                // view gives nw = 1080*800/600 = 1440 and nh = 1080.
                                                // A square photo stays 1080x1080.
                                                int nw = shareImage.getWidth();
                                                int nh = shareImage.getHeight();

                                                if (bmp.getHeight() > bmp.getWidth()) {
                                                    nh = nh * bmp.getHeight() / bmp.getWidth();
                                                } else if (bmp.getWidth() > bmp.getHeight()) {
                                                    nw = nw * bmp.getWidth() / bmp.getHeight();
                                                }
                                                String.format("Scaled BMP from %dx%d to %dx%d", bmp.getWidth(), bmp.getHeight(), nw, nh);
                                                Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, nw, nh, false);
                                                if (scaledBmp != null) {
                                                    sharedBitmap = scaledBmp;
                                                    showImage(sharedBitmap);
                                                }
                                            } else
                                                Log.e("ERROR", "Error downloading image: " + participant.photoUrl);
                                        } catch (Exception ex) {
                                            Log.e("ERROR", "Error downloading image: " + participant.photoUrl);
                                            System.out.println(ex);
                                        }
                                    }
                                }).execute(new Void[0]);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            applyPhotoDialog.show();
        }

        // Load default image
        showImage((Bitmap)null);
    }

    /**
     * Activity life cycle callback
     * Called when the 'options menu' is created.
     * We change the menu here to support different screen heights.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu actions stand in for the hidden button rows: below 80 the extra-small menu is used,
        // from 80 to 127 the small menu. From 128 up no menu is inflated, because both button rows
        // are visible.
        if (panelSize < 80) {
            getMenuInflater().inflate(R.menu.image_share_menu_extra_small, menu);
        } else if (panelSize < 128) {
            getMenuInflater().inflate(R.menu.image_share_menu_small, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Image picker button click callback
     * @param view   UI widget that received the click
     */
    public void onImageButtonClick(View view) {
        AnalyticsLogger.logSelectItem("photobooth_image_picker", "photobooth_image_picker", "Image Picker");
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Uses request code 200, like the camera. onActivityResult tells the two apart by the
        // returned data and action.
        startActivityForResult(Intent.createChooser(intent, "Select picture"), 200);
    }

    /**
     * Message container click callback
     * @param view   UI widget that received the click
     */
    public void onMessageContainerClick(View view) {
        // These look up the same views as titleView and detailView, read here as plain TextViews.
        TextView title = (TextView) findViewById(R.id.titleTextView);
        TextView body = (TextView) findViewById(R.id.detailTextView);

        // The detail field is offered for editing only while the detail view is visible; otherwise
        // the dialog gets null for its label and text.
        if (detailView.getVisibility() == View.VISIBLE) {
            EditTextDialogFragment.show(
                    getSupportFragmentManager(),
                    getString(R.string.share_edit_caption_label),
                    null,
                    getString(R.string.share_enter_title_label),
                    title.getText().toString(),
                    getString(R.string.share_enter_description_label),
                    body.getText().toString(),
                    this
            );
        } else {
            EditTextDialogFragment.show(
                    getSupportFragmentManager(),
                    getString(R.string.share_edit_caption_label),
                    null,
                    getString(R.string.share_enter_title_label),
                    title.getText().toString(),
                    null, null,
                    this
            );
        }
    }

    /**
     * Item selection callback for ActionBar items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu actions reuse the button handlers and pass a null view, which none of those
        // handlers read.
        if (item.getItemId() == R.id.action_share) {
            onShareButtonClick(null);
        } else if (item.getItemId() == R.id.action_gallery) {
            onImageButtonClick(null);
        } else if (item.getItemId() == R.id.action_camera) {
            onCameraButtonClick(null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Results for permission requests
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Res for camera request
        if (requestCode == 2011) {
            // An empty grantResults array or a denial does nothing, so the camera is not opened.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, open camera
                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri outputFileUri = CropImage.getCaptureImageOutputUri(this);
                if (outputFileUri != null) {
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                }
                try {
                    this.startActivityForResult(captureIntent, 200);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Res for image request
        if (requestCode == 201) {
            // Continues the image flow from onActivityResult with the stored imageUri. This path
            // passes the image view's width for both values, where the direct path passes 1 and 1.
            if (imageUri != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.activity(imageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setAspectRatio(shareImage.getWidth(), shareImage.getWidth())
                        .start(this);
            }
        }
    }

    /**
     * Share button callback
     * @param view   UI widget that received the click
     */
    public void onShareButtonClick(View view)
    {
        // This local imageUri shadows the field, so sharing never changes the stored image URI.
        Uri imageUri;
        // A missing image is checked and reported before a missing content row.
        if (sharedBitmap == null) {
            showDialogFromResources(R.string.share_no_image_title, R.string.share_no_image_message, "share_no_image");
            return;
        }
        if (shareData == null) {
            showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // thumb picks the attachment. "image_share_default" sends the bundled default drawable
        // through an android.resource URI, and "screenshot" renders the image container view. Any
        // other value sets no stream and no MIME type.
        if (shareData.thumb.equalsIgnoreCase("image_share_default")) {
            imageUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.image_share_default);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        } else if (shareData.thumb.equalsIgnoreCase("screenshot")) {
            View container = findViewById(R.id.shareImageContainer);

            // ARGB_8888 uses 4 bytes per pixel, so a 1080x1080 container takes 1080*1080*4 =
            // 4,665,600 bytes, about 4.7 MB, before saving.
            Bitmap bitmap = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            container.draw(canvas);
            // Always uses the same file name, screenshot.png, and the share URI is built by
            // FileUtils from that same name.
            FileUtils.saveBitmap(bitmap, "screenshot.png", Bitmap.CompressFormat.PNG);
            imageUri = FileUtils.getImageUri("screenshot.png");
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }
        // A non-empty extra is sent as EXTRA_TEXT and also adds FLAG_ACTIVITY_NEW_TASK.
        if (shareData.extra.length() > 0) {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareData.extra);
        }
        startActivity(Intent.createChooser(shareIntent, "Share to"));
        AnalyticsLogger.logSelectItem("photobooth_share", "photobooth_share", getString(R.string.share_share_button));
    }

    /**
     * Callback. Fired by the EditTextDialogFragment when the user press "OK"
     * @param title   Title entered
     * @param details   Details entered
     */
    @Override
    public final void setTitleAndSubtitle(String title, String details) {
        // Resets both views to their full font sizes, converting the pixel dimensions to dp for
        // setTextSize, before the new text is set.
        titleView.setTextSize(DisplayUtils.pxToDp((int)getResources().getDimension(R.dimen.shareTitleFontSize)));
        detailView.setTextSize(DisplayUtils.pxToDp((int)getResources().getDimension(R.dimen.shareSubtitleFontSize)));
        titleView.setText(title);
        detailView.setText(details);
        AnalyticsLogger.logSelectItem("photobooth_edit_message", "photobooth_edit_message_ok", getString(R.string.app_ok));
    }

    /**
     * Callback. Fired by the EditTextDialogFragment when the user press "Cancel"
     */
    @Override
    public final void onEditCancelled() {
        AnalyticsLogger.logSelectItem("photobooth_edit_message", "photobooth_edit_message_cancel", getString(R.string.app_cancel));
    }

    /**
     * Replaces any tokens in the content with calculated values
     * @param content   Raw content to be parsed for tokens
     */
    private static String replaceCountdownTokens(String content) {
        // Uses the same lastUpdate rule as onCreate: milliseconds from the rounded seconds, or 0
        // when unset. With 0, the tokens are left in the text as they are.
        long lastUpdate = App.getLastUpdate() != null ? DateUtils.toRoundedSeconds(App.getLastUpdate()) * 1000L : 0;
        if (lastUpdate > 0) {
            // Example: lastUpdate 90061000 gives [CDAYS] 90061000/86400000 = 1, [CHOURS]
            // 3661000/3600000 = 1, [CMIN] 61000/60000 = 1 and [CSEC] 1000/1000 = 1. The int
            // divisors fit in int and are widened to long.
            content = content.replace("[CDAYS]", String.format("%d", lastUpdate / (1000*60*60*24)));
            content = content.replace("[CHOURS]", String.format("%d", (lastUpdate % (1000*60*60*24)) / (1000*60*60)));
            content = content.replace("[CMIN]", String.format("%d", (lastUpdate % (1000*60*60)) / (1000*60)));
            content = content.replace("[CSEC]", String.format("%d", (lastUpdate % (1000*60)) / (1000)));
        }
        return content;
    }

    /**
     * Hide the loading image placeholder, and show a place holder or actual image depending on value of the bitmap parameter
     * @param bmp   Bitmap can be null or can contain an image
     */
    private void showImage(Bitmap bmp) {
        // Only a real bitmap hides the info message container. Passing null restores the default
        // drawable but does not show the container again.
        if (bmp != null) {
            shareImage.setImageBitmap(bmp);

            // Hide info message if we have an image
            View infoMessage = findViewById(R.id.infoMessageContainer);
            infoMessage.setVisibility(View.INVISIBLE);
        } else {
            shareImage.setImageDrawable(getResources().getDrawable(R.drawable.image_share_default));
        }
    }
}
