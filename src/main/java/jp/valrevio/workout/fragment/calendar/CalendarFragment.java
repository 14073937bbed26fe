/*
 * Shows a month calendar in a three-page ViewPager and, below it, the training record of one day.
 * The pager is set back to its center page whenever a swipe or a prev/next button settles on a
 * side page; setPrevMonth or setNextMonth then shifts currentCalendar by one month and re-labels
 * the three page fragments. currentCalendar is the shared state: it holds the center page's month,
 * and showData reads it to turn a tapped cell into a full date. showTrainingData fetches one day's
 * record from DataManager and rebuilds the time, parts, set, level and point views, so it needs
 * onActivityCreated to have looked those views up first.
 */
package jp.valrevio.workout.fragment.calendar;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ExercisesManager;

//!< カレンダー画面
public class CalendarFragment extends ZeroWorkoutFragment {
    /**
     * Returned by getFragmentTag as the tag of this fragment.
     */
    private static final String CALENDAR_FRAGMENT = "CalendarFragment";

    /**
     * Equals CalendarPageAdapter.PAGE_CENTER; it is also used as the offscreen page limit, which
     * keeps one page on each side of the center alive, so the pager holds all three pages.
     */
    private static final int DEFAULT_PAGE_POSITION = 1; //!< ViewPager 初期表示ページ

    /**
     * Set once when the screen is created and never moved; the center-page case compares the shown
     * month with it.
     */
    private Calendar today;
    /**
     * Month shown on the center page; setPrevMonth and setNextMonth move it and set its day to 1,
     * and showData reads its year and month.
     */
    private Calendar currentCalendar;
    private CalendarPageAdapter adapter;
    private ViewPager pager;
    /**
     * Center page fragment from the first layout, used to mark the selected day; setNextMonth and
     * setPrevMonth use locals of the same name and leave this field unchanged.
     */
    private CalendarPageFragment currentFragment;

    private TextView textRecordTime;  //!< 時間
    private TextView textRecordParts; //!< 部位
    private LinearLayout layoutRecord; //!< セット
    private LinearLayout layoutRecordLevel; //!< レベル
    private View recordPointSpace; //!< スペース
    private TextView textRecordPoint; //!< 消費P　

    /**
     * ZeroWorkoutActivity フラグメントの生成メソッド
     * @return fragment
     */
    public static CalendarFragment newInstance() {
        return new CalendarFragment();
    }

    /**
     * ZeroWorkoutActivity フラグメントのタグ
     * @return fragment tag
     */
    public static String getFragmentTag() {
        return CALENDAR_FRAGMENT;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.title_calendar);

        TextView textSetRecord = (TextView)findViewById(R.id.text_set_record);
        textSetRecord.setTypeface(Config.getZeroTypeFace());

        textRecordTime = (TextView)findViewById(R.id.text_set_record_time);
        textRecordTime.setTypeface(Config.getZeroTypeFace());

        textRecordParts = (TextView)findViewById(R.id.text_set_record_parts);
        textRecordParts.setTypeface(Config.getZeroTypeFace());

        textRecordPoint = (TextView)findViewById(R.id.text_set_record_point);
        textRecordPoint.setTypeface(Config.getZeroTypeFace());

        layoutRecord = (LinearLayout) findViewById(R.id.layout_set_record_num);
        layoutRecordLevel = (LinearLayout) findViewById(R.id.layout_set_record_level);

        recordPointSpace = findViewById(R.id.view_set_record_point_space);

        // カレンダー作成
        currentCalendar = GregorianCalendar.getInstance();
        // Shows today's record before the pager exists; this needs the record views looked up
        // above, since showTrainingData writes to them.
        showTrainingData(currentCalendar.get(Calendar.YEAR),
                currentCalendar.get(Calendar.MONTH),
                currentCalendar.get(Calendar.DAY_OF_MONTH));
        // A separate instance from currentCalendar, so moving the shown month does not move today.
        today = GregorianCalendar.getInstance();
        adapter = new CalendarPageAdapter(getChildFragmentManager(), currentCalendar);
        pager = (ViewPager)findViewById(R.id.calendar_pager);
        pager.setOffscreenPageLimit(DEFAULT_PAGE_POSITION);
        pager.setAdapter(adapter);
        // Starting on the center page leaves a month on each side to swipe to.
        pager.setCurrentItem(DEFAULT_PAGE_POSITION);
        pager.setOnPageChangeListener(onPageChanged);

