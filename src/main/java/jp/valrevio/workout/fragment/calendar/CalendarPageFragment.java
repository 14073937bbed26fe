/*
 * Shows one month as a 6×7 grid of day cells, with leading and trailing days from the neighbouring
 * months, a fire icon on days that have training data, and a highlighted selected day.
 * onActivityCreated builds all 42 cells once and then calls refreshCalendar. updateCalendar
 * refills the cells' text, tags and icons each time the month changes, and also hides the unused
 * fifth and sixth rows. Day taps go to the parent CalendarFragment through showData, and prev/next
 * taps go to its listener. The month changes only through setMonth. nextSelectedDay carries a
 * chosen date across a month change until updateCalendar applies it.
 */
package jp.valrevio.workout.fragment.calendar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.DataManager;

/**
 * カレンダーの1ページごとのフラグメント
 */
public class CalendarPageFragment extends ZeroWorkoutFragment {

	private static final String CALENDAR_PAGE_FRAGMENT = "CalendarPageFragment";

	/** 各日を表すView */
	private List<RelativeLayout> dayLayouts;
	/** カレンダーの1ヶ月の日ごとのデータ */
	private List<CalendarDateInfo> days;
	/** カレンダーの年月表示 */
	private TextView monthText;
	/** 今日の日付を保存するカレンダー */
	private GregorianCalendar today;
	/** カレンダー表示中の年月のカレンダー */
	private GregorianCalendar currentMonth;
	/** 直近の選択日View */
	private View selectedDay;
	/** 4週しかない月では非表示にする5週目 */
	private LinearLayout fifthWeek;
	/** 6週ない月では非表示にする6週目 */
	private LinearLayout sixthWeek;
	/** カレンダーの本体 */
	private LinearLayout calendarLayout;
	/** 月表示が変わった時に選択する日 */
	private int nextSelectedDay;

	/**
	 * A month spans four to six grid rows; for example, a 28-day month starting on Sunday fills
	 * exactly four.
	 */
	private static final int MIN_NUM_WEEK_IN_MONTH = 4;
	private static final int MAX_NUM_WEEK_IN_MONTH = 6;

