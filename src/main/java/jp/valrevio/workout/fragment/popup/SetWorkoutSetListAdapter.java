/*
 * Supplies the rows of the selection list: a row count chosen by type, a label for each row from
 * ExercisesManager, and a radio button marking the previously chosen index. For example, type
 * TYPE_LEVEL with value 2 gives four rows labelled levelName(0) through levelName(3), with only
 * row 2 checked.
 */
package jp.valrevio.workout.fragment.popup;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.ExercisesManager;

public class SetWorkoutSetListAdapter extends BaseAdapter {

    private RadioButton radioBtnSet;
    private int value;
    private int type;
    private ExercisesManager exManager;

    public SetWorkoutSetListAdapter(int type, int value) {
        this.value = value;
        this.type = type;
        exManager = ExercisesManager.sharedManager();
    }

    @Override
    public int getCount() {
        // Any type other than the three constants yields an empty list.
        switch (type) {
        case SetWorkoutStartPopupFragment.TYPE_SET:
            return 10;
        case SetWorkoutStartPopupFragment.TYPE_LEVEL:
            return 4;
        case SetWorkoutStartPopupFragment.TYPE_PARTS:
            return 3;
        default:
            return 0;
        }
    }

    /**
     * Both the item and the id are the position itself, so the list's click callback works with
     * the row index directly.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // A recycled row keeps its old state, so each call below sets the label, the typeface and
        // the checked state again, including unchecking the radio button.
        if (convertView != null) {
            view = convertView;
        } else {
            view = Config.getLayout(R.layout.activity_main_fragment_popup_workout_select_cell);
        }

        // 選択したセットを設定する
        TextView textSet = (TextView) view.findViewById(R.id.text_set);
        String itemName = "";

        switch (type) {
        case SetWorkoutStartPopupFragment.TYPE_SET:
            textSet.setTypeface(Config.getZeroTypeFace());
            itemName = exManager.setName(position);
            break;
        case SetWorkoutStartPopupFragment.TYPE_LEVEL:
            textSet.setTypeface(Config.getZeroTypeFace());
            itemName = exManager.levelName(position);
            break;
        case SetWorkoutStartPopupFragment.TYPE_PARTS:
            textSet.setTypeface(Typeface.DEFAULT);
            itemName = exManager.partsName(position);
            break;
        }

        textSet.setText(itemName);

        // This field is overwritten on every call and ends up holding the button of the last bound
        // row.
        radioBtnSet = (RadioButton) view.findViewById(R.id.radiobtn_set);

        // 前選択したセットがチェックボックス入れる
        if (value == position) {
            radioBtnSet.setChecked(true);
        } else {
            radioBtnSet.setChecked(false);
        }

        // Making the radio button unclickable lets taps fall through to the ListView's item click
        // listener.
        radioBtnSet.setClickable(false);
        return view;
    }
}