        // 今月ページの設定
        currentFragment = (CalendarPageFragment)adapter.instantiateItem(pager, DEFAULT_PAGE_POSITION);
        // Committed at once, so the pager shows this page instead of making a second one.
        adapter.finishUpdate(pager);
        // Marks today on the center page; at this point currentCalendar still holds today's date.
        currentFragment.setSelected(currentCalendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_main_fragment_calendar;
    }

    @Override
    protected String beforeView() {
        return null;
    }

    @Override
    protected View.OnClickListener onClickButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fake drag by exactly the pager's width moves to the neighbouring page; once
                // the drag ends and the pager goes idle, onPageChanged shifts the month, so
                // buttons and swipes take the same path.
                pager.beginFakeDrag(); // 擬似スクロールの準備

                switch (v.getId()) {
                    case R.id.btn_prev:
                        // A positive offset drags the content right, bringing in the left page,
                        // which holds the previous month.
                        pager.fakeDragBy(pager.getWidth()); // 右にずらす
                        break;
                    case R.id.btn_next:
                        pager.fakeDragBy(-pager.getWidth()); // 左にずらす
                        break;
                    default:
                        break;
                }

                pager.endFakeDrag(); // 擬似スクロールの終了
            }
        };
    }

    /**
     * カレンダー進む/戻るボタンのリスナ
     */
    public View.OnClickListener getOnClickButtonListener() {
        return onClickButton;
    }

    /**
     * ページ切り替え（先月/次月へ移動）リスナ
     */
    private ViewPager.SimpleOnPageChangeListener onPageChanged = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

            // Read before setPrevMonth or setNextMonth can move the calendar; the center case
            // compares these with today.
            int year = currentCalendar.get(Calendar.YEAR);
            int month = currentCalendar.get(Calendar.MONTH);

            // Acting only once scrolling has settled keeps the month from shifting in the middle
            // of a drag.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                switch (pager.getCurrentItem()) {
                    case CalendarPageAdapter.PAGE_LEFT:
                        setPrevMonth();
                        showTrainingData(0, 0, 0);
                        // Jumps back to the center so there is again a page on each side; the
                        // fragments were already re-labelled, so the center now shows the new
                        // month.
                        pager.setCurrentItem(CalendarPageAdapter.PAGE_CENTER);
                        break;
                    case CalendarPageAdapter.PAGE_CENTER:
                        // 今月を表示中なら今日のデータを表示
                        if (year == today.get(Calendar.YEAR)
                                && month == today.get(Calendar.MONTH)) {
                            showTrainingData(today.get(Calendar.YEAR),
                                    today.get(Calendar.MONTH),
                                    today.get(Calendar.DAY_OF_MONTH));
                            // Marks today on the center fragment captured at creation.
                            currentFragment.setSelected(today.get(Calendar.DAY_OF_MONTH));
                        } else {
                            showTrainingData(0, 0, 0);
                        }
                        break;
                    case CalendarPageAdapter.PAGE_RIGHT:
                        setNextMonth();
                        showTrainingData(0, 0, 0);
                        pager.setCurrentItem(CalendarPageAdapter.PAGE_CENTER);
                        break;
                }
            }
        }
    };

    /**
     * 次月を設定
     */
    private void setNextMonth() {
        // Each instantiateItem call returns the fragment already kept for that position, because
        // the adapter's item id is the position, so these are the live pages, not new ones.
        CalendarPageFragment prevFragment = (CalendarPageFragment)adapter.instantiateItem(pager, CalendarPageAdapter.PAGE_LEFT);
        CalendarPageFragment currentFragment = (CalendarPageFragment)adapter.instantiateItem(pager, CalendarPageAdapter.PAGE_CENTER);
        CalendarPageFragment nextFragment = (CalendarPageFragment)adapter.instantiateItem(pager, CalendarPageAdapter.PAGE_RIGHT);

        int year = currentCalendar.get(Calendar.YEAR);
        int month = currentCalendar.get(Calendar.MONTH);

        // Months are 0-based, so November and December must roll the year: from November of year Y
        // the pages become November and December of Y and January of Y+1; from December of Y they
        // become December of Y and January and February of Y+1.
        switch (month) {
            case Calendar.NOVEMBER:
                // Day 1 keeps the new month from rolling over; with the day still on the 31st,
                // setting a 30-day month would carry into the month after it.
                currentCalendar.set(year, month + 1, 1);
                prevFragment.setMonth(year, month);
                currentFragment.setMonth(year, month + 1);
                nextFragment.setMonth(year + 1, Calendar.JANUARY);
                break;
            case Calendar.DECEMBER:
                currentCalendar.set(year + 1, Calendar.JANUARY, 1);
                prevFragment.setMonth(year, month);
                currentFragment.setMonth(year + 1, Calendar.JANUARY);
                nextFragment.setMonth(year + 1, Calendar.FEBRUARY);
                break;
            default:
                currentCalendar.set(year, month + 1, 1);
                prevFragment.setMonth(year, month);
                currentFragment.setMonth(year, month + 1);
                // For example May (4) gives pages May, June and July and moves the calendar to
                // June 1.
                nextFragment.setMonth(year, month + 2);
                break;
        }

    }

    /**
     * 先月を設定
     */
    private void setPrevMonth() {
        CalendarPageFragment prevFragment = (CalendarPageFragment)adapter.instantiateItem(pager, CalendarPageAdapter.PAGE_LEFT);
        CalendarPageFragment currentFragment = (CalendarPageFragment)adapter.instantiateItem(pager, CalendarPageAdapter.PAGE_CENTER);
        CalendarPageFragment nextFragment = (CalendarPageFragment)adapter.instantiateItem(pager, CalendarPageAdapter.PAGE_RIGHT);

        int year = currentCalendar.get(Calendar.YEAR);
        int month = currentCalendar.get(Calendar.MONTH);

        // January and February must roll the year back: from January of year Y the pages become
        // November and December of Y-1 and January of Y, and the calendar moves to December 1 of
        // Y-1.
        switch (month) {
            case Calendar.JANUARY:
                currentCalendar.set(year - 1, Calendar.DECEMBER, 1);
                prevFragment.setMonth(year - 1, Calendar.NOVEMBER);
                currentFragment.setMonth(year - 1, Calendar.DECEMBER);
                nextFragment.setMonth(year, Calendar.JANUARY);
                break;
            case Calendar.FEBRUARY:
                currentCalendar.set(year, Calendar.JANUARY, 1);
                prevFragment.setMonth(year - 1, Calendar.DECEMBER);
                currentFragment.setMonth(year, Calendar.JANUARY);
                nextFragment.setMonth(year, month);
                break;
            default:
                currentCalendar.set(year, month - 1, 1);
                // For example April (3) gives pages February, March and April, with the calendar
                // on March 1.
                prevFragment.setMonth(year, month - 2);
                currentFragment.setMonth(year, month - 1);
                nextFragment.setMonth(year, month);
                break;
        }
    }

    /**
     * 日付をクリックしたときのリスナ
     */
    public void showData(CalendarDateInfo dateInfo) {
        // Year and month of the center page; a tapped cell carries only its day and which month it
        // sits in.
        int year = currentCalendar.get(Calendar.YEAR);
        int month = currentCalendar.get(Calendar.MONTH);
        int day = dateInfo.getDate();

        switch (dateInfo.getType()) {
            case CalendarDateInfo.TYPE_CURRENT:
                showTrainingData(year, month, day);
                break;
            // A cell from the month before: tapping day 30 while January of year Y is shown loads
            // the record for day 30 of December of Y-1, then moves the pages back one month.
            case CalendarDateInfo.TYPE_PREV:
                if (month == Calendar.JANUARY) {
                    showTrainingData(year - 1, Calendar.DECEMBER, day);
                } else {
                    showTrainingData(year, month - 1, day);
                }

                // Moves the calendar and re-labels the pages while the pager stays on its center
                // page, so the tapped cell's month becomes the center.
                setPrevMonth();
                break;
            case CalendarDateInfo.TYPE_NEXT:
                // December wraps forward, so a next-month cell tapped there is read as January of
                // the following year.
                if (month == Calendar.DECEMBER) {
                    showTrainingData(year + 1, Calendar.JANUARY, day);
                } else {
                    showTrainingData(year, month + 1, day);
                }

                setNextMonth();
                break;
        }
    }

    /**
     * トレーニングデータ表示関数
     * 引数が同じ場合おなじデータを表示する。
     * @param year                   年
     * @param month                  月
     * @param day                    日
     */
    @SuppressLint("DefaultLocale")
    public void showTrainingData(int year, int month, int day) {
        // Fetches the record for one day with a 0-based month; a null map means no record, and the
        // panel is cleared.
        Map<String, Object> dailyRecord = DataManager.sharedManager().trainingData(year, month, day);
        // Cleared first so that repeated calls rebuild the bars instead of adding to them.
        layoutRecord.removeAllViews();
        layoutRecordLevel.removeAllViews();

        if (dailyRecord == null) {
            textRecordTime.setText(null);
            textRecordParts.setText(null);
            textRecordPoint.setText(null);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)textRecordPoint.getLayoutParams();
            // Weight 0 collapses the point bar when there is no record.
            params.weight = 0;
            textRecordPoint.setLayoutParams(params);
        } else {
            ExercisesManager exMgr = ExercisesManager.sharedManager();

            int recordBarHeight = Config.getDimensionPixelSize(R.dimen.calendar_record_bar_height);
            int recordBarMargin = Config.getDimensionPixelSize(R.dimen.line);

            // Expects the hour and minute joined by a colon; index 0 is read as the hour and index
            // 1 as the minute.
            String[] timeParts = ((String)dailyRecord.get("time")).split(":");
            String strTime ="";

            // 日本以外は、12時間表示する
            if (!Config.isLocaleJapan()) {
                // 12時間以降の時刻を処理
                if(Integer.valueOf(timeParts[0]) > 12){
                    // For example, "14:05" gives hour 2 and minute "05" in the time_pm format; hour 12
                    // goes to time_pm and hour 0 to time_am as 12, other hours to time_am unchanged.
                    int hour = Integer.valueOf(timeParts[0]) -12;
                    strTime = String.format(Config.getString(R.string.time_pm),  hour, timeParts[1]);
                }else{
                    int hour = Integer.valueOf(timeParts[0]);
                    strTime = String.format(Config.getString(hour == 12 ? R.string.time_pm : R.string.time_am), hour == 0 ? 12 : hour, timeParts[1]);

                }
                textRecordTime.setText(strTime);
            } else {
                // The Japanese locale keeps the 24-hour clock; both parts are passed as integers,
                // so "07:05" gives 7 and 5 to the time_format resource.
                strTime = getString(R.string.time_format,
                        Integer.valueOf(timeParts[0]),
                        Integer.valueOf(timeParts[1]));
                textRecordTime.setText(strTime);
            }


            // セット数
            int set = (Integer)dailyRecord.get("set");
            // The label shows set + 1, so a stored 0 reads as "1"; the row holds set segment
            // views, then this label, then a filler, each sized by width weight.
            TextView setView = new TextView(activity);
            setView.setTextColor(Color.WHITE);
            setView.setTypeface(Config.getZeroTypeFace());
            setView.setText(Integer.toString(set + 1));
            setView.setGravity(Gravity.CENTER);

            // With no segments the label alone takes calendar_set; otherwise the first segment
            // takes calendar_set_left, later ones calendar_set_center, and the label
            // calendar_set_right.
            if (set == 0) {
                setView.setBackgroundResource(R.drawable.calendar_set);
            } else {
                for (int i = 0; i < set; i++) {
                    View view = new View(activity);

                    if (i == 0) {
                        view.setBackgroundResource(R.drawable.calendar_set_left);
                    } else {
                        view.setBackgroundResource(R.drawable.calendar_set_center);
                    }

                    LinearLayout.LayoutParams params;

                    params = new LinearLayout.LayoutParams(0, recordBarHeight, 1);

                    // The right margin leaves a gap of one line dimension between pieces.
                    params.setMargins(0, 0, recordBarMargin, 0);

                    layoutRecord.addView(view, params);
                }

                setView.setBackgroundResource(R.drawable.calendar_set_right);
            }

            LinearLayout.LayoutParams setParams = new LinearLayout.LayoutParams(0, recordBarHeight, 1);
            layoutRecord.addView(setView, setParams);

            // The filler takes weight 9 - set so the row totals 10: set 3 gives three segments,
            // label "4" and filler weight 6, and set 9 needs no filler.
            if (set != 9) {
                View view = new View(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, recordBarHeight, 9 - set);
                layoutRecord.addView(view, params);
            }

            // レベル
            int level = (Integer)dailyRecord.get("level");
            // The level row follows the set row's pattern with a total weight of 4: level 1 gives
            // one segment, the label from levelName(1) and a filler of weight 2.
            TextView levelView = new TextView(activity);
            levelView.setTextColor(Color.WHITE);
            levelView.setTypeface(Config.getZeroTypeFace());
            levelView.setText(exMgr.levelName(level));
            levelView.setGravity(Gravity.CENTER);

            if (level == 0) {
                levelView.setBackgroundResource(R.drawable.calendar_level);
            } else {
                for (int i = 0; i < level; i++) {
                    View view = new View(activity);

                    if (i == 0) {
                        view.setBackgroundResource(R.drawable.calendar_level_left);
                    } else {
                        view.setBackgroundResource(R.drawable.calendar_level_center);
                    }

                    LinearLayout.LayoutParams params;
                    params = new LinearLayout.LayoutParams(0, recordBarHeight, 1);

                    params.setMargins(0, 0, recordBarMargin, 0);

                    layoutRecordLevel.addView(view, params);
                }

                levelView.setBackgroundResource(R.drawable.calendar_level_right);
            }

            LinearLayout.LayoutParams levelParams = new LinearLayout.LayoutParams(0, recordBarHeight, 1);
            layoutRecordLevel.addView(levelView, levelParams);

            if (level != 3) {
                View view = new View(activity);
                // Unlike the set filler, this one fills the parent's height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3 - level);
                layoutRecordLevel.addView(view, params);
            }

            // 部位
            int parts = (Integer)dailyRecord.get("parts");
            textRecordParts.setText(exMgr.partsName(parts));

            // ポイント
            int points = (Integer)dailyRecord.get("points");
            // The same point value fills both format arguments of xx_pt.
            textRecordPoint.setText(getString(R.string.xx_pt, points, points));
            LinearLayout.LayoutParams pointParams = (LinearLayout.LayoutParams)textRecordPoint.getLayoutParams();
            LinearLayout.LayoutParams spaceParams = (LinearLayout.LayoutParams)recordPointSpace.getLayoutParams();

            // The point bar's weight has a floor of 30 and the spacer takes 210 minus it: 100
            // points give weights 100 and 110, while 10 points give 30 and 180.
            float pointWeight = (points < 30) ? 30.0f : points;
            pointParams.weight = pointWeight;
            spaceParams.weight = 210 - pointWeight;
            textRecordPoint.setLayoutParams(pointParams);
            recordPointSpace.setLayoutParams(spaceParams);
        }
    }
}
