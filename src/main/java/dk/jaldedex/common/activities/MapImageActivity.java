/*
 * Shows one drawable, passed as an int extra, in a zoomable view fitted to the screen. The title
 * is the current event's title when it is non-empty, and the map title resource otherwise.
 */
package dk.jaldedex.common.activities;

import android.os.Bundle;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class MapImageActivity extends DrawerActivity {

	private int imageRef;
	private ImageViewTouch imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupToolbar(R.layout.map_image_view);

		setTitleFromResource(R.string.map_title);
		if (App.getCurrentEvent() != null && !StringUtils.isEmpty(App.getCurrentEvent().title)) {
			setActionBarTitle(App.getCurrentEvent().title);
		}
		
		Bundle extras = getIntent().getExtras();
		
		if (extras != null) {
			imageRef = extras.getInt("dk.jaldedex.extra_image_ref", 0);
		}

		// imageRef stays 0 when there are no extras or the key is missing, and the image view is
		// then left empty.
		if (imageRef > 0) {
			imageView = (ImageViewTouch)findViewById(R.id.image_view);
			imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
			imageView.setImageDrawable(getResources().getDrawable(imageRef));
		}
		
	}
	
}
