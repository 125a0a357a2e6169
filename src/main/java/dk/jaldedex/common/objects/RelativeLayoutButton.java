package dk.jaldedex.common.objects;

import android.app.Activity;
import android.view.View;

/**
 * A button made of a layout in the activity's screen, e.g. a home feature button holding an image
 * and a text. Look-ups and clicks act on that layout.
 */
public class RelativeLayoutButton {

    private final View layout;

    public RelativeLayoutButton(Activity activity, int viewId) {
        layout = activity.findViewById(viewId);
    }

    public View findViewById(int id) {
        return layout.findViewById(id);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        layout.setOnClickListener(listener);
    }
}
