/*
 * Opens a list dialog for choosing a set count, level or parts, and reports the choice to the
 * parent workout setup screen. show tags the dialog by type and passes the type and current value
 * as arguments. onActivityCreated reads them back, titles the dialog and builds a
 * SetWorkoutSetListAdapter. Tapping a row sends the type and row index to
 * SetWorkoutStartFragment.setItemText and closes the dialog.
 */
package jp.valrevio.workout.fragment.popup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutDialogFragment;
import jp.valrevio.workout.fragment.workout.set.SetWorkoutStartFragment;

public class SetWorkoutStartPopupFragment extends ZeroWorkoutDialogFragment {

    public static final int TYPE_SET = 0;
    public static final int TYPE_LEVEL = 1;
    public static final int TYPE_PARTS = 2;

    private int type;
    private int value;
    private ListView listSet;
    private SetWorkoutSetListAdapter adapter;

    private AdapterView.OnItemClickListener onListItemClicked = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parentview, View v, int position, long id) {
            // The parent must be a SetWorkoutStartFragment, so show has to be called with that
            // fragment's child fragment manager. For example, picking row 0 in a TYPE_PARTS list
            // calls setItemText(2, 0).
            SetWorkoutStartFragment parent = (SetWorkoutStartFragment) getParentFragment();
            parent.setItemText(type, position);
            dismiss();
        }
    };

    public static void show(FragmentManager fragmentManager, int type, int value) {
        String fragmentName = "";
        // Each type gets its own tag, so a set list and a level list may both be open at once, but
        // not two of the same kind. An unknown type falls back to an empty tag.
        switch (type) {
        case TYPE_SET:
            fragmentName = "set";
            break;
        case TYPE_LEVEL:
            fragmentName = "level";
            break;
        case TYPE_PARTS:
            fragmentName = "parts";
            break;
        }
        Fragment f = fragmentManager.findFragmentByTag(fragmentName);

        if (f == null) {
            // The type and value travel as arguments rather than fields, so they survive the
            // fragment being recreated.
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putInt("value", value);

            SetWorkoutStartPopupFragment fragment = new SetWorkoutStartPopupFragment();
            fragment.setArguments(args);
            fragment.show(fragmentManager, fragmentName);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        type = args.getInt("type");
        value = args.getInt("value");

        TextView textSetTitle = (TextView) findViewById(R.id.text_set_title);
        switch (type) {
        case TYPE_SET:
            textSetTitle.setText(R.string.set_count);
            break;
        case TYPE_LEVEL:
            textSetTitle.setText(R.string.level);
            break;
        case TYPE_PARTS:
            textSetTitle.setText(R.string.parts);
            break;
        }
        listSet = (ListView) findViewById(R.id.list_set_item);
        adapter = new SetWorkoutSetListAdapter(type, value);
        listSet.setAdapter(adapter);

        listSet.setOnItemClickListener(onListItemClicked);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_fragment_popup_workout_select;
    }

    @Override
    protected android.view.View.OnClickListener onClickButton() {
        // This dialog sets up no buttons, so it returns no listener.
        return null;
    }
}
