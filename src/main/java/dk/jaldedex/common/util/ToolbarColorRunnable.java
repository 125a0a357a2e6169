/*
 * When run, colors one toolbar element, found by id, with the color resource colorId. If the
 * toolbar holds a view with that id and it is a TextView, its text color is set. Anything else,
 * including no view at all, is treated as a menu item id, and that item's title is recolored.
 */
package dk.jaldedex.common.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarColorRunnable implements Runnable
{
    //this runnable needs the toolbar that holds this item, the context, and the ids of both the resource color and view
    Toolbar toolbar;
    Context context;
    int id;
    int colorId;

    /**
     * The parameter order is toolbar, id, context, colorId. Because id and colorId are both ints,
     * swapping them still compiles.
     */
    public ToolbarColorRunnable(Toolbar toolbar, int id, Context context, int colorId)
    {
        this.toolbar = toolbar;
        this.id = id;
        this.context = context;
        this.colorId = colorId;
    }

    @Override
    public void run()
    {
        View view = toolbar.findViewById(id);
        int color = androidx.core.content.ContextCompat.getColor(context, colorId);
        if (view instanceof TextView)
        {
            ((TextView)view).setTextColor(color);
        }
        else
        {
            // Not a text view, so color the title of the menu item with this id
            MenuItem item = toolbar.getMenu().findItem(id);
            // A span from 0 to the title's length with flags 0 colors the whole title. findItem's
            // result is used directly, so the menu item must exist.
            SpannableString spanString = new SpannableString(item.getTitle());
            spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
            item.setTitle(spanString);
        }
    }
}
