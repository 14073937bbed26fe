/*
 * Base class for screens shown in the content view of MainFragmentActivity. After the activity is
 * created it caches the activity, action bar, both fragment managers and the root view, shows the
 * up button, paints the view white and applies the subclass's orientation. pushView replaces the
 * content and records a back-stack entry named by the tag; popView returns to the entry named by
 * beforeView; setView replaces the content without recording anything. Each of these switches the
 * activity's navigation drawer on or off. The drawable helpers build bitmap or state-list
 * backgrounds for buttons.
 */
package jp.valrevio.workout.component;

import java.util.List;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import jp.valrevio.workout.MainFragmentActivity;
import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.help.HelpFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.OnClickAlertDialogListener;
import jp.valrevio.workout.fragment.setting.SettingFragment;

public abstract class ZeroWorkoutFragment extends SherlockFragment {
  protected View view;
  protected MainFragmentActivity activity;
  protected ActionBar actionBar;
  /**
   * The outer manager swaps whole screens in R.id.content_view, while the child manager holds
   * fragments nested in this screen's own layout (addView, removeAllView, findChildFragmentByTag).
   */
  private FragmentManager fragmentManager;
  private FragmentManager childFragmentManager;
  protected View.OnClickListener onClickButton;
  private OnClickAlertDialogListener onClickAlertDialog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(layoutId(), container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The cast ties this class to MainFragmentActivity as host; any other activity throws
    // ClassCastException here.
    this.activity = (MainFragmentActivity) getSherlockActivity();
    this.actionBar = this.activity.getSupportActionBar();
    this.fragmentManager = getFragmentManager();
    this.childFragmentManager = getChildFragmentManager();

    // Without this call onCreateOptionsMenu is never invoked for this fragment.
    setHasOptionsMenu(true);

    // ActionBar の戻るボタンを表示
    this.actionBar.setDisplayHomeAsUpEnabled(true);
    this.actionBar.setHomeButtonEnabled(true);

    // Viewの背景をセット
    this.view = getView();
    this.view.setBackgroundColor(getResources().getColor(R.color.white));

    // OnClickListenerを設定
    this.onClickButton = onClickButton();

    // AlertDialogのOnClickListenerを設定
    this.onClickAlertDialog = onClickAlertDialog();

    // 要求された向きと現在の向きが異なれば画面の向きを変更
    final int orientation = getResources().getConfiguration().orientation;
    // Example: the subclass asks for PORTRAIT while the device is in landscape, so the activity is
    // switched to portrait; if it is already portrait, nothing is requested. Any requested value
    // other than these two cases is ignored.
    switch (requestedOrientation()) {
      case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: // 縦向き
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
          this.activity.setRequestedOrientation(requestedOrientation());
        }
        break;
      case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: // 横向き
        if (Configuration.ORIENTATION_PORTRAIT == orientation) {
          this.activity.setRequestedOrientation(requestedOrientation());
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (outState.isEmpty()) {
      outState.putBoolean("tmp", true);
    }
  }

  protected void setTitle(String title) {
    // Expects the action bar's custom view to contain a TextView with id R.id.title.
    TextView titleBar = (TextView) this.actionBar.getCustomView().findViewById(R.id.title);
    titleBar.setText(title);
  }

  protected void setTitle(int resId) {
    TextView titleBar = (TextView) this.actionBar.getCustomView().findViewById(R.id.title);
    titleBar.setText(resId);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Returning 0 from optionsMenuId skips inflation, so the screen adds no menu items.
    if (optionsMenuId() > 0) {
      inflater.inflate(optionsMenuId(), menu);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  /**
   * メニューIDをセットしたい場合は、オーバーライドする。
   */
  protected int optionsMenuId() {
    return R.menu.option_menu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Fragment fragment;
    String tag;

    switch (item.getItemId()) {
      case android.R.id.home:
        // While drawer navigation is enabled, the up button opens or closes the drawer; otherwise
        // it acts as back.
        if (this.activity.navigationDrawerEnabled()) {
          this.activity.changeDrawerState();
        } else {
          popView();
        }
        break;
      case R.id.option_menu_settings:
        tag = SettingFragment.getFragmentTag();
        // An instance already registered under the tag is reused instead of creating a second one.
        if ((fragment = this.fragmentManager.findFragmentByTag(tag)) == null) {
          fragment = SettingFragment.newInstance();
        }
        // Drawer swiping is turned off here too; pushView disables only the drawer itself.
        this.activity.setNavigationDrawerEnabled(false);
  			this.activity.setNavigationDrawerSwipeEnabled(false);
        pushView(fragment, tag);
        break;
      case R.id.option_menu_help:
        tag = HelpFragment.getFragmentTag();
        if ((fragment = this.fragmentManager.findFragmentByTag(tag)) == null) {
          fragment = HelpFragment.newInstance();
        }
        this.activity.setNavigationDrawerEnabled(false);
  			this.activity.setNavigationDrawerSwipeEnabled(false);
        pushView(fragment, tag);
        break;
      default:
        // Unhandled ids go to the superclass and its result is returned; handled ids return true.
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  public int getBackStackCount() {
    return this.fragmentManager.getBackStackEntryCount();
  }

  protected void post(Runnable r) {
    this.view.post(r);
  }

  protected void postDelayed(Runnable r, long delayMillis) {
    this.view.postDelayed(r, delayMillis);
  }

  protected void removeCallbacks(Runnable r) {
    this.view.removeCallbacks(r);
  }

  protected View findViewById(int resId) {
    return this.view.findViewById(resId);
  }

  /**
   * Subclasses override this; only PORTRAIT and SENSOR_LANDSCAPE are acted on in
   * onActivityCreated.
   */
  protected int requestedOrientation() {
    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
  }

  protected View.OnClickListener onClickButton() {
    // With a null listener, setupButton clears any click listener on the button.
    return null;
  }

  protected abstract int layoutId();

  /**
   * The result is stored once in onActivityCreated and handed out to others through
   * onClickAlertDialogListener.
   */
  protected OnClickAlertDialogListener onClickAlertDialog() {
    return null;
  }

  public OnClickAlertDialogListener onClickAlertDialogListener() {
    return this.onClickAlertDialog;
  }

  protected View setupButton(int viewResId, int normalDrawableId, int highlightedDrawableId) {
    // Zero selected ids yield the two-entry pressed or not-pressed drawable.
    return setupButton(viewResId, normalDrawableId, highlightedDrawableId, 0, 0);
  }

  protected View setupButton(int viewResId, int normalDrawableId, int highlightedDrawableId, int selectedNormalDrawableId, int selectedHighlightedDrawableId) {
    View button = this.view.findViewById(viewResId);

    // A zero normal id keeps the layout's size and background and only attaches the listener.
    if (normalDrawableId != 0) {
      Drawable d = makeStateListDrawable(normalDrawableId, highlightedDrawableId, selectedNormalDrawableId, selectedHighlightedDrawableId);
      // ボタンのサイズを設定
      ViewGroup.LayoutParams lpButton = button.getLayoutParams();
      // The layout params take the drawable's intrinsic pixels, e.g. a 120x60 bitmap gives a
      // 120x60 button.
      lpButton.width = d.getIntrinsicWidth();
      lpButton.height = d.getIntrinsicHeight();
      button.setLayoutParams(lpButton);

      // ボタンのドローアブルを設定
      setBackground(button, d);
    }

    // OnClickListenerを設定
    button.setOnClickListener(this.onClickButton);

    return button;
  }

  protected Drawable makeStateListDrawable(int normalDrawableId, int highlightedDrawableId) {
    return makeStateListDrawable(normalDrawableId, highlightedDrawableId, 0, 0);
  }
  
  protected Drawable makeSelectStateListDrawable(int selectedDrawableId, int notSelectedDrawableId) {
    Drawable d = null;
    
    // A zero selected id gives null. With only a selected id, one bitmap is used whatever the
    // state.
    if(selectedDrawableId == 0) {
      d = null;
    } else if (notSelectedDrawableId == 0) {
      d = makeBitmapDrawable(selectedDrawableId);
    } else {
      StateListDrawable list = new StateListDrawable();
      d = list;
      // A negated attribute matches when that state is absent, so exactly one of the two entries
      // applies.
      list.addState(new int[] { android.R.attr.state_selected }, makeBitmapDrawable(selectedDrawableId));
      list.addState(new int[] { -android.R.attr.state_selected }, makeBitmapDrawable(notSelectedDrawableId));
    }
    
    return d;
  }
  
  protected Drawable makeCheckStateListDrawable(int checkedDrawableId, int notCheckedDrawableId) {
    Drawable d = null;
    
    // Follows the same rules as makeSelectStateListDrawable, keyed on the checked state.
    if(checkedDrawableId == 0) {
      d = null;
    } else if (notCheckedDrawableId == 0) {
      d = makeBitmapDrawable(checkedDrawableId);
    } else {
      StateListDrawable list = new StateListDrawable();
      d = list;
      list.addState(new int[] { android.R.attr.state_checked }, makeBitmapDrawable(checkedDrawableId));
      list.addState(new int[] { -android.R.attr.state_checked }, makeBitmapDrawable(notCheckedDrawableId));
    }
    
    return d;
  }
  
  protected Drawable makeStateListDrawable(int normalDrawableId, int highlightedDrawableId, int selectedNormalDrawableId, int selectedHighlightedDrawableId) {
    Drawable d = null;

    if (normalDrawableId == 0) {
      d = null;
    } else {
      if (highlightedDrawableId == 0) {
        d = makeBitmapDrawable(normalDrawableId);
      } else {
        // The four-entry list is built only when both selected ids are non-zero. If just one is
        // set, it is ignored and the two-entry pressed list is built.
        if( selectedNormalDrawableId != 0 && selectedHighlightedDrawableId != 0 ) {
          StateListDrawable list = new StateListDrawable();
          d = list;
          // Each entry names both states, so exactly one matches. Example: pressed and selected
          // picks the fourth bitmap, and not pressed and not selected picks the first.
          list.addState(new int[] { -android.R.attr.state_pressed, -android.R.attr.state_selected }, makeBitmapDrawable(normalDrawableId));
          list.addState(new int[] { android.R.attr.state_pressed, -android.R.attr.state_selected }, makeBitmapDrawable(highlightedDrawableId));
          list.addState(new int[] { -android.R.attr.state_pressed, android.R.attr.state_selected }, makeBitmapDrawable(selectedNormalDrawableId));
          list.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_selected }, makeBitmapDrawable(selectedHighlightedDrawableId));
        } else {
          StateListDrawable list = new StateListDrawable();
          d = list;
          list.addState(new int[] { -android.R.attr.state_pressed }, makeBitmapDrawable(normalDrawableId));
          list.addState(new int[] { android.R.attr.state_pressed }, makeBitmapDrawable(highlightedDrawableId));
        }
      }
    }

    return d;
  }

  /**
   * Must return the back-stack name, i.e. the tag passed to pushView, of the screen that popView
   * returns to.
   */
  protected abstract String beforeView();

  public void popToRootView() {
    // POP_BACK_STACK_INCLUSIVE also removes the first entry, returning to the state before any
    // push. This needs at least one entry on the back stack.
    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    this.activity.setNavigationDrawerEnabled(true);
  }

  public void addView(int container, Fragment fragment, String tag) {
    final FragmentTransaction ft = this.childFragmentManager.beginTransaction();
    // The replace happens inside this screen's container and is not added to the back stack.
    ft.replace(container, fragment, tag);
    ft.commit();
  }

  public void removeAllView() {
    FragmentTransaction ft = this.childFragmentManager.beginTransaction();
    List<Fragment> fragments = null;
    // The list can contain null slots, which are skipped. The transaction is committed only when a
    // list exists.
    if ((fragments = this.childFragmentManager.getFragments()) != null) {
      for (Fragment fragment : fragments) {
        if (fragment != null) {
          ft.remove(fragment);
        }
      }
      ft.commit();
    }
  }

  public void popView() {
    // The count is read before popping. Example: a count of 1 means the pop returns to the root
    // screen, so the drawer is enabled again; a count of 2 keeps it disabled.
    boolean isRoot = this.fragmentManager.getBackStackEntryCount() <= 1;
    // Flags 0 keep the named entry itself on the stack. If no entry has that name nothing is
    // popped, and a null name pops only the top entry.
    this.fragmentManager.popBackStack(beforeView(), 0);
    this.activity.setNavigationDrawerEnabled(isRoot);
  }

  public void pushView(Fragment fragment, String tag) {
    FragmentTransaction ft = this.fragmentManager.beginTransaction();
    ft.replace(R.id.content_view, fragment, tag);
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    // The tag doubles as the entry name, so a later screen's beforeView can pop back to this
    // screen by name.
    ft.addToBackStack(tag); // BackStackに追加する
    ft.commit();
    this.activity.setNavigationDrawerEnabled(false);
  }

  public void pushView(Fragment fragment, String tag, int enter, int exit) {
    FragmentTransaction ft = this.fragmentManager.beginTransaction();
    // The two-argument form sets no pop animations, so popping this entry is not animated.
    ft.setCustomAnimations(enter, exit);
    ft.replace(R.id.content_view, fragment, tag);
    ft.addToBackStack(tag); // BackStackに追加する
    ft.commit();
    this.activity.setNavigationDrawerEnabled(false);
  }

  public void setView(Fragment fragment, String tag, int enter, int exit) {
    // Child fragments are removed first, in their own transaction.
    removeAllView();

    FragmentTransaction ft = this.fragmentManager.beginTransaction();
    ft.setCustomAnimations(enter, exit);
    ft.replace(R.id.content_view, fragment, tag);
    // Nothing is added to the back stack, so back cannot undo this replace; the drawer is
    // re-enabled.
    ft.commit();
    this.activity.setNavigationDrawerEnabled(true);
  }

  public void setView(Fragment fragment, String tag) {
    removeAllView();

    FragmentTransaction ft = this.fragmentManager.beginTransaction();
    ft.replace(R.id.content_view, fragment, tag);
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    ft.commit();
    this.activity.setNavigationDrawerEnabled(true);
  }

  public void pushView(Fragment fragment, String tag, int enter, int exit, int popEnter, int popExit) {
    FragmentTransaction ft = this.fragmentManager.beginTransaction();
    // popEnter and popExit run when this entry is later popped.
    ft.setCustomAnimations(enter, exit, popEnter, popExit);
    ft.replace(R.id.content_view, fragment, tag);
    ft.addToBackStack(tag); // BackStackに追加する
    ft.commit();
    this.activity.setNavigationDrawerEnabled(false);
  }

  protected BitmapDrawable makeBitmapDrawable(int resId) {
    return makeBitmapDrawable(Config.getBitmap(resId));
  }

  protected BitmapDrawable makeBitmapDrawable(Bitmap bm) {
    // Passing the resources lets the drawable scale the bitmap to the screen density.
    return new BitmapDrawable(getResources(), bm);
  }

  public Fragment findFragmentByTag(String tag) {
    return this.fragmentManager.findFragmentByTag(tag);
  }

  public Fragment findChildFragmentByTag(String tag) {
    return this.childFragmentManager.findFragmentByTag(tag);
  }

  protected void setBackground(View view, int resId) {
    setBackground(view, makeBitmapDrawable(resId));
  }

  protected void setBackground(View view, Bitmap bm) {
    setBackground(view, makeBitmapDrawable(bm));
  }

  public void onBackPressed() {
    // Back behaves the same as the up button when the drawer is disabled.
    popView();
  }

  @SuppressLint("NewApi")
  protected void setBackground(View view, Drawable drawable) {
    // Below API 16 setBackground does not exist, so the older setBackgroundDrawable is used there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      view.setBackgroundDrawable(drawable);
    } else {
      view.setBackground(drawable);
    }
  }
}
