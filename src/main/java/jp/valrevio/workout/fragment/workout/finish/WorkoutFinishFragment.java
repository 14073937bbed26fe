/*
 * Shows the results screen after a workout: from the set, level, body-part and start time in its
 * arguments it computes points and training seconds, stores and uploads them, fills in the summary
 * views and plays the coin animation. newInstance packs these values into the Bundle that
 * onActivityCreated reads back under the same keys. The animation runs as a chain: a runnable
 * posted with a two-second delay slides the balloon layout in, and the slide's end listener starts
 * the CoinView, which already has its points from setPoint. The home item, the end button and
 * onBackPressed all clear the coin surface and return to the root view.
 */
package jp.valrevio.workout.fragment.workout.finish;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ExercisesManager;
import jp.valrevio.workout.utils.ShareManager;
import jp.valrevio.workout.utils.ZwApiClient;

public class WorkoutFinishFragment extends ZeroWorkoutFragment {

    /**
     * Zero-based indexes from the arguments; they pick the names, images, point factors and
     * analytics labels below.
     */
    private int set;
    private int level;
    private int parts;
    private CoinView coinView;


    /**
     * Milliseconds between onActivityCreated and the balloon slide.
     */
    private static final long ANIMATION_DELAY = 2000L;
    private static final int NUM_EXERCISE_IN_SET = 6;
    /**
     * With NUM_EXERCISE_IN_SET these give 180 training seconds per set in calcTrainingSec.
     */
    private static final int EXERCISE_SEC = 30;

    private static final String WORKOUT_FINISH_FRAGMENT = "WorkoutFinishFragment";
    /**
     * Looks up the balloon layout only when it runs, after the delay.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.slide_finish_workout);
            anim.setAnimationListener(slideAnimationListener);
            RelativeLayout balloonLayout = (RelativeLayout) findViewById(R.id.layout_balloon);
            balloonLayout.startAnimation(anim);
        }
    };
    private Animation.AnimationListener slideAnimationListener = new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        // The coins start only once the slide has ended.
        public void onAnimationEnd(Animation animation) {
            coinView.startAnimation();
        }
    };
    private ExercisesManager exManager;

    /**
     * The start time is split into int fields: MONTH stays zero-based as Calendar returns it, and
     * the hour comes from HOUR_OF_DAY (0–23).
     */
    public static WorkoutFinishFragment newInstance(int set, int level, int parts, Calendar startTrainingCalendar) {
        Bundle args = new Bundle();
        args.putInt("set", set);
        args.putInt("level", level);
        args.putInt("parts", parts);
        args.putInt("year", startTrainingCalendar.get(Calendar.YEAR));
        args.putInt("month", startTrainingCalendar.get(Calendar.MONTH));
        args.putInt("day", startTrainingCalendar.get(Calendar.DATE));
        args.putInt("hour", startTrainingCalendar.get(Calendar.HOUR_OF_DAY));
        args.putInt("minute", startTrainingCalendar.get(Calendar.MINUTE));
        args.putInt("sec", startTrainingCalendar.get(Calendar.SECOND));
        WorkoutFinishFragment fragment = new WorkoutFinishFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String beforeView() {
        return null;
    }

    public static String getFragmentTag() {
        return WORKOUT_FINISH_FRAGMENT;
    }

    @SuppressLint("DefaultLocale")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.title_fininsh);
        Bundle args = getArguments();
        activity.setNavigationDrawerEnabled(false);
        activity.setNavigationDrawerSwipeEnabled(false);
        exManager = ExercisesManager.sharedManager();
        set = args.getInt("set");
        level = args.getInt("level");
        parts = args.getInt("parts");
        int points = calcExercisePoints(set, level, parts);
        int year = args.getInt("year");
        int month = args.getInt("month");
        int day = args.getInt("day");
        int hour = args.getInt("hour");
        int minute = args.getInt("minute");
        int sec = args.getInt("sec");
        int trainingSec = calcTrainingSec(set);

        // データを保存する
        DataManager dataManager = DataManager.sharedManager();
        // Saving and sending (here and in sendKpiInfo) happen when the screen is first made, not
        // again when it is restored.
        if (savedInstanceState == null) dataManager.addTrainingData(set, level, parts, points, year, month, day, hour, minute);

        // apiの処理
        ZwApiClient apiClient = ZwApiClient.sharedClient();
        if (savedInstanceState == null) apiClient.registerWorkoutInfo(set, level, parts, points, trainingSec, year, month, day, hour, minute, sec);

        // GregorianCalendar takes the stored zero-based month directly to find the weekday; the
        // header adds 1 for display, so month 0 is shown as 1.
        Calendar calendar = new GregorianCalendar(year, month, day);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        TextView textHeader = (TextView) findViewById(R.id.text_header_data);
        textHeader.setTypeface(Config.getItalicZeroTypeFace());
        textHeader.setText(getString(R.string.date_format, year, month + 1, day, Config.shortWeekday(weekday)));

        ImageView imageSetNum = (ImageView) findViewById(R.id.image_set_num);
        // Images are named from one-based numbers: set 0 loads workout_set_small_01.
        imageSetNum.setImageBitmap(Config.getBitmap(String.format("workout_set_small_%02d", set + 1)));
        TextView textSetNum = (TextView) findViewById(R.id.text_set_num);
        textSetNum.setTypeface(Config.getZeroTypeFace());
        textSetNum.setText(exManager.setName(set));

