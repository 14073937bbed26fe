/*
 * Builds the start screen for a set workout: onActivityCreated resets the three choices (set,
 * level, parts) to their defaults and draws the header, the three choice rows and the start, help
 * and sound buttons. Tapping a choice row opens SetWorkoutStartPopupFragment with the row's tag
 * (0, 1 or 2) and its current value, while setItemText takes a tag and value, stores the value and
 * redraws that row. The level and parts rows are limited unless the "workout_upgrade" purchase is
 * recorded. Start turns level and parts into a shuffled list of exercise numbers, hands it to the
 * parent SetWorkoutFragment and forwards the click; help is forwarded too, and sound toggles and
 * saves mute.
 */
package jp.valrevio.workout.fragment.workout.set;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.popup.BuyProductPopupFragment;
import jp.valrevio.workout.fragment.popup.SetWorkoutStartPopupFragment;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ExercisesManager;
import jp.valrevio.workout.utils.SoundManager;

/**
 * セットトレーニング開始画面
 *
 */
public class SetWorkoutStartFragment extends ZeroWorkoutFragment {

    /**
     * Tag string handed out by getFragmentTag for registering this fragment.
     */
    private static final String SET_WORKOUT_START_FRAGMENT = "SetWorkoutStartFragment";

    // デフォルトのモード
    private static final int DEFAULT_SET = 0;
    private static final int DEFAULT_LEVEL = 0;
    /**
     * Parts 2 is the mode whose menus draw half from the 1–24 number ranges and half from the
     * 25–48 ranges.
     */
    private static final int DEFAULT_PARTS = 2;

    private ExercisesManager exManager;
    private SoundManager soundManager;

    private ImageButton imageBtnSound;

    private ImageView imageSetNum;
    private TextView textSetNumMode;
    private ImageView imageSetLevel;
    private TextView textSetLevelMode;
    private ImageView imageSetParts;
    private TextView textSetPartsMode;

    /**
     * Current choices; they seed each popup's starting value and decide which menu
     * calcTrainingMenu builds.
     */
    private int set, level, parts;

    public static SetWorkoutStartFragment newInstance() {
        return new SetWorkoutStartFragment();
    }

    public static String getFragmentTag() {
        return SET_WORKOUT_START_FRAGMENT;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.title_training);

        exManager = ExercisesManager.sharedManager();
        soundManager = SoundManager.sharedManager();

        // Choices are reset on every onActivityCreated, so a previous selection is not carried
        // over when the view is rebuilt.
        set = DEFAULT_SET;
        level = DEFAULT_LEVEL;
        parts = DEFAULT_PARTS;

        // キャラクター
        ImageView imageHeaderCharacter = (ImageView) findViewById(R.id.image_header_character);
        imageHeaderCharacter.setImageBitmap(Config.getBitmap(R.drawable.workout_character_01));

        TextView textHeaderMenu = (TextView) findViewById(R.id.image_header_menu);
        textHeaderMenu.setTypeface(Config.getItalicZeroTypeFace());

        // 日付
        Calendar cal = GregorianCalendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January (0) is shown as 1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        TextView textHeaderDate = (TextView) findViewById(R.id.text_header_date);
        textHeaderDate.setTypeface(Config.getItalicZeroTypeFace());
        // DAY_OF_WEEK is passed raw (1 for Sunday through 7 for Saturday) for Config.shortWeekday
        // to turn into a label.
        textHeaderDate.setText(getString(R.string.date_format, year, month, day, Config.shortWeekday(weekday)));

        // モードを決める

        // セット数
        RelativeLayout layoutSetCount = (RelativeLayout) findViewById(R.id.layout_set_num);
        layoutSetCount.setOnClickListener(onClickButton);
        imageSetNum = (ImageView) findViewById(R.id.image_set_num);
        // Image names are one-based: set 0 loads "workout_set_01".
        imageSetNum.setImageBitmap(Config.getBitmap(String.format("workout_set_%02d", set + 1)));
        textSetNumMode = (TextView) findViewById(R.id.text_set_num_mode);
        textSetNumMode.setTypeface(Config.getZeroTypeFace());
        textSetNumMode.setText(exManager.setName(set));
        ImageView imageSetNumArrow = (ImageView) findViewById(R.id.image_set_num_arrow);   // 矢印画像
        imageSetNumArrow.setImageBitmap(Config.getBitmap(R.drawable.arrow_red));

