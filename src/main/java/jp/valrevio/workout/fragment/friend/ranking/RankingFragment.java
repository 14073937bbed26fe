/*
 * Shows two friend rankings at once, a monthly list and a total list, each backed by its own
 * RankingAdapter. Radio buttons switch both lists between the day, time and point ranking maps
 * held by the shared FacebookManager. setUpRadioBtn records the chosen mode, highlights its button
 * in red and hands the matching map to updateListView, which posts the adapter updates to run
 * later. A leftward flick on the background, or the recent button, is passed to the parent
 * FriendFragment's click listener. onDestroyView detaches both adapters and recycles their icons
 * and the background bitmap.
 */
package jp.valrevio.workout.fragment.friend.ranking;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.List;
import java.util.Map;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.friend.FriendFragment;
import jp.valrevio.workout.fragment.friend.FriendStatusFragment;
import jp.valrevio.workout.utils.FacebookManager;

public class RankingFragment extends FriendStatusFragment {

	private FacebookManager fbManager;
	private static final String RANKING_FRAGMENT = "RankingFragment";

	private ImageView imageBackground;
	private Bitmap bgBitmap;

	// ランキング種別
	private static final int MODE_DATE = 0;
	private static final int MODE_TIME = 1;
	/**
	 * The mode values are 0, 1 and 3; setUpRadioBtn acts only on these, and any other value leaves
	 * the state unchanged.
	 */
	private static final int MODE_POINT = 3;

	private ListView listMonthly;
	private ListView listTotal;
	private RankingAdapter monthlyAdapter;
	private RankingAdapter totalAdapter;

	private RadioButton radioBtnDate;
	private RadioButton radioBtnTime;
	private RadioButton radioBtnPoint;

	/**
	 * Current mode, one of the MODE constants. It starts at 0 (MODE_DATE) and outlives view
	 * recreation for as long as this instance lives.
	 */
	private int selectRanking;

	public static RankingFragment newInstance() {
		return new RankingFragment();
	}

	public static String getFragmentTag() {
		return RANKING_FRAGMENT;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		fbManager = FacebookManager.sharedManager();

		view.setBackgroundColor(Color.TRANSPARENT);

		((ImageView) findViewById(R.id.image_bird)).setImageBitmap(Config.getBitmap(R.drawable.bird));

		imageBackground = (ImageView) findViewById(R.id.image_ranking);
		// The bitmap is kept in bgBitmap so that onDestroyView can recycle it.
		imageBackground.setImageBitmap(bgBitmap = Config.getBitmap(R.drawable.paper_01));

		setupButton(R.id.btn_recent, R.drawable.paper_02, 0);

		imageBackground.setOnTouchListener(onTouchView);

		radioBtnDate = (RadioButton) findViewById(R.id.radiobtn_ranking_date);
		radioBtnDate.setOnClickListener(onClickButton);
		radioBtnTime = (RadioButton) findViewById(R.id.radiobtn_ranking_time);
		radioBtnTime.setOnClickListener(onClickButton);
		radioBtnPoint = (RadioButton) findViewById(R.id.radiobtn_ranking_point);
		radioBtnPoint.setOnClickListener(onClickButton);

		radioBtnDate.setChecked(true);
		radioBtnDate.setTextColor(Config.getColor(R.color.red));

		listMonthly = (ListView) findViewById(R.id.list_monthly);
		listMonthly.setScrollingCacheEnabled(false);
		monthlyAdapter = new RankingAdapter();
		listMonthly.setAdapter(monthlyAdapter);

		listTotal = (ListView) findViewById(R.id.list_total);
		listTotal.setScrollingCacheEnabled(false);
		totalAdapter = new RankingAdapter();
		listTotal.setAdapter(totalAdapter);

		// Loads the lists for whatever mode selectRanking holds and recolors the buttons to match
		// that mode.
		setUpRadioBtn(selectRanking);
	}

	@Override
	protected int layoutId() {
		return R.layout.activity_main_fragment_friend_ranking;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Adapters are detached before their icons are recycled, and the background image is
		// cleared before its bitmap is recycled. This way neither list nor image still references
		// a bitmap once it is recycled.
		listMonthly.setAdapter(null);
		listTotal.setAdapter(null);

		monthlyAdapter.recycleBitmap();
		totalAdapter.recycleBitmap();

		imageBackground.setImageBitmap(null);
		bgBitmap.recycle();
	}