        ImageView imageSetLevel = (ImageView) findViewById(R.id.image_set_level);
        // Level 0 takes the _01 drawable directly; other levels are named by their own number, so
        // level 2 loads workout_level_small_02.
        if (level == 0) {
            imageSetLevel.setImageBitmap(Config.getBitmap(R.drawable.workout_level_small_01));
        } else {
            imageSetLevel.setImageBitmap(Config.getBitmap(String.format("workout_level_small_%02d", level)));
        }
        TextView textSetLevel = (TextView) findViewById(R.id.text_set_level);
        textSetLevel.setTypeface(Config.getZeroTypeFace());
        textSetLevel.setText(exManager.levelName(level));

        ImageView imageSetParts = (ImageView) findViewById(R.id.image_set_parts);
        // Parts are offset by one like the set: parts 0 loads workout_position_small_01.
        imageSetParts.setImageBitmap(Config.getBitmap(String.format("workout_position_small_%02d", parts + 1)));
        TextView textSetParts = (TextView) findViewById(R.id.text_set_parts);
        textSetParts.setText(exManager.partsName(parts));

        // ふきだし
        TextView textInformation = (TextView) findViewById(R.id.text_information);
        setBackground(textInformation, Config.getBitmap(R.drawable.fukidashi));

        TextView textCongratulation = (TextView) findViewById(R.id.text_congratulation);
        textCongratulation.setTypeface(Config.getItalicZeroTypeFace());
        ImageView imageCharacter = (ImageView) findViewById(R.id.image_character);
        imageCharacter.setImageBitmap(Config.getBitmap(R.drawable.workout_character_02));

        // Both buttons share the same blue drawables; their clicks go to the listener from
        // onClickButton.
        setupButton(R.id.btn_shear, R.drawable.button_blue, R.drawable.button_blue_touch);
        setupButton(R.id.btn_end, R.drawable.button_blue, R.drawable.button_blue_touch);
        coinView = (CoinView) findViewById(R.id.surfaceview_coin);
        // Has to come before the surface callback in which CoinView measures the points text.
        coinView.setPoint(points);
        if (savedInstanceState == null) sendKpiInfo();
        // Posted on every creation, so a restored screen replays the slide and the coins.
        postDelayed(animationRunnable, ANIMATION_DELAY);
    }

    protected int layoutId() {
        return R.layout.activity_main_fragment_workout_finish;
    }

    protected int optionsMenuId() {
        return 0;
    }

    /**
     * Home goes through onBackPressed so the coin surface is cleared as well; other items go to
     * the base class, whose result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * One set is six exercises of 30 s: set 2 gives 3 × 30 × 6 = 540 s.
     */
    private int calcTrainingSec(int set) {
        return (set + 1) * EXERCISE_SEC * NUM_EXERCISE_IN_SET;
    }

    /**
     * Points are ceil((set + 1) × level factor × parts factor + 10): set 0, level 0, parts 0 give
     * 1 × 8 × 0.8 + 10 = 16.4 → 17, and set 2, level 3, parts 2 give 3 × 20 × 1.0 + 10 = 70. A
     * level or parts value outside its cases leaves a factor of 0, so the result is 10.
     */
    private int calcExercisePoints(int set, int level, int parts) {
        float setValue = set + 1;
        float levelValue = 0;
        switch (level) {
            case 0:
                levelValue = 8;
                break;
            case 1:
                levelValue = 10;
                break;
            case 2:
                levelValue = 15;
                break;
            case 3:
                levelValue = 20;
                break;
        }
        float partsValue = 0;
        switch (parts) {
            case 0:
                partsValue = 0.8f;
                break;
            case 1:
                partsValue = 0.8f;
                break;
            case 2:
                partsValue = 1.0f;
                break;
        }
        float baseValue = 10.0f;
        return (int) Math.ceil(setValue * levelValue * partsValue + baseValue);
    }

    @Override
    protected View.OnClickListener onClickButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share builds its message from the set, level and parts names and passes it to
                // ShareManager with a title, subject, store URL and image; end leaves as back
                // does.
                switch (v.getId()) {
                    case R.id.btn_shear:
                        String message = Config.getString(R.string.share_message,
                                exManager.setName(set), exManager.levelName(level), exManager.partsName(parts));
                        ShareManager.share(WorkoutFinishFragment.this, getString(R.string.share_title),
                                getString(R.string.share_subject), message, Config.googlePlayUrl(), R.drawable.share_image);
                        break;
                    case R.id.btn_end:
                        onBackPressed();
                        break;
                }
            }
        };
    }

    /**
     * The coin surface keeps its last frame after the drawing thread stops, so it is cleared
     * before popping to the root view.
     */
    public void onBackPressed() {
        coinView.cleanView();
        popToRootView();
    }

    /**
     * Sends one analytics event with category "kpi" and a label holding the one-based set number
     * and labels for level and parts; values outside their cases are labelled "error". Set 0 at
     * level 1 gives a label starting "set: 1, level:normal".
     */
    public void sendKpiInfo() {
        String trackingId = "UA-00000000-0";
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
        Tracker gaTracker = analytics.getTracker(trackingId);
        String level_name;
        switch (level) {
            case 0:
                level_name = "easy";
                break;
            case 1:
                level_name = "normal";
                break;
            case 2:
                level_name = "hard";
                break;
            case 3:
                level_name = "very hard";
                break;
            default:
                level_name = "error";
                break;
        }
        String parts_name;
        switch (parts) {
            case 0:
                parts_name = "上半身";
                break;
            case 1:
                parts_name = "下半身";
                break;
            case 2:
                parts_name = "全身";
                break;
            default:
                parts_name = "error";
                break;
        }
        String kpi_info = String.format("set: %d, level:%s, parts:%s", set + 1, level_name, parts_name);
        gaTracker.send(MapBuilder.createEvent("kpi", "トレーニング終了", kpi_info, null).build());
    }
}