        // レベル
        RelativeLayout layoutSetLevel = (RelativeLayout) findViewById(R.id.layout_set_level);
        layoutSetLevel.setOnClickListener(onClickButton);   // モード選択のリスナー
        imageSetLevel = (ImageView) findViewById(R.id.image_set_level);    // レベル画像
        imageSetLevel.setImageBitmap(Config.getBitmap(String.format("workout_level_%02d", level + 1)));
        textSetLevelMode = (TextView) findViewById(R.id.text_set_level_mode);
        textSetLevelMode.setTypeface(Config.getZeroTypeFace());
        textSetLevelMode.setText(exManager.levelName(level));
        ImageView imageSetLevelArrow = (ImageView) findViewById(R.id.image_set_level_arrow);   // 矢印画像
        imageSetLevelArrow.setImageBitmap(Config.getBitmap(R.drawable.arrow_red));

        // パーツ
        RelativeLayout layoutSetParts = (RelativeLayout) findViewById(R.id.layout_set_parts);
        layoutSetParts.setOnClickListener(onClickButton);
        imageSetParts = (ImageView) findViewById(R.id.image_set_parts);
        // Fixed image matching DEFAULT_PARTS, since parts is always 2 at this point.
        imageSetParts.setImageBitmap(Config.getBitmap(R.drawable.workout_position_03));
        textSetPartsMode = (TextView) findViewById(R.id.text_set_parts_mode);
        textSetPartsMode.setText(exManager.partsName(parts));
        ImageView imageSetPartsArrow = (ImageView) findViewById(R.id.image_set_parts_arrow);   // 矢印画像
        imageSetPartsArrow.setImageBitmap(Config.getBitmap(R.drawable.arrow_red));

        // ボタン
        ImageButton startButton = (ImageButton) setupButton(R.id.imagebtn_start_training,
                R.drawable.workout_button_big, R.drawable.workout_button_big_touch);
        startButton.setImageBitmap(Config.getBitmap(R.drawable.workout_button_play));
        startButton.setOnClickListener(onClickButton);    // リスナー

        ImageButton helpButton = (ImageButton) setupButton(R.id.imagebtn_help,
                R.drawable.workout_button_small, R.drawable.workout_button_small_touch);
        helpButton.setImageBitmap(Config.getBitmap(R.drawable.workout_button_help));
        helpButton.setOnClickListener(onClickButton);

