/*
 * Shows one page of a multi-page tutorial inside a TutorialFragment parent, which supplies the
 * page bitmaps and tracks the current page. onActivityCreated reads the page number from the
 * arguments, fills the image and description, then setPageLayout chooses the controls for that
 * page. Page one advances by itself after a delay, most pages play an exercise animation, and page
 * six offers Facebook login and a start button. Swipes and the back and next buttons all go
 * through transition, which disables input and then pushes the next page's fragment or pops the
 * current one. goToApp saves data, pops to the parent's root and turns the action bar and
 * navigation drawer back on.
 */
package jp.valrevio.workout.fragment.tutorial;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogParams;
import jp.valrevio.workout.fragment.popup.alertdialog.OnClickAlertDialogListener;
import jp.valrevio.workout.utils.AnimationComponents;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ExercisesManager;
import jp.valrevio.workout.utils.FacebookManager;
import jp.valrevio.workout.utils.ReminderManager;
import jp.valrevio.workout.utils.callback.FacebookCallbacks;
import jp.valrevio.workout.utils.facebook.GraphUser;

public class TutorialPageFragment extends ZeroWorkoutFragment {
	/**
	 * Tags that tell onClickAlertDialog which dialog a click came from; login success and login
	 * failure each have their own.
	 */
	private static final int ALERT_DIALOG_FACEBOOK_LOGIN_SUCCESS = 1;
	private static final int ALERT_DIALOG_FACEBOOK_LOGIN_ERROR = 2;

	/**
	 * Minimum frame count an exercise needs before setAnimationCharacter will pick it.
	 */
	private static final int NUM_START_ANIMATION_FRAME = 2;

	public static final int NUM_PAGE = 7;
	public static final int PAGE_ONE = 1;
	public static final int PAGE_TWO = 2;
	public static final int PAGE_THREE = 3;
	public static final int PAGE_FOUR = 4;
	public static final int PAGE_FIVE = 5;
	public static final int PAGE_SIX = 6;

	/**
	 * Prefix for back-stack tags; getFragmentTag adds a two-digit page number to it.
	 */
	private final static String TUTORIAL_FRAGMENT_PAGE = "TutorialFragmentPage";

	private int page;
	private Button btnNext;
	private Button btnBack;
	private Button btnFacebook;
	private Button btnStart;
	private ImageView tutorialImage;
	private ImageView characterImage;
	private AnimationComponents animComps;

	/**
	 * Where the current touch began; set on ACTION_DOWN and read by checkFlick on every move.
	 */
	private PointF posBegin;

	/**
	 * Milliseconds page one waits before it advances by itself.
	 */
	private static final long TRANSITION_DELAY = 2000;
	private static final int TRANSITION_NEXT = 1;
	private static final int TRANSITION_BACK = 2;

	private FacebookManager fbManager;

	/**
	 * The page number goes into the argument bundle, and onActivityCreated reads it back from
	 * getArguments.
	 */
	public static TutorialPageFragment newInstance(int page) {
		Bundle args = new Bundle();
		args.putInt("page", page);

		TutorialPageFragment tutorialPageFragment = new TutorialPageFragment();
		tutorialPageFragment.setArguments(args);

		return tutorialPageFragment;
	}

	@Override
	protected String beforeView() {
		return null;
	}

