/*
 * Fills friend ranking rows: each row shows a profile icon, a medal or rank number, the friend's
 * name and a day, duration or point figure, with font sizes chosen from the string lengths.
 * updateListView swaps in a list of maps and refreshes, and getView reads the keys "id",
 * "picture", "name" and "ranking", plus the first of "day", "time" or "point" that is present.
 * Icons load asynchronously through the shared FacebookImageLoader and are cached per id in a map
 * this adapter owns. recycleBitmap frees those icons and empties the cache.
 */
package jp.valrevio.workout.fragment.friend.ranking;

import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.callback.FacebookImageLoaderCallback;
import jp.valrevio.workout.utils.loader.FacebookImageLoader;

public class RankingAdapter extends BaseAdapter {
	/**
	 * List of row maps; null until updateListView runs, and getCount reports zero while it is
	 * null.
	 */
	private List<Object> rankingData;

	/**
	 * Medal bitmaps for list positions 0 to 2, with other used for every later position.
	 */
	private Bitmap gold = Config.getBitmap(R.drawable.ranking_gold);
	private Bitmap silver = Config.getBitmap(R.drawable.ranking_silver);
	private Bitmap bronze = Config.getBitmap(R.drawable.ranking_bronze);
	private Bitmap other = Config.getBitmap(R.drawable.ranking_other);

	/**
	 * Icon cache keyed by friend id. It holds at most one bitmap per id, because the load callback
	 * recycles a duplicate instead of replacing the stored one.
	 */
	private Map<String, Bitmap> facebookIcons = new HashMap<String, Bitmap>();

	public void updateListView(List<Object> data) {
		rankingData = data;
		notifyDataSetChanged();
	}

	/**
	 * Recycles each cached icon and empties the map, so a later getView for any id starts a fresh
	 * load.
	 */
	public void recycleBitmap() {
		for (Iterator<String> it = facebookIcons.keySet().iterator(); it
				.hasNext();) {
			Bitmap bitmap = facebookIcons.get(it.next());
			bitmap.recycle();
		}
		facebookIcons.clear();
	}

	@Override
	public int getCount() {
		return rankingData == null ? 0 : rankingData.size();
	}

	@Override
	public Object getItem(int position) {
		return rankingData == null ? null : rankingData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (rankingData == null) {
			return view;
		}

		if (convertView == null) {
			view = Config.getLayout(R.layout.activity_main_fragment_friend_ranking_list);
		} else {
			view = convertView;
		}

		// Each item must be a map with string keys; the cast is unchecked.
		Map<String, Object> data = (Map<String, Object>) getItem(position);

		final ImageView image = (ImageView) view
				.findViewById(R.id.facebook_icon);
		final String facebookId = (String) data.get("id");
		Bitmap icon = facebookIcons.get(facebookId);

		final ProgressBar progress = (ProgressBar) view
				.findViewById(R.id.loading_progress);
		// On a cache miss the row shows the spinner and clears any icon left from a recycled row.
		// It also tags the image with the id being loaded, which the callback checks later.
		if (icon == null) {
			progress.setVisibility(ProgressBar.VISIBLE);
			image.setImageBitmap(null);
			image.setTag(facebookId);

			FacebookImageLoader.sharedInstance().getProfileImage(facebookId,
					(String) data.get("picture"),
					new FacebookImageLoaderCallback() {

						@Override
						public void getImageDidFinished(String facebookId,
								Bitmap bitmap) {
							Bitmap icon;
							// Two binds can request the same id before either load ends. The first
							// bitmap stored is kept, and a later one is recycled, so the map keeps
							// a single copy per id.
							if (facebookIcons.containsKey(facebookId)) {
								// 既にkey-trueがあるとき
								icon = facebookIcons.get(facebookId);

								bitmap.recycle();
							} else {
								icon = bitmap;

								facebookIcons.put(facebookId, bitmap);
							}

							// The row may have been rebound to another friend while loading. In
							// that case the tag no longer matches and the row is left alone,
							// although the icon still went into the cache.
							if (facebookId.equals(image.getTag())) {
								progress.setVisibility(ProgressBar.INVISIBLE);

								image.setTag(null);
								image.setImageBitmap(icon);
							}
						}
					});
		} else {
			progress.setVisibility(ProgressBar.INVISIBLE);
			// The row no longer waits for an earlier friend's icon.
			image.setTag(null);
			image.setImageBitmap(icon);
		}

		final ImageView imageRank = (ImageView) view
				.findViewById(R.id.rank_image);
		final TextView textRank = (TextView) view.findViewById(R.id.rank_text);
		textRank.setTypeface(Config.getZeroTypeFace());
		final TextView friendName = (TextView) view
				.findViewById(R.id.friend_name);
		final TextView dataView = (TextView) view.findViewById(R.id.data);
		// Medals follow list position, not the "ranking" value, so the first three entries get
		// gold, silver and bronze with no number text.
		switch (position) {
		case 0:
			textRank.setText(null);
			imageRank.setImageBitmap(gold);
			break;
		case 1:
			textRank.setText(null);
			imageRank.setImageBitmap(silver);
			break;
		case 2:
			textRank.setText(null);
			imageRank.setImageBitmap(bronze);
			break;
		default:
			textRank.setText(data.get("ranking").toString());
			imageRank.setImageBitmap(other);
			break;
		}

		String userName = (String) data.get("name");
		String strData = "";
		if (data.containsKey("day")) {
			strData = Config.getString(R.string.xx_day, data.get("day").toString());
		} else if (data.containsKey("time")) {
			// The value is divided by 60 into minutes, then into hours and days. For example,
			// 90061 gives minute 1501, hour 25 and day 1, so the text joins the day string for 1,
			// the hour string for 1 (25 % 24) and the minute string for 1 (1501 % 60). The day and
			// hour parts are dropped when zero; the minute part never is.
			long minute = Long.valueOf(data.get("time").toString()) / 60;
			long hour = (long) Math.floor(minute / 60.0f);
			long day = (long) Math.floor(hour / 24.0f);
			if (day > 0) {
				strData = Config.getString(R.string.xx_day, Long.toString(day));
			}
			if (hour > 0) {
				strData += Config.getString(R.string.xx_hour, Long.toString(hour % 24));
			}
			strData += Config.getString(R.string.xx_minute, Long.toString(minute % 60));
		} else if (data.containsKey("point")) {
			strData = Config.getString(R.string.xx_pt, data.get("point").toString());
		}

		// Longer names get smaller text: 20 or more characters use the minimum size, 10 to 19 the
		// small size, and shorter names the normal size.
		float nameSize;
		if(userName.length() >= 20) {
			nameSize = Config.getDimension(R.dimen.ranking_text_size_min); 
		} else {
			if(userName.length() >= 10) {
				nameSize = Config.getDimension(R.dimen.ranking_text_size_small); 
			} else {
				nameSize = Config.getDimension(R.dimen.ranking_text_size); 
			}
		}
		friendName.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
		friendName.setText(userName);
		
		float dataSize;
		// The figure follows the same scheme: 10 or more characters use the minimum size, 6 to 9
		// the medium size, and anything shorter the normal size, including the empty string when
		// no key matched.
		if(strData.length() >= 10) {
			dataSize = Config.getDimension(R.dimen.ranking_text_size_min); 
		} else {
			if(strData.length() >= 6) {
				dataSize = Config.getDimension(R.dimen.ranking_text_size_medium);
			} else {
				dataSize = Config.getDimension(R.dimen.ranking_text_size);	
			}
		}
		dataView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dataSize);
		dataView.setText(strData);
		return view;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
}
