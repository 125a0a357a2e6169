/*
 * Extends DrawerListAdapter with a profile row placed at position 1, just after the header row at
 * position 0. getCount, getItemId, getItemViewType and getViewTypeCount each account for that
 * extra row and its type 3. getView fills the profile row from the stored Profile, prepares the
 * header's logo before handing it to the base getView, and leaves rows of type 1 and 2 to the
 * base. reload replaces the profile and then reloads the base data.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.MapPlace;
import dk.jaldedex.common.data.Profile;
import dk.jaldedex.resources.R;

public class ProfileDrawerListAdapter extends DrawerListAdapter {

    private Profile mProfile;

    public ProfileDrawerListAdapter(Context c, ContentGroup data, Profile profile) {
        super(c, data);
        mProfile = profile;
    }

    public int getCount() {
        // Counts one extra row for the profile entry.
        return 1 + super.getCount();
    }

    public long getItemId(int position) {
        // Ids are shifted by two: position 0 gets id -2, the profile row gets -1 and position 2
        // gets 0.
        return position - 2;
    }

    /**
     * The profile row's view type, returned for position 1.
     */
    protected static final int TYPE_DRAWER_PROFILE = 3;

    class ProfileViewHolder {
        ImageView profileImage;
        TextView profileName;
        TextView profileInitials;
        TextView profileLabel;
    }

    /**
     * Position 0 is always the header type and position 1 the profile type; later positions are
     * passed to the base unchanged.
     */
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        if (position == 1) {
            return TYPE_DRAWER_PROFILE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // adds the profile row type
        return 1 + super.getViewTypeCount();
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        View view = cv;

        int cellType = getItemViewType(position);
        switch (cellType) {
            case TYPE_DRAWER_PROFILE: {
                ProfileViewHolder holder;
                if (view == null) {
                    view = mInflater.inflate(R.layout.drawer_list_profile_item, parent, false);

                    // Created and set new holder
                    holder = new ProfileViewHolder();
                    holder.profileImage = (ImageView)view.findViewById(R.id.profile_image);
                    holder.profileName = (TextView)view.findViewById(R.id.profile_name);
                    holder.profileInitials = (TextView)view.findViewById(R.id.profile_initials);
                    holder.profileLabel = (TextView)view.findViewById(R.id.profile_label);
                    view.setTag(holder);
                } else {
                    // Recycle existing view
                    holder = (ProfileViewHolder) view.getTag();
                }

                // The initials view is hidden for a logged-out profile and shown again for a
                // valid one, so a recycled row shows it after login.
                if (mProfile.isValid()) {
                    holder.profileLabel.setText(R.string.profile_view_label);
                    holder.profileName.setText(mProfile.getDisplayName());
                    holder.profileInitials.setText(mProfile.getInitials());
                    holder.profileInitials.setVisibility(View.VISIBLE);
                } else {
                    holder.profileLabel.setText(R.string.profile_login_label);
                    holder.profileName.setText(R.string.profile_my_profile_label);
                    holder.profileInitials.setVisibility(View.GONE);
                }
                // The profile image is always the ic_profile drawable, whether the profile is
                // valid or not.
                holder.profileImage.setImageResource(R.drawable.ic_profile);
                break;
            }

            case 0: {
                HeaderViewHolder holder;
                if (view == null) {
                    view = mInflater.inflate(R.layout.drawer_list_header_right, parent, false);

                    holder = new HeaderViewHolder();
                    holder.icon = (ImageView) view.findViewById(R.id.drawer_logo);

                    view.setTag(holder);
                } else {
                    holder = (HeaderViewHolder) view.getTag();
                }

                // With a config event, the logo is looked up by the event title among the
                // drawables; any exception while resolving or setting it hides the icon. Without a
                // config event, event_logo is shown.
                if (mConfigEvent != null) {
                    try {
                        holder.icon.setVisibility(View.VISIBLE);

                        int resourceId = getResourceId(mConfigEvent.title, R.drawable.class);
                        holder.icon.setImageResource(resourceId);
                    } catch (Exception e) {
                        holder.icon.setVisibility(View.GONE);
                    }
                } else {
                    holder.icon.setImageResource(R.drawable.event_logo);
                }
                // The prepared header view then goes through the base getView with the same
                // position.
                view = super.getView(position, view, parent);
                break;
            }

            case 1:
            case 2:
                // Rows of type 1 and 2 are left entirely to the base adapter, which receives the
                // position unshifted.
                view = super.getView(position, view, parent);
                break;

            default:
                break;
        }
        return view;
    }

    public void reload(ContentGroup data, MapPlace mapPlace, Profile profile) {
        // The profile is stored before the base reload, so any redraw that reload starts reads the
        // new profile.
        mProfile = profile;
        // call parent
        super.reload(data, mapPlace);
    }
}
