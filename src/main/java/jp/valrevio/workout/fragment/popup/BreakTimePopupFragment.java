/*
 * Lets the user pick a break length in seconds on a number picker and saves it. show adds one
 * instance under a fixed tag, and onActivityCreated loads the saved value into the picker. The set
 * button writes the value back through DataManager, persists the config, forwards the same click
 * to the parent settings fragment and closes the dialog.
 */
package jp.valrevio.workout.fragment.popup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutDialogFragment;
import jp.valrevio.workout.fragment.setting.SettingFragment;
import jp.valrevio.workout.utils.DataManager;

import net.simonvt.numberpicker.NumberPicker;

public class BreakTimePopupFragment extends ZeroWorkoutDialogFragment {

    public static final int BREAK_TIME_MAX_SEC = 30;
    public static final int BREAK_TIME_MIN_SEC = 5;

    private DataManager dataManager;
    private NumberPicker numberPicker;

    /**
     * A dialog is created only when none with this tag is already attached, so a double tap does
     * not stack two pickers.
     */
    public static void show(FragmentManager childFragmentManager) {
        String fragmentName = "break_time";
        Fragment f = childFragmentManager.findFragmentByTag(fragmentName);
        if (f == null) {
            BreakTimePopupFragment fragment = new BreakTimePopupFragment();
            fragment.show(childFragmentManager, fragmentName);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dataManager = DataManager.sharedManager();
        numberPicker = (NumberPicker) findViewById(R.id.number_picker);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value is changed by scrolling rather than by typing.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPicker.setMaxValue(BREAK_TIME_MAX_SEC);
        numberPicker.setMinValue(BREAK_TIME_MIN_SEC);
        numberPicker.setValue(dataManager.breakTime());

        // init & set button
        setupButton(R.id.btn_set_number_picker, 0, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_fragment_popup_setting_break_time;
    }

    @Override
    protected View.OnClickListener onClickButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.btn_set_number_picker:
                    dataManager.setBreakTime(numberPicker.getValue());
                    dataManager.writeConfig();

                    // The cast assumes the popup was shown through a SettingFragment's child
                    // fragment manager. From any other host getParentFragment is not a
                    // SettingFragment, and this line fails.
                    SettingFragment parent = (SettingFragment) getParentFragment();
                    parent.getOnClickButtonListener().onClick(v);
                    dismiss();
                    break;
                }
            }
        };
    }
}
