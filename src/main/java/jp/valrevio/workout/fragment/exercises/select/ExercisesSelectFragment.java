/*
 * Lets the user browse exercise ids in a grid, grouped either by level into four groups or by body
 * parts into two, and opens the detail pager on a tapped item. Two sort buttons pick the grouping
 * and up to four mode buttons pick the group. Button clicks funnel into setUpRadioBtn, which
 * refetches the grouped lists, recolours and shows or hides the mode buttons, stores the chosen
 * list in selectExercisesData and refills the grid. selectSort is written by setUpRadioBtn and
 * selectMode by the click handler; both stay on the fragment instance and are replayed at the end
 * of onActivityCreated.
 */
package jp.valrevio.workout.fragment.exercises.select;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioButton;

import java.util.List;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.exercises.detail.ExercisesDetailFragment;
import jp.valrevio.workout.utils.ExercisesManager;

public class ExercisesSelectFragment extends ZeroWorkoutFragment {
    
    private static final String SELECT_EXERCISES_FRAGMENT = "SelectExercisesFragment";
    
    /**
     * Mode values double as indexes into the grouped lists and into levelName and partsName; in
     * parts sort only MODE_LEFT and MODE_RIGHT are used, mapping to indexes 0 and 1.
     */
    private static final int MODE_LEFT = 0;
    private static final int MODE_CENTER_LEFT = 1;
    private static final int MODE_CENTER_RIGHT = 2;
    private static final int MODE_RIGHT = 3;
    
    /**
     * SORT_LEVEL reads exerciseIdsWithLevel and SORT_PARTS reads exerciseIdsWithParts.
     */
    private static final int SORT_LEVEL = 0;
    private static final int SORT_PARTS = 1;
    
    private RadioButton btnLevel;
    private RadioButton btnParts;
    
    private RadioButton radioBtnLeft;
    private RadioButton radioBtnCenterLeft;
    private RadioButton radioBtnCenterRight;
    private RadioButton radioBtnRight;
    
    /**
     * Current sort and mode; both start at 0, that is SORT_LEVEL and MODE_LEFT.
     */
    private int selectSort;
    private int selectMode;
    
    private GridView gridView;
    private ExercisesSelectItemAdapter adapter;
    
    private ExercisesManager exManager;
    /**
     * Grouped exercise ids for the current sort, one inner list per mode button.
     */
    private List<List<Integer>> exercises;
    /**
     * The group on screen; it is also the list handed to the detail pager on a tap, so grid
     * positions index into it.
     */
    private List<Integer> selectExercisesData;
    
    public static ExercisesSelectFragment newInstance() {
        return new ExercisesSelectFragment();
    }
    
    public static String getFragmentTag()   { return SELECT_EXERCISES_FRAGMENT; }
    
    @Override
    protected int layoutId() {
        return R.layout.activity_main_fragment_exercises_select;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.title_exercises);
        activity.setNavigationDrawerEnabled(true);
        activity.setNavigationDrawerSwipeEnabled(true);
        
        exManager = ExercisesManager.sharedManager();
        // Level grouping is loaded first because the initial grid shows its first group.
        exercises = exManager.exerciseIdsWithLevel();
        
        btnLevel = (RadioButton) findViewById(R.id.radiobtn_workout_level);
        btnLevel.setOnClickListener(onClickButton);
        
        btnParts = (RadioButton) findViewById(R.id.radiobtn_workout_parts);
        btnParts.setOnClickListener(onClickButton);
        
        radioBtnLeft = (RadioButton) findViewById(R.id.radiobtn_workout_mode_left);
        radioBtnLeft.setOnClickListener(onClickButton);
        
        radioBtnRight = (RadioButton) findViewById(R.id.radiobtn_workout_mode_right);
        radioBtnRight.setOnClickListener(onClickButton);
        
        radioBtnCenterLeft = (RadioButton) findViewById(R.id.radiobtn_workout_mode_center_left);
        radioBtnCenterLeft.setOnClickListener(onClickButton);
	
        radioBtnCenterRight = (RadioButton) findViewById(R.id.radiobtn_workout_mode_center_right);
        radioBtnCenterRight.setOnClickListener(onClickButton);
        
        // レベル順を初期値に設定
        btnLevel.setChecked(true);
        btnLevel.setTextColor(Config.getColor(R.color.white));
        setModeRadioBtnText(SORT_LEVEL);
        
        // 左端のモードを選択
        radioBtnLeft.setChecked(true);
        radioBtnLeft.setText(exManager.levelName(MODE_LEFT));
        radioBtnLeft.setTextColor(Config.getColor(R.color.white));
        
        gridView = (GridView) findViewById(R.id.gridview_exercises);
        // The adapter is created once here and afterwards only refilled by updateGridView.
        gridView.setAdapter(adapter = new ExercisesSelectItemAdapter(exercises.get(0)));
        gridView.setOnItemClickListener(onItemClickedListener);
        
