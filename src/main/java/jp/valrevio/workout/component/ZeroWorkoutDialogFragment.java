/*
 * Base class for full-screen dialog fragments. A subclass supplies a layout id and a click
 * listener, and the layout is inflated into a frameless dialog. When the activity is created, the
 * class caches the activity, fragment manager, root view and listener, then stretches the dialog
 * window over the activity's visible display frame. The helpers for posting, view lookup and
 * buttons all go through that cached root view, so they work only after onActivityCreated has run.
 */
package jp.valrevio.workout.component;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import jp.valrevio.workout.config.Config;

public abstract class ZeroWorkoutDialogFragment extends SherlockDialogFragment {
  protected View view;
  protected SherlockFragmentActivity activity;
  protected FragmentManager fragmentManager;
  protected View.OnClickListener onClickButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Passing 0 as the theme keeps the default theme that goes with STYLE_NO_FRAME.
    setStyle(STYLE_NO_FRAME, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(getLayoutId(), container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    this.activity = getSherlockActivity();
    this.fragmentManager = getFragmentManager();
    this.view = getView();
    // The listener is cached here so that setupButton can attach the same instance to every
    // button.
    this.onClickButton = onClickButton();
    
    Rect rect = new Rect();
    // The visible display frame is the part of the activity window not covered by system
    // decorations, so the dialog takes exactly that width and height.
    this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
    WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
    params.width = rect.width();
    params.height = rect.height();
    getDialog().getWindow().setAttributes(params);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Makes sure the saved bundle always holds at least one entry.
    if (outState.isEmpty()) {
      outState.putBoolean("tmp", true);
    }
  }

  protected void post(Runnable r) {
    this.view.post(r);
  }

  protected void postDelayed(Runnable r, long delayMillis) {
    this.view.postDelayed(r, delayMillis);
  }

  protected View findViewById(int resId) {
    return this.view.findViewById(resId);
  }

  protected Button setupButton(int viewResId, int normalDrawableId, int highlightedDrawableId) {
    Button button = (Button) this.view.findViewById(viewResId);

    // A zero normal id leaves the layout's background and size alone and only attaches the
    // listener.
    if (normalDrawableId != 0) {
      Drawable d;

      if (highlightedDrawableId == 0) {
        d = makeBitmapDrawable(normalDrawableId);
      } else {
        StateListDrawable list = new StateListDrawable();
        // The negated attribute matches when the button is not pressed, so exactly one of the two
        // entries applies at any time.
        list.addState(new int[] { -android.R.attr.state_pressed }, makeBitmapDrawable(normalDrawableId));
        list.addState(new int[] { android.R.attr.state_pressed }, makeBitmapDrawable(highlightedDrawableId));
        d = list;
      }

      // ボタンのサイズを設定
      button.setWidth(d.getIntrinsicWidth());
      // The button is sized to the drawable's intrinsic pixels, e.g. a 120x60 bitmap gives a
      // 120x60 button.
      button.setHeight(d.getIntrinsicHeight());

      // ボタンのドローアブルを設定
      setBackground(button, d);
    }

    // OnClickListenerを設定
    button.setOnClickListener(this.onClickButton);

    return button;
  }

  protected BitmapDrawable makeBitmapDrawable(int resId) {
    return makeBitmapDrawable(Config.getBitmap(resId));
  }

  protected BitmapDrawable makeBitmapDrawable(Bitmap bm) {
    return new BitmapDrawable(getResources(), bm);
  }

  public void setBackground(View view, int resId) {
    setBackground(view, makeBitmapDrawable(resId));
  }

  public void setBackground(View view, Bitmap bm) {
    setBackground(view, makeBitmapDrawable(bm));
  }

  @SuppressLint("NewApi")
  public void setBackground(View view, Drawable drawable) {
    // Below API 16 setBackground does not exist, so the older setBackgroundDrawable is used there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      view.setBackgroundDrawable(drawable);
    } else {
      view.setBackground(drawable);
    }
  }

  protected abstract int getLayoutId();

  protected abstract View.OnClickListener onClickButton();
}