	@Override
	public void updateFriendStatusList() {
		// The refresh is gated on the general ranking data being non-null, but the lists are then
		// filled from the "monthly" and "total" entries of the day ranking.
		if (fbManager.getFriendRankingData() == null) {
			return;
		}
		// Only date mode refreshes here; in time or point mode the lists keep what setUpRadioBtn
		// loaded.
		if (selectRanking > 0) {
			return;
		}
		monthlyAdapter.updateListView((List<Object>) fbManager.getFriendDayRankingData().get("monthly"));
		totalAdapter.updateListView((List<Object>) fbManager.getFriendDayRankingData().get("total"));
	}

	@Override
	protected String beforeView() {
		return null;
	}

	private void setUpRadioBtn(int selectRanking) {
		switch (selectRanking) {
		case MODE_DATE:
			this.selectRanking = MODE_DATE;
			updateListView(fbManager.getFriendDayRankingData());
			radioBtnDate.setTextColor(Config.getColor(R.color.red));
			radioBtnTime.setTextColor(Config.getColor(R.color.white));
			radioBtnPoint.setTextColor(Config.getColor(R.color.white));
			break;
		case MODE_TIME:
			this.selectRanking = MODE_TIME;
			updateListView(fbManager.getFriendTimeRankingData());
			radioBtnTime.setTextColor(Config.getColor(R.color.red));
			radioBtnDate.setTextColor(Config.getColor(R.color.white));
			radioBtnPoint.setTextColor(Config.getColor(R.color.white));
			break;
		case MODE_POINT:
			this.selectRanking = MODE_POINT;
			updateListView(fbManager.getFriendPointRankingData());
			radioBtnPoint.setTextColor(Config.getColor(R.color.red));
			radioBtnDate.setTextColor(Config.getColor(R.color.white));
			radioBtnTime.setTextColor(Config.getColor(R.color.white));
			break;

		default:
			break;
		}
	}

	@Override
	protected OnClickListener onClickButton() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_recent:
					FriendFragment parent = (FriendFragment) getParentFragment();
					parent.getOnClickButtonListener().onClick(v);
					break;

				case R.id.radiobtn_ranking_date:
					setUpRadioBtn(MODE_DATE);
					break;
				case R.id.radiobtn_ranking_time:
					setUpRadioBtn(MODE_TIME);
					break;
				case R.id.radiobtn_ranking_point:
					setUpRadioBtn(MODE_POINT);
					break;
				default:
					break;
				}
			}
		};
	}

	private void updateListView(final Map<String, Object> data) {
		// The update runs via post rather than inline. A null map, or one lacking "monthly" or
		// "total", leaves both lists as they were, so one list is never refreshed without the
		// other.
		post(new Runnable() {
			@Override
			public void run() {
				if (data == null) {
					return;
				}
				if (!data.containsKey("monthly")) {
					return;
				}
				if (!data.containsKey("total")) {
					return;
				}
				monthlyAdapter.updateListView((List<Object>) data.get("monthly"));
				totalAdapter.updateListView((List<Object>) data.get("total"));
			}
		});
	}

	private OnTouchListener onTouchView = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			PointF pos = new PointF(event.getX(), event.getY());

			// Down events and ordinary moves return true, so later moves of the gesture keep
			// arriving; every other action, and a move that fires a flick, returns false.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				posBegin = pos;
				break;

			case MotionEvent.ACTION_MOVE:
				// A leftward flick does what the recent button does, through the parent's
				// listener, once a touch: the start point is cleared until the next down.
				if (posBegin != null && checkFlick(pos)) {
					posBegin = null;
					// 続きへ
					FriendFragment parent = (FriendFragment) getParentFragment();
					parent.getOnClickButtonListener().onClick(v);
					return false;
				}
				break;
			default:
				return false;
			}

			return true;
		}
	};

	/**
	 * Start point of the current touch; it is null before the first down and after a flick has
	 * fired.
	 */
	private PointF posBegin;

	/**
	 * A flick needs the larger displacement to exceed 20 px, horizontal movement to exceed
	 * vertical movement, and a leftward direction. For example, start (100, 50) and now (70, 60)
	 * give distX 30 and distY 10; since 30 > 20, 30 > 10 and 70 < 100, the result is true.
	 */
	private boolean checkFlick(PointF pos) {
		float distX = Math.abs(posBegin.x - pos.x);
		float distY = Math.abs(posBegin.y - pos.y);
		return Math.max(distX, distY) > 20 && distX > distY && pos.x < posBegin.x;
	}
}