        // Replays the stored sort and mode: on the first call both are 0, repeating the level and
        // left setup above, while on a later call it restores the previous choice.
        setUpRadioBtn(selectSort, selectMode);
    }
    
    private AdapterView.OnItemClickListener onItemClickedListener = new AdapterView.OnItemClickListener() {

        @Override public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            String tag = ExercisesDetailFragment.getFragmentTag();
            // A detail fragment already found under the tag is pushed as is, keeping the list and
            // position it was created with; a new one is built only when none exists.
            Fragment fragment = findChildFragmentByTag(tag);
            if (fragment == null) {
                fragment = ExercisesDetailFragment.newInstance(selectExercisesData, position);
            }
            pushView(fragment, tag);
        }
    };
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The grid is detached before the adapter recycles its bitmaps so it no longer draws them.
        gridView.setAdapter(null);
        adapter.recycleBitmap();
    }
    
    private void updateGridView(List<Integer> exercises) {
        // Detaching and reattaching the same adapter makes the grid rebuild every cell from the
        // new list.
        gridView.setAdapter(null);
        adapter.updateGridView(exercises);
        gridView.setAdapter(adapter);
    }
    
    public void setModeRadioBtnText(int sort) {
        
        // In level sort all four buttons get level names 0 to 3. In parts sort only the outer two
        // are labelled: left with partsName(0) and right with partsName(MODE_CENTER_LEFT), that is
        // index 1, because there are only two part groups; the centre buttons keep their text and
        // are hidden by setUpRadioBtn.
        switch (sort) {
        case SORT_LEVEL:
            radioBtnLeft.setText(exManager.levelName(MODE_LEFT));
            radioBtnRight.setText(exManager.levelName(MODE_RIGHT));
            radioBtnCenterLeft.setText(exManager.levelName(MODE_CENTER_LEFT));
            radioBtnCenterRight.setText(exManager.levelName(MODE_CENTER_RIGHT));
            break;
        case SORT_PARTS:
            radioBtnLeft.setText(exManager.partsName(MODE_LEFT));
            radioBtnRight.setText(exManager.partsName(MODE_CENTER_LEFT));
            break;
        }
    }
    
    // ラジオボタンをクリックした時のメソッド
    @Override
    protected View.OnClickListener onClickButton() {
        return new View.OnClickListener() {
            
            @Override public void onClick(View v) {
                switch (v.getId()) {
                // レベルボタンが選択されたら、左端のモードを選択
                case R.id.radiobtn_workout_level:
                    // Changing the sort always resets to the leftmost group.
                    setUpRadioBtn(SORT_LEVEL, MODE_LEFT);
                    // selectMode is written after setUpRadioBtn, which takes the mode as a
                    // parameter and does not touch the field.
                    selectMode = MODE_LEFT;
                    break;
                // 部位ボタンが選択されたら、左端のモードを選択
                case R.id.radiobtn_workout_parts:
                    setUpRadioBtn(SORT_PARTS, MODE_LEFT);
                    selectMode = MODE_LEFT;
                    break;
                case R.id.radiobtn_workout_mode_left:
                    // Left and right exist in both sorts, so they keep the current selectSort.
                    selectMode = MODE_LEFT;
                    
                    // レベル順が選択されている場合
                    if(selectSort == SORT_LEVEL) {
                        setUpRadioBtn(SORT_LEVEL, MODE_LEFT);
                    }
                    // 部位順が選択されている場合
                    else if(selectSort == SORT_PARTS) {
                        setUpRadioBtn(SORT_PARTS, MODE_LEFT);
                    }
                    break;
                case R.id.radiobtn_workout_mode_center_left:
                    selectMode = MODE_CENTER_LEFT;
                    // The centre buttons are visible only in level sort, so they always select it.
                    setUpRadioBtn(SORT_LEVEL, MODE_CENTER_LEFT);
                    break;
                case R.id.radiobtn_workout_mode_center_right:
                    selectMode = MODE_CENTER_RIGHT;
                    setUpRadioBtn(SORT_LEVEL, MODE_CENTER_RIGHT);
                    break;
                case R.id.radiobtn_workout_mode_right:
                    selectMode = MODE_RIGHT;
                    
                    // レベル順が選択されている場合
                    if(selectSort == SORT_LEVEL) {
                        setUpRadioBtn(SORT_LEVEL, MODE_RIGHT);
                    }
                    // 部位順が選択されている場合
                    else if(selectSort == SORT_PARTS) {
                        setUpRadioBtn(SORT_PARTS, MODE_RIGHT);
                    }
                    break;
            
                default:
                    break;
                }
            }
        };
    }
    
    /**
     * The parameters shadow the fields of the same names; only this.selectSort is written here.
     * Each branch refetches the grouped lists for its sort, so exercises matches the labels shown.
     */
    private void setUpRadioBtn(int selectSort, int selectMode) {
    
        switch (selectSort) {
        // レベルを選択
        case SORT_LEVEL:
            exercises = exManager.exerciseIdsWithLevel();
            
            btnLevel.setTextColor(Config.getColor(R.color.white));
            btnParts.setTextColor(Config.getColor(R.color.red));
            this.selectSort = SORT_LEVEL;
            
            setModeRadioBtnText(SORT_LEVEL);
            // All four mode buttons are shown again, since parts sort hides the centre pair.
            radioBtnLeft.setVisibility(View.VISIBLE);
            radioBtnRight.setVisibility(View.VISIBLE);
            radioBtnCenterLeft.setVisibility(View.VISIBLE);
            radioBtnCenterRight.setVisibility(View.VISIBLE);
            
            switch (selectMode) {
            // 左端を選択
            case MODE_LEFT:
                // Mode value equals list index here, e.g. MODE_CENTER_RIGHT (2) picks
                // exercises.get(2).
                selectExercisesData = exercises.get(0);
                
                radioBtnLeft.setTextColor(Config.getColor(R.color.white));
                radioBtnRight.setTextColor(Config.getColor(R.color.red));
                radioBtnCenterLeft.setTextColor(Config.getColor(R.color.red));
                radioBtnCenterRight.setTextColor(Config.getColor(R.color.red));
                radioBtnLeft.setChecked(true);
                // The chosen mode button is white and the rest red, the same colouring used for
                // the sort buttons.
                updateGridView(selectExercisesData);
                break;
            // 左から2番目を選択
            case MODE_CENTER_LEFT:
                selectExercisesData = exercises.get(1);
                
                radioBtnLeft.setTextColor(Config.getColor(R.color.red));
                radioBtnRight.setTextColor(Config.getColor(R.color.red));
                radioBtnCenterLeft.setTextColor(Config.getColor(R.color.white));
                radioBtnCenterRight.setTextColor(Config.getColor(R.color.red));
                radioBtnCenterLeft.setChecked(true);
                updateGridView(selectExercisesData);
                break;
            // 右から2番目を選択
            case MODE_CENTER_RIGHT:
                selectExercisesData = exercises.get(2);
                
                radioBtnLeft.setTextColor(Config.getColor(R.color.red));
                radioBtnRight.setTextColor(Config.getColor(R.color.red));
                radioBtnCenterLeft.setTextColor(Config.getColor(R.color.red));
                radioBtnCenterRight.setTextColor(Config.getColor(R.color.white));
                radioBtnCenterRight.setChecked(true);
                updateGridView(selectExercisesData);
                break;
            // 右端を選択
            case MODE_RIGHT:
                selectExercisesData = exercises.get(3);
                
                radioBtnLeft.setTextColor(Config.getColor(R.color.red));
                radioBtnRight.setTextColor(Config.getColor(R.color.white));
                radioBtnCenterLeft.setTextColor(Config.getColor(R.color.red));
                radioBtnCenterRight.setTextColor(Config.getColor(R.color.red));
                radioBtnRight.setChecked(true);
                updateGridView(selectExercisesData);
                break;
            default:
                break;
            }
            break;
            // 部位を選択
            case SORT_PARTS:
                // The parts grouping has two lists, one per outer button.
                exercises = exManager.exerciseIdsWithParts();
                
                btnLevel.setTextColor(Config.getColor(R.color.red));
                btnParts.setTextColor(Config.getColor(R.color.white));
                this.selectSort = SORT_PARTS;
                
                setModeRadioBtnText(SORT_PARTS);
                // GONE removes the centre pair from the layout, leaving only left and right.
                radioBtnCenterLeft.setVisibility(View.GONE);
                radioBtnCenterRight.setVisibility(View.GONE);
                
                switch (selectMode) {
                // 左端を選択
                case MODE_LEFT:
                    // Left maps to index 0.
                    selectExercisesData = exercises.get(0);
                    
                    radioBtnLeft.setTextColor(Config.getColor(R.color.white));
                    radioBtnRight.setTextColor(Config.getColor(R.color.red));
                    radioBtnCenterLeft.setTextColor(Config.getColor(R.color.red));
                    radioBtnCenterRight.setTextColor(Config.getColor(R.color.red));
                    radioBtnLeft.setChecked(true);
                    updateGridView(selectExercisesData);
                    break;
                // 右端を選択
                case MODE_RIGHT:
                    // MODE_RIGHT (3) maps to index 1 here, not 3, since the parts grouping holds
                    // only two lists.
                    selectExercisesData = exercises.get(1);
                    
                    radioBtnLeft.setTextColor(Config.getColor(R.color.red));
                    radioBtnRight.setTextColor(Config.getColor(R.color.white));
                    radioBtnCenterLeft.setTextColor(Config.getColor(R.color.red));
                    radioBtnCenterRight.setTextColor(Config.getColor(R.color.red));
                    radioBtnRight.setChecked(true);
                    updateGridView(selectExercisesData);
                    break;
                // Any other mode, such as a centre mode, leaves selectExercisesData and the grid
                // as they were, while the sort buttons and labels have already switched to parts.
                default:
                    break;
                }
                break;
        
        default:
            break;
        }
    }

    @Override
    protected String beforeView() {
        return null;
    }
}