	/**
	 * 対象の年月を渡して本クラスのインスタンスを取得
	 *
	 * @param year 対象の年
	 * @param month 対象の月
	 * @return インスタンス
	 */
	public static CalendarPageFragment newInstance(int year, int month) {
		// month is a zero-based Calendar month, because it is passed straight to Calendar.set and
		// shown as month + 1.
		Bundle bundle = new Bundle();
		bundle.putInt("year", year);
		bundle.putInt("month", month);
		CalendarPageFragment fragment = new CalendarPageFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	public static String getFragmentTag() {
		return CALENDAR_PAGE_FRAGMENT;
	}

	@Override
	protected int layoutId() {
		return R.layout.activity_main_fragment_calendar_page;
	}

	@Override
	protected String beforeView() {
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = getArguments();

		today = new GregorianCalendar();

		currentMonth = (GregorianCalendar) GregorianCalendar.getInstance();
		// The day is pinned to 1, so later month arithmetic on currentMonth never rolls over into
		// another month.
		currentMonth.set(bundle.getInt("year"), bundle.getInt("month"), 1);

		setupButton(R.id.btn_prev, R.drawable.arrow_white_left, 0);
		setupButton(R.id.btn_next, R.drawable.arrow_white_right, 0);

		monthText = (TextView) findViewById(R.id.calendar_month);
		monthText.setTypeface(Config.getZeroTypeFace());
		calendarLayout = (LinearLayout) findViewById(R.id.calendar_layout);

		days = new ArrayList<CalendarDateInfo>();

		Bitmap fireBm = Config.getBitmap(R.drawable.icon_fire);
		dayLayouts = new ArrayList<RelativeLayout>();
		// All six rows are built up front and kept for reuse; updateCalendar only hides rows 5 and
		// 6, it never adds or removes rows.
		for (int y = 1; y <= MAX_NUM_WEEK_IN_MONTH; y++) {
			LinearLayout weekLine = new LinearLayout(activity);
			weekLine.setBackgroundColor(Color.TRANSPARENT);
			calendarLayout.addView(weekLine, LinearLayout.LayoutParams.MATCH_PARENT, Config.getDimensionPixelSize(R.dimen.calendar_day_height));
			if (y == 5) {
				fifthWeek = weekLine;
			} else if (y == 6) {
				sixthWeek = weekLine;
			}
			for (int x = 1; x <= 7; x++) {
				RelativeLayout dayLayout = new RelativeLayout(activity);
				dayLayout.setBackgroundColor(Color.TRANSPARENT);
				ImageView fire = new ImageView(activity);
				fire.setImageBitmap(fireBm);
				fire.setId(R.id.fire);
				RelativeLayout.LayoutParams firelp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				firelp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				firelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				dayLayout.addView(fire, firelp);
				TextView day = new TextView(activity);
				day.setTypeface(Config.getZeroTypeFace());
				day.setId(R.id.day);
				RelativeLayout.LayoutParams daylp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				daylp.addRule(RelativeLayout.CENTER_IN_PARENT);
				dayLayout.addView(day, daylp);
				// A width of 0 with weight 1 gives each of the seven cells an equal share of the
				// row's width.
				weekLine.addView(dayLayout, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
				dayLayout.setOnClickListener(onClickButton);
				// The id equals the cell's index in dayLayouts, which is also its index in days,
				// so onClick sends every day cell to its default branch.
				dayLayout.setId(dayLayouts.size());
				dayLayouts.add(dayLayout);
			}
		}

		refreshCalendar();
	}

	@Override
	protected View.OnClickListener onClickButton() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CalendarFragment calendarFragment = (CalendarFragment) getParentFragment();
				switch (v.getId()) {
				default:
					// setSelected resets nextSelectedDay to -1, so the assignment below must come
					// after it. A tapped grey day from the previous or next month stores its date,
					// and updateCalendar selects that date once the parent switches to that month.
					setSelected(v);
					CalendarDateInfo data = (CalendarDateInfo) v.getTag();
					if (!data.isCurrentMonth()) {
						nextSelectedDay = data.getDate();
					}
					calendarFragment.showData(data);
					break;
				case R.id.btn_prev:
				case R.id.btn_next:
					// Month navigation is left to the parent, which is expected to call setMonth.
					calendarFragment.getOnClickButtonListener().onClick(v);
					break;
				}
			}
		};
	}

	public void setSelected(int date) {
		// The views are not built yet, so the date is kept and applied by the first
		// updateCalendar.
		if (dayLayouts == null) {
			nextSelectedDay = date;
			return;
		}
		for (View day : dayLayouts) {
			CalendarDateInfo dateInfo = (CalendarDateInfo) day.getTag();
			// Only current-month cells can match, so a trailing "1" from next month is skipped. If
			// no cell matches, the highlight stays where it was.
			if (dateInfo.isCurrentMonth() && date == dateInfo.getDate()) {
				setSelected(day);
				return;
			}
		}
	}

	private void setSelected(View day) {
		// Any highlight consumes the pending date, so a later updateCalendar will not reapply it.
		nextSelectedDay = -1;
		if (selectedDay != null) {
			selectedDay.setBackgroundColor(Color.TRANSPARENT);
		}
		selectedDay = day;
		selectedDay.setBackgroundColor(Config.getColor(R.color.blue_translucent));
	}


	/**
	 * 現在月を更新
	 */
	public void updateCalendar() {
		days.clear();

		currentMonth.set(Calendar.DAY_OF_MONTH, 1);

		// この月の最初の曜日
		int firstDay = currentMonth.get(Calendar.DAY_OF_WEEK);
		// 今月の日数
		int monthMaxDay = currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		// 先月
		GregorianCalendar prevMonth = (GregorianCalendar) currentMonth.clone();
		// January needs the year rollback. For other months the day is already 1, so decrementing
		// MONTH cannot overflow into another month.
		if (currentMonth.get(Calendar.MONTH) == Calendar.JANUARY) {
			prevMonth.set(currentMonth.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 1);
		} else {
			prevMonth.set(Calendar.MONTH, currentMonth.get(Calendar.MONTH) - 1);
		}
		int prevMonthMax = prevMonth.getActualMaximum(Calendar.DAY_OF_MONTH);

		// 表示されるカレンダーの週の数
		int numWeekInMonth = (firstDay - 1 + monthMaxDay + 6) / 7;

		// 日の種別 0: 先月, 1: 今月, 2: 来月
		for (int i = 1; i < firstDay; i++) {
			// Each entry is inserted at the front, so the list ends up ascending. With firstDay 4
			// and a 31-day previous month, the inserts give 31, then 30, 31, then 29, 30, 31.
			days.add(0, new CalendarDateInfo((prevMonthMax - i + 1), CalendarDateInfo.TYPE_PREV));
		}
		for (int i = 1; i <= monthMaxDay; i++) {
			days.add(new CalendarDateInfo(i, CalendarDateInfo.TYPE_CURRENT));
		}

		int nextdate = 0;
		// Next-month days numbered from 1 pad the last row to a full seven cells.
		while (days.size() < numWeekInMonth * 7) {
			days.add(new CalendarDateInfo(++nextdate, CalendarDateInfo.TYPE_NEXT));
		}

		// 来月
		Calendar nextMonth = (Calendar) currentMonth.clone();
		if (nextMonth.get(Calendar.MONTH) == Calendar.DECEMBER) {
			nextMonth.set(currentMonth.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
		} else {
			nextMonth.add(Calendar.MONTH, 1);
		}

		DataManager dataMgr = DataManager.sharedManager();
		Map<String, Object> dataCur = dataMgr.trainingData(currentMonth.get(Calendar.YEAR), currentMonth.get(Calendar.MONTH));
		Map<String, Object> dataPrev = dataMgr.trainingData(prevMonth.get(Calendar.YEAR), prevMonth.get(Calendar.MONTH));
		Map<String, Object> dataNext = dataMgr.trainingData(nextMonth.get(Calendar.YEAR), nextMonth.get(Calendar.MONTH));

		// INVISIBLE keeps the row's space, so the page height stays constant. The grid background
		// only draws lines for numWeekInMonth rows.
		sixthWeek.setVisibility((numWeekInMonth >= MAX_NUM_WEEK_IN_MONTH)? View.VISIBLE: View.INVISIBLE);
		fifthWeek.setVisibility((numWeekInMonth <= MIN_NUM_WEEK_IN_MONTH)? View.INVISIBLE: View.VISIBLE);

		for (int i = 0; i < days.size(); i++) {
			CalendarDateInfo data = days.get(i);
			RelativeLayout dayLayout = dayLayouts.get(i);
			TextView dayText = (TextView) dayLayout.findViewById(R.id.day);
			dayText.setText(data.getStrDate());
			dayText.setTextColor(Config.getColor(data.isCurrentMonth() ? R.color.text_dark : R.color.text_light));

			dayLayout.setTag(data);
			ImageView fire = (ImageView) dayLayout.findViewById(R.id.fire);
			switch (data.getType()) {
			case CalendarDateInfo.TYPE_CURRENT:
				dayText.setTextColor(Config.getColor(R.color.text_dark));
				// A fire icon appears when that month's training map has the cell's getDataKey
				// entry. A null map means no icons for that month.
				if (dataCur == null || !dataCur.containsKey(data.getDataKey())) {
					fire.setVisibility(View.INVISIBLE);
				} else {
					fire.setVisibility(View.VISIBLE);
				}
				if (data.getDate() == nextSelectedDay) {
					setSelected(dayLayout);
				} else {
					dayLayout.setBackgroundColor(Color.TRANSPARENT);
				}
				// Both this check and the one above clear nextSelectedDay through setSelected. In
				// today's month, today therefore ends up highlighted whether the pending date
				// falls before or after it.
				if (currentMonth.get(Calendar.YEAR) == today.get(Calendar.YEAR) && currentMonth.get(Calendar.MONTH) + 1 == today.get(Calendar.MONTH) + 1 && data.getDate() == today.get(Calendar.DAY_OF_MONTH)) {
					setSelected(dayLayout);
				}
				break;
			case CalendarDateInfo.TYPE_PREV:
				dayText.setTextColor(Config.getColor(R.color.text_light));
				dayLayout.setBackgroundColor(Color.TRANSPARENT);
				if (dataPrev == null || !dataPrev.containsKey(data.getDataKey())) {
					fire.setVisibility(View.INVISIBLE);
				} else {
					fire.setVisibility(View.VISIBLE);
				}
				break;
			case CalendarDateInfo.TYPE_NEXT:
				dayText.setTextColor(Config.getColor(R.color.text_light));
				dayLayout.setBackgroundColor(Color.TRANSPARENT);
				if (dataNext == null || !dataNext.containsKey(data.getDataKey())) {
					fire.setVisibility(View.INVISIBLE);
				} else {
					fire.setVisibility(View.VISIBLE);
				}
				break;
			}
		}

		final int numWeek = numWeekInMonth;
		setBackground(calendarLayout, new ShapeDrawable(new Shape() {
			@Override
			public void draw(Canvas canvas, Paint paint) {
				canvas.drawColor(Color.WHITE);
				paint.setColor(Config.getColor(R.color.line));
				float y = 0;
				float height = Config.getDimensionPixelSize(R.dimen.calendar_day_height);
				// numWeek + 1 horizontal lines are drawn at multiples of the row height. The last
				// one is raised 1 px so it stays inside the canvas; with 5 rows, lines fall at 0,
				// h, …, 5h − 1.
				for (int i = 0; i <= numWeek; i++) {
					y = height * i;
					if (i == numWeek) {
						y -= 1;
					}
					canvas.drawLine(0, y, canvas.getWidth(), y, paint);
				}

				// The spacing uses width − 1 so the eighth vertical line lands on the last pixel
				// column. Vertical lines end at the y of the bottom horizontal line.
				float x = (canvas.getWidth() - 1) / 7.0f;
				for (int i = 0; i <= 7; i++) {
					canvas.drawLine(x * i, 0, x * i, y, paint);
				}
			}
		}));
	}

	public void setMonth(int year, int month) {
		// Day 1 is set together with year and month, so a month shorter than the previous day
		// value cannot roll forward.
		currentMonth.set(year, month, 1);
		refreshCalendar();
	}

	/**
	 * カレンダーの表示を更新
	 */
	private void refreshCalendar() {
		setMonthText();
		updateCalendar();
	}

	/**
	 * 表示している年月を表すテキストを更新
	 */
	private void setMonthText() {
		// Calendar.MONTH is zero-based, hence the + 1; year 987 with MONTH 0 shows "0987 / 01".
		monthText.setText(String.format("%04d / %02d", currentMonth.get(Calendar.YEAR), currentMonth.get(Calendar.MONTH) + 1));
	}
}