        // The sound button gets two pairs of backgrounds and a selectable icon; its selected state
        // means sound is on.
        imageBtnSound = (ImageButton) setupButton(R.id.imagebtn_sound, R.drawable.workout_button_small_off,
                R.drawable.workout_button_small_off_touch,
                R.drawable.workout_button_small, R.drawable.workout_button_small_touch);
        imageBtnSound.setImageDrawable(
                makeSelectStateListDrawable(R.drawable.workout_button_sound_on, R.drawable.workout_button_sound_off));
        imageBtnSound.setOnClickListener(onClickButton);
        // Selected when not muted, so the icon reflects the stored mute setting on entry.
        imageBtnSound.setSelected(!soundManager.isMute());

    }

    @Override
    protected int layoutId() {
        return R.layout.activity_main_fragment_workout_set_start;
    }

    @Override
    protected String beforeView() {
        return null;
    }

    /**
     * Applies a value picked for one row: tag 0 is set count, 1 is level, 2 is parts; any other
     * tag does nothing. Rejected values return without changing state or views.
     */
    public void setItemText(int tag, int num) {
        DataManager dataMgr = DataManager.sharedManager();

        switch (tag) {
            case 0: // セット数
                set = num;
                textSetNumMode.setText(exManager.setName(set));
                imageSetNum.setImageBitmap(Config.getBitmap(String.format("workout_set_%02d", set + 1)));
                break;
            case 1: // レベル
                // With the upgrade bought, any level number is stored and its name shown.
                if (dataMgr.didBuy("workout_upgrade")) {
                    level = num;
                    textSetLevelMode.setText(exManager.levelName(num));
                } else /* Lite版のとき */ {
                    // Without the upgrade only levels 0–2 are accepted; 3 opens the purchase popup
                    // and then falls into default, returning without storing, and any other value
                    // returns silently.
                    switch (num) {
                        case 0:
                        case 1:
                        case 2:
                            level = num;
                            textSetLevelMode.setText(exManager.levelName(num));
                            break;
                        case 3:
                            BuyProductPopupFragment.show(getFragmentManager());
                        default:
                            return;
                    }
                }

                // Image choice from the picked number: 0 and 1 both load "workout_level_01", 2
                // loads "workout_level_02", 3 loads "workout_level_03"; other numbers leave the
                // image as it was.
                switch (num) {  // level
                    case 0:
                    case 1:
                        imageSetLevel.setImageBitmap(Config.getBitmap(R.drawable.workout_level_01));
                        break;
                    case 2:
                    case 3:
                        imageSetLevel.setImageBitmap(Config.getBitmap(String.format("workout_level_%02d", num)));
                        break;
                }
                break;

            case 2: // パーツ
                // With the upgrade, the image follows the choice one-based, e.g. parts 0 loads
                // "workout_position_01".
                if (dataMgr.didBuy("workout_upgrade")) {
                    parts = num;
                    textSetPartsMode.setText(exManager.partsName(parts));
                    imageSetParts.setImageBitmap(Config.getBitmap(String.format("workout_position_%02d", num + 1)));
                } else {
                    // Without the upgrade parts 0–2 are stored but the image stays
                    // "workout_position_03"; other values are ignored with no popup.
                    switch (num) {
                        case 0:
                        case 1:
                        case 2:
                            parts = num;
                            imageSetParts.setImageBitmap(Config.getBitmap(R.drawable.workout_position_03));

                            textSetPartsMode.setText(exManager.partsName(parts));
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Exposes the inherited click listener that every button and row on this screen registers.
     */
    public View.OnClickListener getOnClickButtonListener() {
        return onClickButton;
    }

    @Override
    protected View.OnClickListener onClickButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dispatch is by view id; the popup is given the row tag matching setItemText's
                // switch and the current value.
                switch (v.getId()) {
                    case R.id.layout_set_num:
                        SetWorkoutStartPopupFragment.show(getChildFragmentManager(), 0, set);
                        break;
                    case R.id.layout_set_level:
                        SetWorkoutStartPopupFragment.show(getChildFragmentManager(),
                                1, level);
                        break;
                    case R.id.layout_set_parts:
                        SetWorkoutStartPopupFragment.show(getChildFragmentManager(),
                                2, parts);
                        break;
                    case R.id.imagebtn_start_training:
                        // メニュー情報の作成

                        // メニューに番号をランダムに挿入して運動種目を決める
                        ArrayList<Integer> exercises = calcTrainingMenu();
                        // Assumes the parent fragment is a SetWorkoutFragment; the cast fails
                        // otherwise.
                        SetWorkoutFragment parent = (SetWorkoutFragment) getParentFragment();
                        // Training data is stored before the click is forwarded, so whatever the
                        // parent does with this click can read the new menu.
                        parent.setTrainingData(set, level, parts, exercises);
                        parent.getOnClickButtonListener().onClick(v);
                        parent.sendKpiInfo();
                        break;
                    case R.id.imagebtn_sound:
                        // Flips mute, persists it through DataManager, then syncs the icon so the
                        // stored and shown states match.
                        soundManager.setIsMute(!soundManager.isMute());
                        DataManager.sharedManager().writeConfig();
                        imageBtnSound.setSelected(!soundManager.isMute());
                        break;
                    case R.id.imagebtn_help:
                        // Help is handled by the parent; the same view is passed so its id selects
                        // the help case there.
                        SetWorkoutFragment p = (SetWorkoutFragment) SetWorkoutStartFragment.this.getParentFragment();
                        p.getOnClickButtonListener().onClick(v);
                        break;
                }
            }
        };
    }

    /**
     * Picks the menu builder by level. A level outside 0–3 leaves the result null, and that null
     * is what setTrainingData then receives.
     */
    private ArrayList<Integer> calcTrainingMenu() {
        ArrayList<Integer> exercises = null;
        switch (level) {
            case 0:
                exercises = calcVeryEasyMenu(parts);
                break;
            case 1:
                exercises = calcEasyMenu(parts);
                break;
            case 2:
                exercises = calcNormalMenu(parts);
                break;
            case 3:
                exercises = calcHardMenu(parts);
                break;
        }
        return exercises;
    }

    /**
     * Every menu builder follows the same pattern: draw distinct numbers from six-wide ranges, 4+2
     * or 3+3 (or 4+1+1) for six in total, then shuffle. A parts value outside 0–2 gives an empty
     * list.
     */
    private ArrayList<Integer> calcVeryEasyMenu(int parts) {
        ArrayList<Integer> trainings = new ArrayList<>();
        switch (parts) {
            case 0:
                // Parts 0 stays within 1–24, parts 1 within 25–48, and parts 2 takes three from
                // each half.
                trainings.addAll(calcRandArray(4, 1, 6));
                trainings.addAll(calcRandArray(2, 7, 12));
                break;
            case 1:
                trainings.addAll(calcRandArray(4, 25, 30));
                trainings.addAll(calcRandArray(2, 31, 36));
                break;
            case 2:
                trainings.addAll(calcRandArray(3, 1, 6));
                trainings.addAll(calcRandArray(3, 25, 30));
        }
        // The shuffle removes the grouping, so the four main-range numbers do not always lead the
        // list.
        return shuffleArrayElement(trainings);
    }

    /**
     * One step up from very easy: the main and secondary ranges swap, e.g. parts 0 takes four from
     * 7–12 and two from 1–6.
     */
    private ArrayList<Integer> calcEasyMenu(int parts) {
        ArrayList<Integer> trainings = new ArrayList<>();
        switch (parts) {
            case 0:
                trainings.addAll(calcRandArray(4, 7, 12));
                trainings.addAll(calcRandArray(2, 1, 6));
                break;
            case 1:
                trainings.addAll(calcRandArray(4, 31, 36));
                trainings.addAll(calcRandArray(2, 25, 30));
                break;
            case 2:
                trainings.addAll(calcRandArray(3, 7, 12));
                trainings.addAll(calcRandArray(3, 31, 36));
        }
        return shuffleArrayElement(trainings);
    }

    /**
     * The only builder that uses three ranges for parts 0 and 1: four from the main range and one
     * from each neighbour.
     */
    private ArrayList<Integer> calcNormalMenu(int parts) {
        ArrayList<Integer> trainings = new ArrayList<>();
        switch (parts) {
            case 0:
                trainings.addAll(calcRandArray(4, 13, 18));
                trainings.addAll(calcRandArray(1, 7, 12));
                trainings.addAll(calcRandArray(1, 19, 24));
                break;
            case 1:
                trainings.addAll(calcRandArray(4, 37, 42));
                trainings.addAll(calcRandArray(1, 31, 36));
                trainings.addAll(calcRandArray(1, 43, 48));
                break;
            case 2:
                trainings.addAll(calcRandArray(3, 13, 18));
                trainings.addAll(calcRandArray(3, 37, 42));
        }
        return shuffleArrayElement(trainings);
    }

    /**
     * Hardest ranges lead: four from 19–24 (or 43–48) plus two from the next range down.
     */
    private ArrayList<Integer> calcHardMenu(int parts) {
        ArrayList<Integer> trainings = new ArrayList<>();
        switch (parts) {
            case 0:
                trainings.addAll(calcRandArray(4, 19, 24));
                trainings.addAll(calcRandArray(2, 13, 18));
                break;
            case 1:
                trainings.addAll(calcRandArray(4, 43, 48));
                trainings.addAll(calcRandArray(2, 37, 42));
                break;
            case 2:
                trainings.addAll(calcRandArray(3, 19, 24));
                trainings.addAll(calcRandArray(3, 43, 48));
        }
        return shuffleArrayElement(trainings);
    }

    /**
     * 範囲min〜maxの数値からランダムにnum個の重複しない数値を返す
     */
    private ArrayList<Integer> calcRandArray(int num, int min, int max) {
        // Duplicates are rejected by retrying, so the loop only ends if num does not exceed the
        // range size; every caller asks for at most 4 from a range of 6.
        ArrayList<Integer> array = new ArrayList<Integer>();
        // Inclusive count, e.g. min 7, max 12 gives 6 candidate values.
        int rangeSize = max - min + 1;
        for (int count = 0; count < num; count++) {
            Integer i = Config.getRandom(rangeSize) + min;
            // Redraws until a value not yet taken appears; with 4 of 6 chosen, each draw still has
            // a 2-in-6 chance to succeed.
            while (array.contains(i)) {   // 同じ数が含まれていないかチェック
                i = Config.getRandom(rangeSize) + min;
            }
            array.add(i);
        }
        return array;
    }

    /**
     * 数列の要素をシャッフルする
     */
    private ArrayList<Integer> shuffleArrayElement(ArrayList<Integer> array) {
        // Shuffles by picking random positions and rejecting values already placed. This only
        // finishes when all elements are distinct, which holds for the menus because their ranges
        // never overlap.
        ArrayList<Integer> shuffled = new ArrayList<Integer>();
        for (int count = 0; count < array.size(); count++) {
            Integer value = array.get(Config.getRandom(array.size()));
            // Retries grow near the end; for the sixth element, each draw has a 1-in-6 chance of
            // hitting the one remaining value.
            while (shuffled.contains(value)) {
                value = array.get(Config.getRandom(array.size()));
            }
            shuffled.add(value);
        }
        return shuffled;
    }
}
