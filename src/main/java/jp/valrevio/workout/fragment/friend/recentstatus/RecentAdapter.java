/*
 * Builds the rows of the friends' recent-status list from a list of maps, each holding a friend's
 * id, picture, name, date, time and point count. updateListView supplies the list and getView
 * fills each reused row view from one map. Friend icons load asynchronously through
 * FacebookImageLoader and are cached by id in facebookIcons. The image view's tag records which id
 * a row is waiting for, so a late callback cannot overwrite a row that now shows another friend.
 * recycleBitmap frees the cached icons and should run only after the adapter is detached from its
 * list.
 */
package jp.valrevio.workout.fragment.friend.recentstatus;

import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.callback.FacebookImageLoaderCallback;
import jp.valrevio.workout.utils.loader.FacebookImageLoader;

/**
 * 友達の最近状態0一覧で使用するAdapterクラスです.
 */
public class RecentAdapter extends BaseAdapter {
    /** 最近状態0データリスト */
    private List<Object> recentData;
    /** コインの画像 */
    private Bitmap coin;
    /** Facebookアイコンの画像 */
    private Map<String, Bitmap> facebookIcons;

    /**
     * コンストラクタです.
     */
    public RecentAdapter() {
        super();

        // One coin bitmap is loaded here and shared by every row.
        coin = Config.getBitmap(R.drawable.coin_02);
        // Icon cache keyed by friend id; a given id has at most one cached bitmap, and getView
        // reads the cache before it starts any load.
        facebookIcons = new HashMap<String, Bitmap>();
    }

    /**
     * データリストを更新し、画面にも反映します.
     * 
     * @param data データリスト
     */
    public void updateListView(List<Object> data) {
        // The list is kept by reference, and the list view then redraws from it.
        this.recentData = data;
        this.notifyDataSetChanged();
    }

    /**
     * Bitmapオブジェクトのrecycleを行います.
     */
    public void recycleBitmap() {
        // Every cached icon is recycled and the map is then emptied, so any row still showing one
        // of these bitmaps would draw a recycled bitmap; callers detach the adapter first.
        Iterator<String> keys = facebookIcons.keySet().iterator();
        while (keys.hasNext()) {
            facebookIcons.get(keys.next()).recycle();
        }

        this.facebookIcons.clear();
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        return (recentData == null) ? 0 : recentData.size();
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        // With data present, the position must be within the list's range.
        return (recentData == null) ? null : recentData.get(position);
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow an item when the list is replaced.
        return position;
    }

    /*
     * (非 Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (recentData == null) {
            return null;
        }

        // Each item must be a map from String keys to values; the keys read below are "id",
        // "picture", "name", "date", "time" and "point".
        @SuppressWarnings("unchecked")
        final Map<String, Object> data = (Map<String, Object>)getItem(position);

        // A recycled row keeps the previous friend's state, which is why every view below is set
        // again on every call.
        if (convertView == null) {
            convertView = Config.getLayout(R.layout.activity_main_fragment_friend_recent_status_list);
        }

        final ImageView image = (ImageView)convertView.findViewById(R.id.facebook_icon);
        final String facebookId = (String)data.get("id");

        Bitmap icon = facebookIcons.get(facebookId);
        final ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.loading_progress);

        if (icon == null) {
            // 表示すべきアイコンが存在しない場合は表示開始
            progress.setVisibility(View.VISIBLE);

            // Clearing the old picture stops a recycled row from showing the previous friend's
            // icon while this one loads.
            image.setImageBitmap(null);
            image.setTag(facebookId);

            FacebookImageLoader.sharedInstance().getProfileImage(
                    facebookId, (String)data.get("picture"), new FacebookImageLoaderCallback() {
                @Override
                public void getImageDidFinished(String facebookId, Bitmap bitmap) {
                    final Bitmap icon;
                    // If two rows requested the same id, the second result is recycled and the
                    // cached bitmap reused, so the cache holds only one bitmap per friend.
                    if (facebookIcons.containsKey(facebookId)) {
                        icon = facebookIcons.get(facebookId);
                        bitmap.recycle();
                    } else {
                        icon = bitmap;
                        facebookIcons.put(facebookId, bitmap);
                    }

                    // The icon is applied only when the row still waits for this id; if the row
                    // was reused for someone else, its tag differs and the bitmap stays only in
                    // the cache.
                    if (facebookId.equals(image.getTag())) {
                        progress.setVisibility(ProgressBar.INVISIBLE);
                        image.setTag(null);
                        image.setImageBitmap(icon);
                    }
                }
            });
        } else {
            // 表示すべきアイコンが存在する場合はそのまま表示
            progress.setVisibility(ProgressBar.INVISIBLE);
            // The row no longer waits for an earlier friend's icon.
            image.setTag(null);
            image.setImageBitmap(icon);
        }

        final TextView friendName = (TextView)convertView.findViewById(R.id.recent_friend_name);
        final TextView recentDate = (TextView)convertView.findViewById(R.id.recent_date);
        final TextView recentTime = (TextView)convertView.findViewById(R.id.recent_time);
        final ImageView pointImage = (ImageView)convertView.findViewById(R.id.point_image);
        final TextView pointNumText = (TextView)convertView.findViewById(R.id.point_num_text);
        final TextView pointGetText = (TextView)convertView.findViewById(R.id.point_get_text);

        // 文字列長さによってサイズを変更
        final String userName = (String)data.get("name");
        final float nameSize;
        // Longer names get smaller text: 25 characters uses the min size, 15 uses the small size
        // and 9 uses the normal size.
        if (userName.length() >= 20) {
            nameSize = Config.getDimension(R.dimen.ranking_text_size_min);
        } else if (userName.length() >= 10) {
            nameSize = Config.getDimension(R.dimen.ranking_text_size_small);
        } else {
            nameSize = Config.getDimension(R.dimen.ranking_text_size);
        }

        // The chosen size is applied as a raw pixel value.
        friendName.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameSize);
        friendName.setText(userName);

        // The date text must be year, month and day joined by "-", each part a decimal number.
        final String[] dateComps = ((String)data.get("date")).split("-");
        final Calendar cal = GregorianCalendar.getInstance();
        // The month text is one-based ("03" is March); Calendar's month field is zero-based.
        cal.set(Integer.valueOf(dateComps[0]), Integer.valueOf(dateComps[1]) - 1,
                Integer.valueOf(dateComps[2]));

        // Reading the fields back lets Calendar work out the weekday for the set date; the month
        // gets 1 added back to make it one-based for display.
        final String strDate = Config.getString(R.string.recent_date_format, cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                Config.calendarWeekday(cal.get(Calendar.DAY_OF_WEEK)));

        recentDate.setText(strDate);

        // The time text must be hour and minute joined by ":"; each part is parsed to an integer,
        // so "07:05" is formatted from 7 and 5.
        final String[] timeComps = ((String)data.get("time")).split(":");
        final String strTime = Config.getString(R.string.recent_time_format, Integer.valueOf(timeComps[0]),
                Integer.valueOf(timeComps[1]));
        recentTime.setText(strTime);

        pointImage.setImageBitmap(coin);
        // The %d conversion requires "point" to hold an integer type such as Integer or Long.
        pointNumText.setText(String.format("%dpt", data.get("point")));

        pointNumText.setTypeface(Config.getItalicZeroTypeFace());
        pointGetText.setTypeface(Config.getItalicZeroTypeFace());

        return convertView;
    }
}
