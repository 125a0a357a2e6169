/*
 * Shows one participant's result as a sticky-header list: an info row (except in landscape), then
 * an optional start row, then one row per split taken in order across all lap groups, and a
 * trailing note row. getCount, getItemViewType, getSplitIndex and getSplitResult share the same
 * position arithmetic, so changing a row in one of them means changing it in all of them. reload
 * swaps in the participant and the orientation. It then notifies the list, which asks again for
 * counts, types and views. getItem returns the whole participant for every position, and each row
 * looks up its own part through its index.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Course;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.RunSummary;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.Split;
import dk.jaldedex.resources.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ParticipantListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	/**
	 * Row view types; they double as header ids, so the info row and the split rows fall under
	 * separate sticky headers.
	 */
	protected static final int TYPE_PARTICIPANT_INFO = 0;
	protected static final int TYPE_SPLIT_RESULTS = TYPE_PARTICIPANT_INFO + 1;
	protected static final int TYPE_SPLIT_NOTE = TYPE_SPLIT_RESULTS + 1;
	
	protected Context mContext;
	protected Participant mData = null;
	protected Event mEvent = null;
	protected int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    protected final LayoutInflater mInflater;

	public ParticipantListAdapter(Context context, Participant data, Event event) {
		mContext = context;
		
		mData = data;
		mEvent = event;
		
		mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public boolean isEnabled(int position) {
		// No row is clickable or selectable; buttons inside the info row handle their own touches.
		return false;
	}
	
	@Override
	public int getCount() {
		// The info row takes position 0 only outside landscape and while a participant is loaded;
		// getSplitIndex applies the same offset.
		int result = (mData == null || mOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 0 : 1;
		
		if (mData != null) {
			// The start row is counted only when the config flag is on; getItemViewType and
			// getView then treat split index 0 as that row.
			if (App.getResourceBoolean(R.bool.config_enableStartTimeSplit)) result++;
			
			// The note row is counted if landscape splits are enabled or if the last split of any
			// lap group is estimated. Example: portrait, start row on, groups of 3 and 2 splits
			// with the last one estimated, gives 1 + 1 + 5 + 1 = 8 rows.
			boolean splitNote = App.getResourceBoolean(R.bool.config_enableLandscapeSplits);
			
			if (mData.result.getLapGroups().size() > 0) {
				for (List<Split> group : mData.result.getLapGroups()) {
					result += group.size();
					if (group.get(group.size() - 1).estimated) splitNote = true;
				}
			} else result++;
			
			if (splitNote) result++;			
		}
		
		return result;
	}

	@Override
	public Object getItem(int index) {
		return mData;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	public void reload(Participant data) {
		reload(data, mOrientation);
	}
	
	/**
	 * A null participant invalidates the list rather than just changing it; getCount then returns
	 * 0, so no row is drawn.
	 */
	public void reload(Participant data, int orientation) {
		mData = data;
		mOrientation = orientation;
		
		if (mData != null) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}
	
	@Override
	public int getViewTypeCount() {
		// The note row can appear in landscape too, so all three view types are reported; the type
		// count must stay at least one above the highest type returned.
		if (App.getResourceBoolean(R.bool.config_enableLandscapeSplits) && mOrientation == Configuration.ORIENTATION_LANDSCAPE)
			return 3;
		else return 3;
	}
	
	@Override
	public int getItemViewType(int position) {
		// In portrait, position 0 is always the info row; the other branches read mData without a
		// null check and rely on getCount giving no rows while it is null.
		if (position == 0 && mOrientation != Configuration.ORIENTATION_LANDSCAPE) return TYPE_PARTICIPANT_INFO;
		else if (mData.result.getLapGroups().size() > 0) {
			// Example, portrait with the start row on and groups of 3 and 2: position 1 becomes
			// index 0, the start row; position 4 becomes 2 after the start offset, which falls
			// inside the first group; position 7 becomes 5, then 2 after the first group and 0
			// after the second, so it is the note row.
			position = getSplitIndex(position);
			
			if (App.getResourceBoolean(R.bool.config_enableStartTimeSplit)) {
				if (position == 0) return TYPE_SPLIT_RESULTS;
				
				position--;
			}
			
			for (List<Split> group : mData.result.getLapGroups()) {
				if (position < group.size()) return TYPE_SPLIT_RESULTS;
				
				position -= group.size();
			}
			
			return TYPE_SPLIT_NOTE;
		}
		else return TYPE_SPLIT_RESULTS;
	}
	
	public int getSplitIndex(int position) {
		// Turns a list position into a split-row index by dropping the info row, which only
		// portrait shows; getItemViewType and getView both apply it before their own start-row
		// offset.
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) return position;
		else return position - 1;
	}
	
	public Split getSplitResult(int index) {
		// Returns null for a negative index, for any index past the last split, or when no
		// participant is loaded. Callers blank the row when they get null.
		if (mData == null || index < 0) return null;
		
		if (mData.result.getLapGroups().size() > 0) {
			for (List<Split> group : mData.result.getLapGroups()) {
				// The index runs across lap groups in order. Example: with groups of 3 and 2,
				// index 4 skips 3 and returns the second split of the second group.
				if (index < group.size()) return group.get(index);
				
				index -= group.size();
			}
			
			return null;
		} else {
			// Without lap groups, the index goes into the plain lap list and is bounded by
			// getLapCount.
			return (index < mData.result.getLapCount()) ? mData.result.laps.get(index) : null;	
		}
	}
	
	static class SplitViewHolder {
		TextView distance;
		TextView timeRace;
		TextView timeSplit;
		TextView speed;
		TextView timeOfDay;
	}
	
	static class ParticipantViewHolder {
		TextView name;
		TextView nation;
		TextView bib;
		TextView team;
		TextView category;
		TextView time;
		TextView timeSubtitle;
		TextView distance;
		TextView distanceSubtitle;
		TextView pace;
		TextView paceSubtitle;
		View extRankContainer;
		TextView rankTotal;
		TextView rankGender;
		TextView rankCategory;
		TextView topTotal;
		TextView topGender;
		TextView topCategory;
		TextView startersTotal;
		TextView startersGender;
		TextView startersCategory;
		TextView liveNote;
		Button favoriteButton;
		Button notificationButton;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Participant data = (Participant) this.getItem(position);
		// getItem returns the participant for every position, so with nothing loaded the recycled
		// view is handed back unchanged.
		if (data == null) return convertView;
		
		switch(getItemViewType(position)) {
		case TYPE_PARTICIPANT_INFO: {
			ParticipantViewHolder holder = null;
			
			if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.participant_info, parent, false);

	            holder = new ParticipantViewHolder();
	            
	            holder.name = (TextView) convertView.findViewById(R.id.name_value);
	            holder.bib = (TextView) convertView.findViewById(R.id.bib_value);
	            holder.nation = (TextView) convertView.findViewById(R.id.nation_value);
	            holder.team = (TextView) convertView.findViewById(R.id.team_value);
	            holder.category = (TextView) convertView.findViewById(R.id.category_value);
	            holder.timeSubtitle = (TextView) convertView.findViewById(R.id.time_label);
	            holder.distanceSubtitle = (TextView) convertView.findViewById(R.id.dist_label);
	            holder.paceSubtitle = (TextView) convertView.findViewById(R.id.pace_label);
	            holder.time = (TextView) convertView.findViewById(R.id.time_value);
	            holder.distance = (TextView) convertView.findViewById(R.id.dist_value);
	            holder.pace = (TextView) convertView.findViewById(R.id.pace_value);
	            
	            holder.rankTotal = (TextView) convertView.findViewById(R.id.rank_total_value);
	            holder.rankGender = (TextView) convertView.findViewById(R.id.rank_gender_value);
	            holder.rankCategory = (TextView) convertView.findViewById(R.id.rank_category_value);
	            
	            holder.topTotal = (TextView) convertView.findViewById(R.id.top_total_value);
	            holder.topGender = (TextView) convertView.findViewById(R.id.top_gender_value);
	            holder.topCategory = (TextView) convertView.findViewById(R.id.top_category_value);
	            
	            holder.startersTotal = (TextView) convertView.findViewById(R.id.starters_total_value);
	            holder.startersGender = (TextView) convertView.findViewById(R.id.starters_gender_value);
	            holder.startersCategory = (TextView) convertView.findViewById(R.id.starters_category_value);
	            
	            holder.liveNote = (TextView) convertView.findViewById(R.id.live_note_value);
	            holder.favoriteButton = (Button) convertView.findViewById(R.id.favorite_button);
	            holder.notificationButton = (Button) convertView.findViewById(R.id.notification_button);
	            
	            holder.extRankContainer = convertView.findViewById(R.id.ext_rank_container);
	            
	            convertView.setTag(holder);
	        } else {
	            holder = (ParticipantViewHolder) convertView.getTag();
	        }
			
			holder.name.setText(data.getFullName());
			holder.bib.setText(data.getBibWithHash());
			holder.nation.setText(data.getNationDisplay());
	        holder.team.setText(data.getTeamOrClub());
	        holder.category.setText(data.formatCategoryTitle());

	        // state 2: the participant is live on the course
	        if (data.result.getState() == 2) {
	        	holder.time.setText(data.result.getElapsedText());
	        	holder.distance.setText(data.result.getDistanceLabel(false));
	        	holder.pace.setText(data.result.getPaceText());
	        	
		        holder.timeSubtitle.setText(mContext.getString(R.string.participant_time_label));
		        holder.paceSubtitle.setText(mContext.getString(R.string.participant_pace_live_label));
		        // With plan.enabled, the distance caption becomes the warning label and is made
		        // bold; the other branch resets it to the normal typeface.
		        if (data.result.plan.enabled) {
		        	holder.distanceSubtitle.setText(mContext.getString(R.string.participant_slow_warning_label));
			        holder.distanceSubtitle.setTextColor(mContext.getResources().getColor(R.color.textColor));
			        holder.distanceSubtitle.setTypeface(holder.distanceSubtitle.getTypeface(), Typeface.BOLD);
		        } else {
		        	holder.distanceSubtitle.setText(mContext.getString(R.string.participant_distance_live_label));
			        holder.distanceSubtitle.setTextColor(mContext.getResources().getColor(R.color.textColor));
			        holder.distanceSubtitle.setTypeface(Typeface.create(holder.distanceSubtitle.getTypeface(), Typeface.NORMAL));
		        }
		        
		        holder.liveNote.setVisibility(View.VISIBLE);
	        } else {
		        holder.time.setText(data.result.getLabelOrTime());
		        holder.pace.setText("" + RunSummary.formatPace(data.result.getAverageSpeed()));

		        // With no recorded distance, a zero formatted to two decimals is shown instead of
		        // the distance text.
		        holder.distance.setText((data.result.getRecordedDistance() > 0) ? data.result.getDistanceText(false) : String.format("%.02f", 0f));
		        
		        holder.timeSubtitle.setText(mContext.getString(R.string.participant_time_label));
		        holder.paceSubtitle.setText(mContext.getString(R.string.participant_pace_label));
		        holder.distanceSubtitle.setText(mContext.getString(R.string.participant_distance_label));
		        holder.distanceSubtitle.setTextColor(mContext.getResources().getColor(R.color.textColor));
		        holder.distanceSubtitle.setTypeface(Typeface.create(holder.distanceSubtitle.getTypeface(), Typeface.NORMAL));
		        
		        holder.liveNote.setVisibility(View.GONE);
	        }
	        
	        holder.rankTotal.setText(data.result.getRankText());
	        holder.rankGender.setText(data.result.getRankGroupText());
	        holder.rankCategory.setText(data.result.getRankCategoryText());
	        
	        // The extended percent and starters block is shown only for ranked results, and is
	        // collapsed with GONE otherwise so it takes no space.
	        if (data.result.isRanked()) {
	            holder.extRankContainer.setVisibility(View.VISIBLE);
	            holder.topTotal.setText(data.result.getRankPercentText());
	            holder.topGender.setText(data.result.getGroupRankPercentText());
	            holder.topCategory.setText(data.result.getCategoryRankPercentText());
	            holder.startersTotal.setText(data.result.getTotalParticipantsText());
	            holder.startersGender.setText(data.result.getGroupParticipantsText());
	            holder.startersCategory.setText(data.result.getCategoryParticipantsText());	        	
	        } else {
	            holder.extRankContainer.setVisibility(View.GONE);
	        }
	        
	        // The dsq flag picks the star background and whether the bell is hidden. The bell is
	        // shown only if the notification config is also on.
	        if (data.dsq) {
	        	holder.favoriteButton.setBackgroundResource(R.drawable.btn_star_selected);
				
				if (App.getResourceBoolean(R.bool.config_enableParticipantNotifications)) {
					holder.notificationButton.setVisibility(View.VISIBLE);
				}
	        } else {
	        	holder.favoriteButton.setBackgroundResource(R.drawable.btn_star);
				holder.notificationButton.setVisibility(View.GONE);
	        }
	        
			boolean status = data.lapped;
			// The bell background is set on every bind from the lapped flag, so a recycled row
			// never shows a stale bell state.
			holder.notificationButton.setBackgroundResource(status ? R.drawable.btn_bell_selected : R.drawable.btn_bell);
			
			break;
		}
		case TYPE_SPLIT_RESULTS: {
			SplitViewHolder holder = null;
			
			if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.participant_splits, parent, false);

	            holder = new SplitViewHolder();
	            
	            holder.distance = (TextView) convertView.findViewById(R.id.split_dist);
	            holder.timeRace = (TextView) convertView.findViewById(R.id.split_time);
	            holder.timeSplit = (TextView) convertView.findViewById(R.id.split_diff);
	            holder.speed = (TextView) convertView.findViewById(R.id.split_speed);
	            holder.timeOfDay = (TextView) convertView.findViewById(R.id.split_tod);
	            
	            convertView.setTag(holder);
	        } else {
	            holder = (SplitViewHolder) convertView.getTag();
	        }
			
			// getSplitIndex drops the info row at position 0, which landscape does not show.
			position = getSplitIndex(position);
			// The stripes are computed from the split index, so in portrait the first split-area
			// row gets cellBack1 just as it does in landscape.
			convertView.setBackgroundColor((position % 2 == 0) ? mContext.getResources().getColor(R.color.cellBack1) : mContext.getResources().getColor(R.color.cellBack2));
			
			if (App.getResourceBoolean(R.bool.config_enableStartTimeSplit)) {
				if (position == 0) {
					// The start row shows the time of day only if elapsedSeconds is positive;
					// otherwise every field is blanked and the background is cleared, so the row
					// looks empty.
					if (mData.result.elapsedSeconds > 0) {
						holder.distance.setText("Start");
						holder.timeRace.setText("0:00");
						holder.timeSplit.setText("-");
						holder.speed.setText("-");
						holder.timeOfDay.setText(mData.result.getElapsedHms());
					} else {
						holder.distance.setText("");
						holder.timeRace.setText("");
						holder.timeSplit.setText("");
						holder.speed.setText("");
						holder.timeOfDay.setText("");
						convertView.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
					}
					
					// This break leaves the switch and returns the start row without any split
					// lookup.
					break;
				}
				
				// Moves past the start row, so split index 0 is the first real split for
				// getSplitResult.
				position--;
			}
			
        	Split p = getSplitResult(position);
        	
        	if (p != null) {
        		Course course = mEvent.findCourse(data.note);
        		
        		// A split whose distance equals the sortIndex of the participant's course (found
        		// by the note field) is labelled as the finish instead of with its distance.
        		if (course != null && course.sortIndex == p.distance) holder.distance.setText(mContext.getResources().getString(R.string.results_finish_label));
        		else holder.distance.setText(p.getDistanceText());
        		
        		holder.timeRace.setText(p.getRaceTimeText());
        		holder.timeSplit.setText(p.getSplitTimeText());
        		holder.speed.setText(p.getSpeedText());
        		// The time of day is the participant's elapsedSeconds plus the split's
        		// elapsedSeconds, formatted as h:m:s.
        		if (holder.timeOfDay != null) holder.timeOfDay.setText(RunSummary.formatTimeHms(data.result.elapsedSeconds + p.elapsedSeconds));

        		// Estimated splits are drawn light and italic, and measured ones in the normal
        		// colour and bold. Both branches set all five fields, so a recycled row never
        		// keeps the other style.
        		if (p.estimated) {
			        holder.distance.setTextColor(mContext.getResources().getColor(R.color.lightTextColor));
			        holder.timeRace.setTextColor(mContext.getResources().getColor(R.color.lightTextColor));
			        holder.timeSplit.setTextColor(mContext.getResources().getColor(R.color.lightTextColor));
			        holder.speed.setTextColor(mContext.getResources().getColor(R.color.lightTextColor));
			        holder.timeOfDay.setTextColor(mContext.getResources().getColor(R.color.lightTextColor));
			        
			        holder.distance.setTypeface(holder.distance.getTypeface(), Typeface.ITALIC);
			        holder.timeRace.setTypeface(holder.timeRace.getTypeface(), Typeface.ITALIC);
			        holder.timeSplit.setTypeface(holder.timeSplit.getTypeface(), Typeface.ITALIC);
			        holder.speed.setTypeface(holder.speed.getTypeface(), Typeface.ITALIC);
			        holder.timeOfDay.setTypeface(holder.speed.getTypeface(), Typeface.ITALIC);
        		} else {
			        holder.distance.setTextColor(mContext.getResources().getColor(R.color.textColor));
			        holder.timeRace.setTextColor(mContext.getResources().getColor(R.color.textColor));
			        holder.timeSplit.setTextColor(mContext.getResources().getColor(R.color.textColor));
			        holder.speed.setTextColor(mContext.getResources().getColor(R.color.textColor));
			        holder.timeOfDay.setTextColor(mContext.getResources().getColor(R.color.textColor));
			        
			        holder.distance.setTypeface(holder.distance.getTypeface(), Typeface.BOLD);
			        holder.timeRace.setTypeface(holder.timeRace.getTypeface(), Typeface.BOLD);
			        holder.timeSplit.setTypeface(holder.timeSplit.getTypeface(), Typeface.BOLD);
			        holder.speed.setTypeface(holder.speed.getTypeface(), Typeface.BOLD);
			        holder.timeOfDay.setTypeface(holder.speed.getTypeface(), Typeface.BOLD);
        		}
        	} else {
				holder.distance.setText("");
				holder.timeRace.setText("");
				holder.timeSplit.setText("");
				holder.speed.setText("");
				holder.timeOfDay.setText("");
				convertView.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
        	}
        	
			break;
		}
		// The note row is static layout with nothing to bind; because the note has its own view
		// type, recycled views passed in here are always note rows.
		case TYPE_SPLIT_NOTE:
			if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.participant_split_note, parent, false);
	        }
			
			break;	
		}
		
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		int itemType = getItemViewType(position);
		
		// The note row reports the split results id, so it stays under the split header instead of
		// opening a section of its own.
		if (itemType == TYPE_SPLIT_NOTE) return TYPE_SPLIT_RESULTS;
		else return itemType;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		switch(getItemViewType(position)) {
		case TYPE_PARTICIPANT_INFO:
			// A fresh header is inflated on every call for the info and split sections, so
			// convertView is not reused for these two cases.
			view = mInflater.inflate(R.layout.list_header, parent, false);
			((TextView) view.findViewById(R.id.listHeader)).setText(mContext.getString(R.string.participant_info_title));
			break;
			
		case TYPE_SPLIT_RESULTS:
			view = mInflater.inflate(R.layout.participant_split_header, parent, false);
			break;
		}
		
		return view;
	}
}
