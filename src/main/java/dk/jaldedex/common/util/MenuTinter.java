/*
 * Walks every item of a menu and recolors its icon with the actionBarTintColor resource. For items
 * whose action view holds an expand_activities_button view, it also takes that view's image,
 * recolors it and sets it as the item's icon. Both paths use the same steps: DrawableCompat.wrap on
 * the drawable, then DrawableCompat.setTint with the color from ContextCompat.getColor.
 */
package dk.jaldedex.common.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import dk.jaldedex.resources.R;

/**
 * Tints menu item icons and action view images with the action bar tint color.
 */


public final class MenuTinter
{
    /**
      * Tint the icons of all items in the menu with the action bar tint color
      * @param context The activity context
      * @param menu Menu whose items are tinted
     */
    public static void tintMenuIcons(Context context, Menu menu)
    {
        // Only this menu's own items are visited; submenus are not entered.
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            tintIcon(context, item);
            tintActionView(context, item);
        }
    }

    private static void tintIcon(Context context, MenuItem item)
    {
        Drawable drawable = item.getIcon();
        // Items without an icon are left unchanged.
        if(drawable != null)
        {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.actionBarTintColor));
            item.setIcon(drawable);
        }
    }

    private static void tintActionView(Context context, MenuItem item)
    {
        View actionViewItem;

        // Each lookup is guarded, so an item with no action view, or an action view missing either
        // id, is skipped.
        if(item.getActionView() != null)
        {
            actionViewItem = item.getActionView().findViewById(R.id.expand_activities_button);
            if(actionViewItem != null)
            {
                ImageView imageView = (ImageView) actionViewItem.findViewById(R.id.image);
                if (imageView != null)
                {
                    Drawable drawable = DrawableCompat.wrap(imageView.getDrawable());
                    DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.actionBarTintColor));
                    // The tinted drawable becomes the menu item's icon; it is not put back into
                    // imageView.
                    item.setIcon(drawable);
                }
            }

        }

    }
}
