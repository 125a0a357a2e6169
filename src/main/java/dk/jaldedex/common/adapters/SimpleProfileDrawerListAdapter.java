/*
 * Adds one row at position 1 to the base drawer list that shows the current participant profile,
 * and draws the header at position 0 with an event logo. The row count and the view-type count
 * each grow by one over the base. getItemViewType sends position 0 to type 0, position 1 to
 * TYPE_DRAWER_PROFILE and later positions to the base. getView fills the header itself and then
 * also passes it to the base, hands type 1 and 2 rows to the base, and fills the profile row from
 * mProfileData, which reload replaces before the base reload runs.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ParticipantProfile;
import dk.jaldedex.common.data.MapPlace;
import dk.jaldedex.common.data.ContentGroup;

/**
 * Drawer list adapter. Enables support for displaying participent profile info in the menu items.
 *
 */
public class SimpleProfileDrawerListAdapter extends DrawerListAdapter
{

	/**
	 * View type of the profile row; getItemViewType returns it only for position 1.
	 */
	protected static final int TYPE_DRAWER_PROFILE = 3;
	/**
	 * Profile drawn in row 1; its role is read with no null check, so it must be non-null whenever
	 * that row is drawn.
	 */
	private ParticipantProfile mProfileData;

	/**
	 * Keeps the four child views of the profile row layout in the view's tag, so a recycled row
	 * skips findViewById.
	 */
	class ProfileViewHolder
	{

		ImageView profileImage;
		TextView profileName;
		TextView profileChangeLabel;
		TextView profileChangeAction;
	}

	public SimpleProfileDrawerListAdapter(Context context, ContentGroup config,
										  ParticipantProfile profileData)
	{
		super(context, config);
		mProfileData = profileData;
	}

	@Override
	public int getCount()
	{
		// header | ad | profile | all nav buttons
		return super.getCount() + 1;
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are shifted down by two: position 0 gives -2, the profile row at position 1 gives
		// -1, and position 2 gives 0.
		return position - 2;
	}

	@Override
	public int getViewTypeCount()
	{
		// One extra type for the profile row, so the list does not hand a profile view to the base
		// types or the reverse.
		return super.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Position 0 is answered here as type 0 instead of by the base; positions from 2 on reach
		// the base with the same position value.
		if (position == 0)
		{
			return 0;
		} else if (position == 1)
		{
			return TYPE_DRAWER_PROFILE;
		} else
		{
			return super.getItemViewType(position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		int type = getItemViewType(position);
		switch (type)
		{
			// header
			case 0:
				HeaderViewHolder holder;
				if (convertView == null)
				{
					holder = new HeaderViewHolder();
					convertView = mInflater.inflate(R.layout.drawer_list_header_right, parent, false);
					holder.icon = (ImageView) convertView.findViewById(R.id.drawer_logo);
					convertView.setTag(holder);
				} else
				{
					holder = (HeaderViewHolder) convertView.getTag();
				}

				// Load event configuration (white-label settings)
				if (mConfigEvent != null)
				{
					try
					{
						// Made visible first because a recycled header may have been hidden by an
						// earlier failed lookup.
						holder.icon.setVisibility(View.VISIBLE);
						// The logo drawable is looked up by the name in mConfigEvent.details. If
						// the lookup throws, the catch below hides the logo.
						int icon_resource_id = getResourceId(mConfigEvent.details, R.drawable.class);
						holder.icon.setImageResource(icon_resource_id);
					} catch (Exception ex)
					{
						// EXTERN LOGO OFF SCREEN
						holder.icon.setVisibility(View.GONE);
					}
				} else
				{
					// Without event configuration the bundled event_logo drawable is shown.
					holder.icon.setImageResource(R.drawable.event_logo);
				}
				// The header view, with its logo already set, is passed on to the base getView,
				// and the view it returns is what this method returns.
				convertView = super.getView(position, convertView, parent);
				break;

			// ad and navigation buttons
			case 1:
			case 2:
				convertView = super.getView(position, convertView, parent);
				break;

			case TYPE_DRAWER_PROFILE:
				ProfileViewHolder profileHolder;
				if (convertView == null)
				{
					profileHolder = new ProfileViewHolder();
					convertView = mInflater.inflate(R.layout.drawer_list_simple_profile_item, parent, false);
					profileHolder.profileImage = (ImageView) convertView.findViewById(R.id.profile_icon);
					profileHolder.profileName = (TextView) convertView.findViewById(R.id.profile_name);
					profileHolder.profileChangeLabel = (TextView) convertView.findViewById(R.id.profile_change_label);
					profileHolder.profileChangeAction = (TextView) convertView.findViewById(R.id.profile_change_action);

					convertView.setTag(profileHolder);
				} else
				{
					profileHolder = (ProfileViewHolder) convertView.getTag();
				}

				// Role 2 shows the participant by name with a sign-off action; any other role
				// shows the spectator texts and icon with a sign-on action.
				if (mProfileData.role == 2)
				{
					profileHolder.profileName.setText(mProfileData.fullName);
					// String.replace swaps every [NAME] in the label for the participant's full
					// name.
					profileHolder.profileChangeLabel.setText(App.getResourceString(R.string.profile_not_participant_label).replace("[NAME]", mProfileData.fullName));
					profileHolder.profileChangeAction.setText(R.string.profile_signoff_button);
					profileHolder.profileImage.setImageResource(R.drawable.ic_profile);
				} else
				{
					profileHolder.profileName.setText(R.string.profile_type_label);
					profileHolder.profileChangeLabel.setText(R.string.profile_not_spectator_label);
					profileHolder.profileChangeAction.setText(R.string.profile_signon_button);
					profileHolder.profileImage.setImageResource(R.drawable.ic_spectator);
				}
				break;
		}

		return convertView;
	}

	/**
	 * Re-load all menu list content
	 *
	 * @param configGroup
	 */
	public void reload(ContentGroup configGroup, MapPlace mapPlace, ParticipantProfile profile)
	{
		// The profile is stored before the base reload so that rows drawn from then on use the new
		// profile.
		mProfileData = profile;
		super.reload(configGroup, mapPlace);
	}
}
