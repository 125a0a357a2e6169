package dk.jaldedex.common.objects;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Zoomable image of the photo browser's pages: imagezoom's ImageViewTouch (pinch or double tap to
 * zoom, drag to pan).
 */
public class TouchImageView extends ImageViewTouch {

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