	@Override
	protected int layoutId() {
		return R.layout.activity_main_fragment_tutorial_page;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		view.setBackgroundColor(Color.TRANSPARENT);

		// The parent must be a TutorialFragment; it supplies the bitmaps and is told which page is
		// now current.
		TutorialFragment parent = (TutorialFragment) getParentFragment();
		fbManager = FacebookManager.sharedManager();

		page = getArguments().getInt("page");
		tutorialImage = (ImageView) findViewById(R.id.image_tutorial);
		tutorialImage.setImageBitmap(parent.getTutorialBitmap(page));

		// Page one shows only a stretched full image. Other pages add the divider line and a
		// description found by name, so page 4 resolves "tutorial_04".
		if (page == PAGE_ONE) {
			tutorialImage.setScaleType(ScaleType.FIT_XY);
		} else {
			ImageView line = (ImageView) findViewById(R.id.line);
			line.setImageBitmap(parent.getLineBitmap());

			TextView desc = (TextView) findViewById(R.id.desc);
			desc.setText(Config.getResId(String.format("tutorial_%02d", page), "string"));
			// Page six gets a larger italic description, and its image moves below the line,
			// centred horizontally.
			if (page == PAGE_SIX) {
				desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, Config.convertDpToPx(60.0F));
				desc.setTypeface(Config.getItalicZeroTypeFace());

				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.BELOW, R.id.line);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				tutorialImage.setLayoutParams(lp);
			} else {
				desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, Config.convertDpToPx(17.0F));
			}
		}

		btnBack = (Button) setupButton(R.id.btn_back, R.drawable.back, 0);
		btnNext = (Button) setupButton(R.id.btn_next, R.drawable.next, 0);

		// Must run after the back and next buttons are set up, because the page one, two and six
		// branches hide some of them.
		setPageLayout(page);

		view.setOnTouchListener(onTouchView);
		parent.setCurrentPage(page);
	}

	public static String getFragmentTag(int page) {
		// Page 3 gives "TutorialFragmentPage_03", the tag transition uses when it pushes that
		// page.
		return TUTORIAL_FRAGMENT_PAGE.concat(String.format("_%02d", page));
	}

	private void setPageLayout(int page) {
		switch (page) {
		case PAGE_ONE:
			btnBack.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			// Page one has no buttons; gotoPageTwo pushes page two after TRANSITION_DELAY unless a
			// swipe removes it first.
			postDelayed(gotoPageTwo, TRANSITION_DELAY);
			break;
		case PAGE_TWO:
			btnBack.setVisibility(View.GONE);
			setAnimationCharacter();
			break;
		case PAGE_SIX:
			btnNext.setVisibility(View.GONE);

			findViewById(R.id.btn_facebook_login).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_start).setVisibility(View.VISIBLE);

			btnFacebook = (Button) setupButton(R.id.btn_facebook_login, R.drawable.button_white, R.drawable.button_white_touch);
			btnStart = (Button) setupButton(R.id.btn_start, R.drawable.button_white, R.drawable.button_white_touch);

			// When already logged in, the Facebook button is shown disabled with the logged-in
			// text, and the start button gets the tutorial_06 text.
			if (fbManager.isLoggedIn()) {
				btnFacebook.setText(R.string.tutorial_facebook_logged_in);
				btnFacebook.setTextColor(Config.getColor(R.color.text_light));
				btnFacebook.setEnabled(false);

				btnStart.setText(R.string.tutorial_06);
				btnStart.setTypeface(Config.getZeroTypeFace());
				btnStart.setTextSize(17);
			}
			break;
		default:
			setAnimationCharacter();
			break;
		}
	}

	private void setAnimationCharacter() {
		characterImage = (ImageView) findViewById(R.id.image_character);
		ExercisesManager exManager = ExercisesManager.sharedManager();

		// Starts with exercise 1 and keeps drawing random ids until the exercise has at least
		// NUM_START_ANIMATION_FRAME frames; the loop ends only when such an exercise is drawn.
		int exerciseId = 1;
		while (exManager.exerciseNumFrame(exerciseId) < NUM_START_ANIMATION_FRAME) {
			exerciseId = Config.getRandom(exManager.numExercises() - 1) + 1;
		}

		// animComps and characterImage are set together here, and recycleBitmaps relies on that.
		animComps = exManager.halfExerciseImages(exerciseId);
		characterImage.setImageDrawable(animComps.getAnimationDrawable());
		animComps.startAnimation();
	}

	private OnTouchListener onTouchView = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = true;
			PointF pos = new PointF(event.getX(), event.getY());

			// Only down and move events are consumed; all other actions return false.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				posBegin = pos;
				break;
			case MotionEvent.ACTION_MOVE:
				// The codes are named by drag direction. A rightward drag (TRANSITION_NEXT) goes
				// back a page except on pages one and two. A leftward drag (TRANSITION_BACK) moves
				// forward except on page six.
				switch (checkFlick(pos)) {
				case TRANSITION_NEXT:
					if (page != PAGE_ONE && page != PAGE_TWO) {
						transition(TRANSITION_BACK);
					}
					break;
				case TRANSITION_BACK:
					if (page != PAGE_SIX) {
						if (page == PAGE_ONE) {
							// Removes the pending auto-advance so page two is not pushed a second
							// time.
							removeCallbacks(gotoPageTwo);
						}
						transition(TRANSITION_NEXT);
					}
					break;
				default:
					break;
				}
				break;
			default:
				handled = false;
				break;
			}
			return handled;
		}
	};

	private Runnable gotoPageTwo = new Runnable() {

		@Override
		public void run() {
			transition(TRANSITION_NEXT);
		}
	};

	/**
	 * Returns a code only when the drag exceeds 20 px on its longer axis and is mostly horizontal,
	 * otherwise 0. From (100,50) to (70,55): distX 30, distY 5, x got smaller, so TRANSITION_BACK.
	 */
	private int checkFlick(PointF pos) {
		float distX = Math.abs(posBegin.x - pos.x);
		float distY = Math.abs(posBegin.y - pos.y);

		if (Math.max(distX, distY) > 20) {
			if (distX > distY) {
				if (pos.x < posBegin.x) {
					return TRANSITION_BACK;
				} else if (pos.x > posBegin.x) {
					return TRANSITION_NEXT;
				}
			}
		}
		return 0;
	}

	private void loginFacebook() {
		// Input stays off while login runs. The dialog handler turns it back on after OK on
		// success or Cancel on failure; Retry calls this method again.
		setContentEnabled(false);

		fbManager.showLoginDialog(getSherlockActivity());
		fbManager.login(new FacebookCallbacks.FacebookLoginCallback() {

			@Override
			public void loginDidFinished(boolean success, GraphUser me) {

				// On success the Facebook button is locked in the logged-in state; pressing OK in
				// the dialog then enters the app.
				fbManager.dismissLoginDialog();
				if (success) {
					AlertDialogParams params = new AlertDialogParams();
					params.setMessage(R.string.facebook_login_message);
					params.setPositive(R.string.ok);
					params.setTag(ALERT_DIALOG_FACEBOOK_LOGIN_SUCCESS);
					AlertDialogFragment.show(getChildFragmentManager(), params);

					btnFacebook.setText(R.string.tutorial_facebook_logged_in);
					btnFacebook.setTextColor(Config.getColor(R.color.text_light));
					btnFacebook.setEnabled(false);
				} else {
					AlertDialogParams params = new AlertDialogParams();
					params.setTitle(R.string.facebook_login_error_title);
					params.setMessage(R.string.facebook_login_error_message);
					params.setPositive(R.string.retry);
					params.setNegative(R.string.cancel);
					params.setTag(ALERT_DIALOG_FACEBOOK_LOGIN_ERROR);
					AlertDialogFragment.show(getChildFragmentManager(), params);
				}
			}
		});
	}

	@Override
	protected OnClickAlertDialogListener onClickAlertDialog() {
		return new OnClickAlertDialogListener() {

			@Override
			public void onClick(int which, int tag) {
				// Dispatches first on the tag set in loginFacebook, then on which dialog button
				// was pressed.
				switch (tag) {
				case ALERT_DIALOG_FACEBOOK_LOGIN_SUCCESS:
					setContentEnabled(true);
					goToApp();
					break;
				case ALERT_DIALOG_FACEBOOK_LOGIN_ERROR:
					switch (which) {
					case AlertDialogFragment.BUTTON_POSITIVE: // retry
						loginFacebook();
						break;
					case AlertDialogFragment.BUTTON_NEGATIVE: // cancel
						setContentEnabled(true);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected View.OnClickListener onClickButton() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_next:
					transition(TRANSITION_NEXT);
					break;
				case R.id.btn_back:
					transition(TRANSITION_BACK);
					break;
				case R.id.btn_facebook_login:
					loginFacebook();
					break;
				case R.id.btn_start:
					goToApp();
					break;
				default:
					break;
				}
			}
		};
	}

	private void goToApp() {
		// Reminders and data are saved before the tutorial stack is popped and the action bar and
		// drawer come back.
		ReminderManager.sharedManager().setRemindWithSaveData();
		DataManager dataMgr = DataManager.sharedManager();
		dataMgr.writeConfig();
		dataMgr.writeData();
		dataMgr.writeConnections();

		TutorialFragment parent = (TutorialFragment) getParentFragment();
		parent.popToRootView();

		actionBar.show();
		activity.setNavigationDrawerEnabled(true);
		activity.setNavigationDrawerSwipeEnabled(true);
	}

	private void transition(int transition) {
		// Listeners are removed before pushing or popping, so further move events or taps cannot
		// start a second transition.
		setContentEnabled(false);

		switch (transition) {
		case TRANSITION_NEXT:
			// The next page is always page + 1; page six hides its next button and ignores forward
			// swipes, so it never pushes past itself.
			int nextPos = this.page + 1;
			String tag = getFragmentTag(nextPos);
			pushView(newInstance(nextPos), tag, R.anim.push_in, R.anim.push_out, R.anim.pop_in, R.anim.pop_out);
			break;
		case TRANSITION_BACK:
			popView();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		recycleBitmaps();
	}

	private void recycleBitmaps() {
		// animComps is set together with characterImage, so it is non-null here. The view's image
		// is cleared before the bitmaps are recycled, so the view never draws a recycled bitmap.
		if (characterImage != null) {
			characterImage.setImageBitmap(null);
			animComps.recycleBitmaps();
		}
		System.gc();
	}

	private void setContentEnabled(boolean enabled) {
		// The enable branch uses btnFacebook and btnStart directly. It is called only from the
		// dialog handlers after a page-six login, where both buttons exist. The disable branch
		// checks them for null because other pages never create them.
		if (enabled) {
			view.setOnTouchListener(onTouchView);
			btnBack.setOnClickListener(onClickButton);
			btnNext.setOnClickListener(onClickButton);
			btnFacebook.setOnClickListener(onClickButton);
			btnStart.setOnClickListener(onClickButton);
		} else {
			view.setOnTouchListener(null);
			btnBack.setOnClickListener(null);
			btnNext.setOnClickListener(null);

			if (btnFacebook != null) {
				btnFacebook.setOnClickListener(null);
			}
			if (btnStart != null) {
				btnStart.setOnClickListener(null);
			}
		}
	}
}
