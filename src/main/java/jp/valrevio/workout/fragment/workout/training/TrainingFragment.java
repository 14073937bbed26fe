/*
 * Runs a timed interval workout screen in which every set walks through the same exercise list,
 * each exercise timed for thirty seconds, with a break before each later exercise and each later
 * set, and then hands off to the finish screen. A 100 ms Timer drives a state machine (init, count
 * down, training, break, next set, end) whose tick dispatches to per-state processing, while
 * CountDownView calls countDownBreakTime, countDownDidFinish and startTraining to move through the
 * countdown and break phases. View updates are mostly wrapped in post(...) because the tick and
 * the changeState calls it makes run on the Timer's own thread. Pause, help and back all stop the
 * timer. Before help is shown, the whole state is written into the fragment's own arguments, so
 * the next onActivityCreated restores it paused instead of calling init.
 */
package jp.valrevio.workout.fragment.workout.training;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.help.HelpFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogParams;
import jp.valrevio.workout.fragment.popup.alertdialog.OnClickAlertDialogListener;
import jp.valrevio.workout.fragment.workout.finish.WorkoutFinishFragment;
import jp.valrevio.workout.utils.AnimationComponents;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ExercisesManager;
import jp.valrevio.workout.utils.SoundManager;

/**
 * Implements CountDownView.CountDownCallback so the countdown view can report each break second,
 * the end of a countdown and the moment an exercise begins.
 */
public class TrainingFragment extends ZeroWorkoutFragment implements
		CountDownView.CountDownCallback {

	private static final String TRAINING_FRAGMENT = "TrainingFragment";

	/**
	 * States of the workout cycle, advanced by the Timer tick in startTimer and by the countdown
	 * callbacks; NEXT_SET and END_WORKOUT are passing states that the next tick resolves.
	 */
	private static final int STATE_INIT = 0;
	private static final int STATE_COUNT_DOWN = 1;
	private static final int STATE_TRAINING = 2;
	private static final int STATE_BREAK_TIME = 3;
	private static final int STATE_NEXT_SET = 4;
	private static final int STATE_END_WORKOUT = 5;

	/**
	 * Seconds per exercise; also the value trainingTime is reset to whenever a new exercise
	 * starts.
	 */
	private static final int TRAINING_ONE_SET_TIME = 30;
	/**
	 * Seconds at which a break switches to its final countdown look; a configured breakTime equal
	 * to this starts the break in that look.
	 */
	private static final int TRAINING_BREAK_TIME_MIN = 5;
	/**
	 * Matched at 16 rather than 15 because playTrainingSound runs before the posted decrement, so
	 * the screen reads 15 as the voice plays.
	 */
	private static final int TRAINING_ANNOUNCE_FIFTEEN = 16;
	private static final int TRAINING_ANNOUNCE_FIFTEEN_DEBUG = 6;

	private static final int TRAINING_ONE_SET_TIME_DEBUG = 10;

	private static final int COUNT_DOWN_SECOND = 5;

	/**
	 * Milliseconds between the finish sounds and the automatic move to the finish screen.
	 */
	private static final long TRANSITION_DELAY = 2000;

	/**
	 * Ticks per second; must match the 100 ms period in startTimer, since oneSecondProcess treats
	 * FPS ticks as one second.
	 */
	private static final int FPS = 10;

	/**
	 * Milliseconds between System.gc calls while the fragment is resumed.
	 */
	private static final long GC_INTERVAL = 5 * 1000;

	/**
	 * Keys for the state that saveTrainingData writes into this fragment's own arguments; the
	 * presence of KEY_SAVE_HELP is what selects restore over init.
	 */
	private static final String KEY_SAVE_HELP = "save_help";
	private static final String KEY_SAVE_STATE = "save_state";
	private static final String KEY_SAVE_RUNNER_POSITION = "save_runner_position";
	private static final String KEY_SAVE_RUNNER_BACKGROUND_POSITION = "save_runner_background_position";
	private static final String KEY_SAVE_EXERCISE_ID = "save_exercise_id";
	private static final String KEY_SAVE_SET_COUNT = "save_set_count";
	private static final String KEY_SAVE_WORKOUT_COUNT = "save_workout_count";
	private static final String KEY_SAVE_IS_BREAKTIME_PAUSE = "save_is_breaketime_pause";
	private static final String KEY_SAVE_IS_START = "save_is_start";
	private static final String KEY_SAVE_IS_COUNTDOWN = "save_is_countdown";
	private static final String KEY_SAVE_IS_BREAKTIME = "save_is_breaktime";
	private static final String KEY_SAVE_IS_BREAKTIME_COUNTDOWN = "save_is_breaktime_countdown";
	private static final String KEY_SAVE_IS_ONE_SECOND = "save_is_one_seconde";
	private static final String KEY_SAVE_IS_PAUSE = "save_is_pause";
	private static final String KEY_SAVE_TRAINING_TIME = "save_training_time";

	/**
	 * Current STATE_* value; written both on the timer thread and inside posted runnables.
	 */
	private int state;

	/**
	 * The total number of sets is setNum + 1, as the set label and the end check in
	 * nextTrainingProcess show.
	 */
	private int setNum;
	/**
	 * One-based current set; incremented on entering STATE_NEXT_SET, so it exceeds setNum + 1 once
	 * the last set has finished.
	 */
	private int setCount;
	/**
	 * Index into trainingMenu of the current exercise, reset to 0 at each new set.
	 */
	private int workoutCount;
	/**
	 * Selects the voice and finish music variant; levels 0 and 1 share one.
	 */
	private int level;
	/**
	 * Break length in seconds, read once from DataManager in onActivityCreated.
	 */
	private int breakTime;

	private boolean isCountDown;
	/**
	 * True while an exercise is being timed; oneSecondProcess only decrements the display when it
	 * is set.
	 */
	private boolean isStart;
	/**
	 * Set while help is open so onResume and onPause leave the pause state alone.
	 */
	private boolean isHelpBtn;
	/**
	 * True while stopped; it starts true, so nothing runs until the start button calls
	 * changePause.
	 */
	private boolean isPause;
	private boolean isBreakTime;
	/**
	 * Set once a break reaches its last five seconds; pausing then resets the break to five
	 * seconds.
	 */
	private boolean isBreakTimeCountDown;
	/**
	 * Set when a break's final countdown is paused, so the resumed countdown shows its countdown
	 * look at once.
	 */
	private boolean isBreakTimePause;
	/**
	 * Whether the last tick completed a whole second; pauseProcess skips setReturnBarPoint when it
	 * did.
	 */
	private boolean isOneSecond;
	private boolean isFinishBtn;
	/**
	 * Blocks a second cancel dialog from repeated home taps until Cancel clears it.
	 */
	private boolean isHomeBtn;

	/**
	 * Seconds left in the current exercise or break, shown in textBreakTime; counted down by
	 * oneSecondProcess during training and by countDownBreakTime during breaks.
	 */
	private int trainingTime;

	/**
	 * Timer bar positions carried across the help screen.
	 */
	private float runnerXPoint;
	private float runnerBackgroundXpoint;

	/**
	 * Timer ticks since the last whole second; startTimer starts it at -1 so the first, immediate
	 * tick counts as frame 0.
	 */
	private int frame;

	/**
	 * Set when the first exercise starts and passed to the finish screen.
	 */
	private Calendar startTrainingCalendar;

	/**
	 * Exercise ids in order; the same list runs in every set.
	 */
	private List<Integer> trainingMenu;

	private LinearLayout layoutTrainingDetail;

	private TextView textSetNum;
	private TextView textBreakTime;

	private TextView textExerciseName;
	private TextView textExerciseDetail;

	private TextView textExerciseState;

	private TimerBarView timerBarView;

	private ImageButton imageBtnStart;

	private CountDownView countDownView;

	private CircleView setCircleView;

	private ImageView imageCharacter;

	private ImageButton imageBtnSound;

	/**
	 * A new Timer is made on every start, because a cancelled java.util.Timer cannot schedule
	 * again.
	 */
	private Timer timer;

	private ExercisesManager exManager;

	/**
	 * Frames of the current exercise; its bitmaps are recycled each time another exercise replaces
	 * it and in onDestroyView.
	 */
	private AnimationComponents animComps;

	private SoundManager soundManager;

	/**
	 * Daemon timer for the periodic System.gc; exists only between onResume and onPause.
	 */
	private Timer gcTimer;

	/**
	 * The exercises list must be an ArrayList, because it is cast for putIntegerArrayList; parts
	 * is read back only to pass on to the finish screen.
	 */
	public static TrainingFragment newInstance(int set, int level, int parts,
			List<Integer> exercises) {

		Bundle args = new Bundle();

		args.putInt("set", set);
		args.putInt("level", level);
		args.putInt("parts", parts);
		args.putIntegerArrayList("exercises", (ArrayList<Integer>) exercises);

		TrainingFragment trainingFragment = new TrainingFragment();
		trainingFragment.setArguments(args);
		return trainingFragment;
	}

	public static String getFragmentTag() {
		return TRAINING_FRAGMENT;
	}

	@Override
	protected int layoutId() {
		return R.layout.activity_main_fragment_workout_training;
	}

	@Override
	protected int optionsMenuId() {
		// トレーニング中のメニューなし
		return 0;
	}

	@Override
	protected String beforeView() {
		return null;
	}

	/**
	 * Reads the arguments and wires the views, then either starts fresh or restores what
	 * saveTrainingData stored before the help screen.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// The drawer stays disabled for the whole workout; the help button disables it again
		// before its push.
		activity.setNavigationDrawerEnabled(false);
		activity.setNavigationDrawerSwipeEnabled(false);

		soundManager = SoundManager.sharedManager();

		DataManager dataManager = DataManager.sharedManager();

		exManager = ExercisesManager.sharedManager();

		Bundle args = getArguments();

		trainingMenu = args.getIntegerArrayList("exercises");
		setNum = args.getInt("set");

		level = args.getInt("level");

		breakTime = dataManager.breakTime();

		timerBarView = (TimerBarView) findViewById(R.id.timerbarview);

		setCircleView = (CircleView) findViewById(R.id.circleview_set_num);
		setCircleView.setMaxSet(setNum);

		isPause = true;
		isHelpBtn = false;
		isFinishBtn = false;
		isHomeBtn = false;

		runnerXPoint = 0;

		imageBtnStart = (ImageButton) setupButton(R.id.imagebtn_start_training,
				R.drawable.workout_button_big,
				R.drawable.workout_button_big_touch);
		imageBtnStart.setImageDrawable(makeSelectStateListDrawable(
				R.drawable.workout_button_play, R.drawable.workout_button_stop));
		imageBtnStart.setOnClickListener(onClickButton);
		// Selected mirrors isPause, which starts true; changePause keeps the two in step.
		imageBtnStart.setSelected(true);

		ImageButton imageBtnHelp = (ImageButton) setupButton(
				R.id.imagebtn_help, R.drawable.workout_button_small,
				R.drawable.workout_button_small_touch);
		imageBtnHelp.setImageBitmap(Config
				.getBitmap(R.drawable.workout_button_help));
		imageBtnHelp.setOnClickListener(onClickButton);

		imageBtnSound = (ImageButton) setupButton(R.id.imagebtn_sound,
				R.drawable.workout_button_small_off,
				R.drawable.workout_button_small_off_touch,
				R.drawable.workout_button_small,
				R.drawable.workout_button_small_touch);

		imageBtnSound.setImageDrawable(makeSelectStateListDrawable(
				R.drawable.workout_button_sound_on,
				R.drawable.workout_button_sound_off));
		imageBtnSound.setOnClickListener(onClickButton);
		// Selected means sound is on.
		imageBtnSound.setSelected(!soundManager.isMute());

		textSetNum = (TextView) findViewById(R.id.text_max_set);
		textSetNum.setTypeface(Config.getItalicZeroTypeFace());

		textBreakTime = (TextView) findViewById(R.id.text_set_break_time);
		textBreakTime.setTypeface(Config.getItalicZeroTypeFace());

		TextView textSetSec = (TextView) findViewById(R.id.text_set_sec);
		textSetSec.setTypeface(Config.getItalicZeroTypeFace());

		layoutTrainingDetail = (LinearLayout) findViewById(R.id.layout_exercise_detail);

		textExerciseName = (TextView) findViewById(R.id.text_exercise_name);
		textExerciseDetail = (TextView) findViewById(R.id.text_exercise_detail);
		textExerciseState = (TextView) findViewById(R.id.training_state_text);
		textExerciseState.setTypeface(Config.getItalicZeroTypeFace());

		countDownView = (CountDownView) findViewById(R.id.count_down_view);

		imageCharacter = (ImageView) findViewById(R.id.image_character);

		// ヘルプ復元
		Boolean isHelp = (Boolean) getArguments().get(KEY_SAVE_HELP);

		if (isHelp == null) {
			init();
		} else {
			restoreTrainingData();
		}

		// デバッグボタンは非表示
		findViewById(R.id.dbg_btn_finish).setVisibility(View.GONE);

	}

	@Override
	public void onStart() {
		super.onStart();
		// スクリーンオフ禁止
		activity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStop() {
		super.onStop();
		// 復帰
		activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Together with onPause this can only pause: if the workout is running, changePause stops it,
	 * and nothing here restarts it. Help and the finish button are excluded because they have
	 * already stopped the timer themselves.
	 */
	@Override
	public void onResume() {
		super.onResume();
		startGcTimer();
		if (!isHelpBtn && !isFinishBtn) {
			if (!isPause) {
				changePause();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		stopGcTimer();
		if (!isHelpBtn && !isFinishBtn) {
			if (!isPause) {
				changePause();
			}
		}
	}

	// メモリのクリーンアップ
	private void startGcTimer() {
		// The null check keeps a repeated resume from scheduling a second GC timer.
		if (gcTimer == null) {
			gcTimer = new Timer(true);
			gcTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					System.gc();
				}
			}, GC_INTERVAL, GC_INTERVAL);
		}
	}

	/** タイマー終了：メモリのクリーンアップ */
	private void stopGcTimer() {
		if (gcTimer != null) {
			gcTimer.cancel();
			gcTimer = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// 戻る
			if (!isHomeBtn) {
				isHomeBtn = true;
				onBackPressed();
			}
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/** 初期化 */
	private void init() {

		setTitle(R.string.title_start);

		state = STATE_INIT;
		setCount = 1;
		workoutCount = 0;
		isBreakTimePause = false;
		isOneSecond = false;
		isBreakTimeCountDown = false;
		isBreakTime = false;
		isCountDown = false;
		isStart = false;
		trainingTime = TRAINING_ONE_SET_TIME;

		// Fills the numSet format with setCount and the total setNum + 1; for example, setNum 2
		// gives 1 and 3.
		textSetNum.setText(String.format(Config.getString(R.string.numSet),
				setCount, setNum + 1));

		textBreakTime.setText(String.valueOf(trainingTime));

		int exerciseId = trainingMenu.get(workoutCount);

		textExerciseName.setText(exManager.exerciseName(exerciseId));
		textExerciseDetail.setText(exManager.exerciseDesc(exerciseId));

		textExerciseState.setText(R.string.start);

		animComps = exManager.exerciseImages(exerciseId);

		imageCharacter.setImageDrawable(animComps.getAnimationDrawable());

		post(new Runnable() {
			@Override
			public void run() {
				animComps.startAnimation();
			}

		});

	}

	/**
	 * Rebuilds the screen from the saved arguments and always ends paused. A saved running state
	 * goes through changePause, which flips it to paused, while a saved paused state goes straight
	 * to pauseProcess.
	 */
	private void restoreTrainingData() {
		Bundle args = getArguments();
		state = args.getInt(KEY_SAVE_STATE);

		runnerXPoint = args.getFloat(KEY_SAVE_RUNNER_POSITION);
		runnerBackgroundXpoint = args
				.getFloat(KEY_SAVE_RUNNER_BACKGROUND_POSITION);

		final int exerciseId = args.getInt(KEY_SAVE_EXERCISE_ID);

		post(new Runnable() {
			@Override
			public void run() {
				// STATE_INIT restarts from scratch and skips the timer bar restore; NEXT_SET and
				// END_WORKOUT set no title and only restore the bar.
				switch (state) {
				case STATE_INIT:
					// タイトル表示
					init();
					return;
				case STATE_COUNT_DOWN:
					setTitle(R.string.title_start);
					break;
				case STATE_TRAINING:
					setTitle(exManager.exerciseName(exerciseId));
					break;
				case STATE_BREAK_TIME:
					setTitle(R.string.title_break_time);
					timerBarView.setTrainingFlag(false);
					break;
				}
				timerBarView.setRunnerXPoint(runnerXPoint);
				timerBarView.setBackGroundXPoint(runnerBackgroundXpoint);
				timerBarView.update();
			}
		});

		setCount = args.getInt(KEY_SAVE_SET_COUNT);
		textSetNum.setText(String.format(Config.getString(R.string.numSet),
				setCount, setNum + 1));

		workoutCount = args.getInt(KEY_SAVE_WORKOUT_COUNT);
		isBreakTimePause = args.getBoolean(KEY_SAVE_IS_BREAKTIME_PAUSE);
		isStart = args.getBoolean(KEY_SAVE_IS_START);
		isCountDown = args.getBoolean(KEY_SAVE_IS_COUNTDOWN);
		isBreakTime = args.getBoolean(KEY_SAVE_IS_BREAKTIME);
		isBreakTimeCountDown = args.getBoolean(KEY_SAVE_IS_BREAKTIME_COUNTDOWN);
		isOneSecond = args.getBoolean(KEY_SAVE_IS_ONE_SECOND);
		isPause = args.getBoolean(KEY_SAVE_IS_PAUSE);

		trainingTime = args.getInt(KEY_SAVE_TRAINING_TIME);

		textBreakTime.setText(String.valueOf(trainingTime));

		textExerciseName.setText(exManager.exerciseName(exerciseId));
		textExerciseDetail.setText(exManager.exerciseDesc(exerciseId));

		animComps = exManager.exerciseImages(exerciseId);

		imageCharacter.setImageDrawable(animComps.getAnimationDrawable());
		if (!isPause) {
			changePause();
		} else {
			pauseProcess();
		}
		restoreSetCircle();

	}

	/**
	 * Stores every counter and flag, plus the current exercise id and bar positions, into the
	 * arguments Bundle that onActivityCreated reads back; KEY_SAVE_HELP marks that a restore is
	 * due.
	 */
	private void saveTrainingData() {
		Bundle args = getArguments();
		args.putBoolean(KEY_SAVE_HELP, true);

		args.putInt(KEY_SAVE_STATE, state);
		args.putInt(KEY_SAVE_SET_COUNT, setCount);
		args.putInt(KEY_SAVE_WORKOUT_COUNT, workoutCount);
		args.putBoolean(KEY_SAVE_IS_BREAKTIME_PAUSE, isBreakTimePause);
		args.putBoolean(KEY_SAVE_IS_START, isStart);
		args.putBoolean(KEY_SAVE_IS_COUNTDOWN, isCountDown);
		args.putBoolean(KEY_SAVE_IS_BREAKTIME, isBreakTime);
		args.putBoolean(KEY_SAVE_IS_BREAKTIME_COUNTDOWN, isBreakTimeCountDown);
		args.putBoolean(KEY_SAVE_IS_ONE_SECOND, isOneSecond);
		args.putBoolean(KEY_SAVE_IS_PAUSE, isPause);
		args.putInt(KEY_SAVE_TRAINING_TIME, trainingTime);
		args.putInt(KEY_SAVE_EXERCISE_ID, trainingMenu.get(workoutCount));
		args.putFloat(KEY_SAVE_RUNNER_POSITION, timerBarView.getRunnerXPoint());
		args.putFloat(KEY_SAVE_RUNNER_BACKGROUND_POSITION,
				timerBarView.getBackGroundXPoint());
	}

	/**
	 * Increments the circle once for each set started after the first; setCount 3 gives two
	 * increments, matching nextTrainingProcess, which increments once as each later set begins.
	 */
	private void restoreSetCircle() {
		for (int i = 1; i < setCount; i++) {
			setCircleView.incrementSet();
		}
	}

	@Override
	protected View.OnClickListener onClickButton() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {

				// スタート/ストップボタン
				case R.id.imagebtn_start_training:

					// After the workout ends, the start button skips the TRANSITION_DELAY wait;
					// removing gotoEndWorkout keeps that runnable from pushing the finish screen a
					// second time.
					if (state == STATE_END_WORKOUT) {

						// 画面繊維
						stopTimer();
						removeCallbacks(gotoEndWorkout);
						Bundle args = getArguments();
						String tag = WorkoutFinishFragment.getFragmentTag();
						// Reuses a child fragment already registered under the tag instead of
						// making another.
						Fragment fragment = findChildFragmentByTag(tag);
						if (fragment == null) {
							fragment = WorkoutFinishFragment
									.newInstance(args.getInt("set"),
											args.getInt("level"),
											args.getInt("parts"),
											startTrainingCalendar);
						}
						pushView(fragment, tag);

					} else {

						changePause();
					}
					break;

				// サウンドON/OFFボタン
				case R.id.imagebtn_sound:
					// Flips mute, shows sound-on as selected and persists the choice with
					// writeConfig.
					soundManager.setIsMute(!soundManager.isMute());
					imageBtnSound.setSelected(!soundManager.isMute());

					DataManager.sharedManager().writeConfig();

					break;

				// ヘルプボタン
				case R.id.imagebtn_help:

					// Set before the push so that onPause does not treat the help screen as a
					// pause to toggle.
					isHelpBtn = true;
					stopTimer();

					String tag = HelpFragment.getFragmentTag();

					Fragment fragment = findChildFragmentByTag(tag);
					if (fragment == null) {
						fragment = HelpFragment.newInstance();
					}
					activity.setNavigationDrawerEnabled(false);
					activity.setNavigationDrawerSwipeEnabled(false);

					// Runs after stopTimer, so the values saved are those of the halted workout.
					saveTrainingData();

					pushView(fragment, tag);

					break;

				// セット終了デバッグボタン
				case R.id.dbg_btn_finish:
					// Hidden in onActivityCreated; stops the timer and countdown and jumps
					// straight to the finish screen.
					isFinishBtn = true;
					stopTimer();
					countDownView.stopCountDown();
					Bundle args = getArguments();
					String finishTag = WorkoutFinishFragment.getFragmentTag();

					Fragment finishFragment = findChildFragmentByTag(finishTag);

					// This button sets the start time itself because it can end the session before
					// startTraining has ever run.
					startTrainingCalendar = GregorianCalendar.getInstance();

					if (finishFragment == null) {
						finishFragment = WorkoutFinishFragment.newInstance(
								args.getInt("set"), args.getInt("level"),
								args.getInt("parts"), startTrainingCalendar);
					}
					pushView(finishFragment, finishTag);

					break;

				}

			}
		};
	}

	/** 状態の変更 */
	private void changeState(final int state) {

		// Applies the entry effects of a state. It is called both on a real change and by
		// changePause to re-enter the current state on resume, so each case must cope with being
		// run again.
		switch (state) {

		case STATE_INIT:
			// タイトル表示
			post(new Runnable() {
				@Override
				public void run() {
					setTitle(Config.getString(R.string.title_start));

				}
			});
			break;

		case STATE_COUNT_DOWN:
			// カウントダウン表示
			post(new Runnable() {
				@Override
				public void run() {
					setTitle(Config.getString(R.string.title_start));
					animComps.stopAnimation();
					imageCharacter.setImageDrawable(animComps
							.getFirstDrawable());
					textExerciseState.setVisibility(View.GONE);
				}
			});

			// isCountDown stays false until startTraining sets it, which lets pauseProcess tell that
			// the start countdown is still running and must be stopped.
			isCountDown = false;
			countDownView.startCountDown(this);

			break;

		case STATE_TRAINING:
			// トレーニング開始
			isStart = true;
			isBreakTimePause = false;

			post(new Runnable() {
				@Override
				public void run() {

					int exerciseId = trainingMenu.get(workoutCount);
					setTitle(exManager.exerciseName(exerciseId));

					imageCharacter.setImageDrawable(animComps
							.getAnimationDrawable());
					animComps.startAnimation();

					layoutTrainingDetail.setVisibility(View.GONE);
					textExerciseState.setVisibility(View.GONE);

					textBreakTime.setText(String.valueOf(trainingTime));
				}
			});

			timerBarView.setTrainingFlag(true);
			break;

		case STATE_BREAK_TIME:
			// 休み時間開始
			post(new Runnable() {

				@Override
				public void run() {

					setTitle(R.string.title_break_time);

					imageCharacter.setImageDrawable(animComps
							.getAnimationDrawable());
					animComps.startAnimation();
					layoutTrainingDetail.setVisibility(View.VISIBLE);
					textExerciseState.setVisibility(View.VISIBLE);

					textExerciseState.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							Config.getDimension(R.dimen.breaktime_text_size));
					textExerciseState.setText(R.string.breaktime);

					textBreakTime.setText(String.valueOf(trainingTime));

					// True when a break resumes in its last five seconds, so the countdown look is
					// shown straight away.
					if (isBreakTimeCountDown == true) {
						animComps.stopAnimation();
						imageCharacter.setImageDrawable(animComps
								.getFirstDrawable());
						textExerciseState.setVisibility(View.GONE);

						countDownView.startCountDownBreakTime(
								TrainingFragment.this, trainingTime,
								isBreakTimePause);
					}

					// A break configured at exactly five seconds starts in its countdown look.
					if (breakTime == TRAINING_BREAK_TIME_MIN) {
						animComps.stopAnimation();
						imageCharacter.setImageDrawable(animComps
								.getFirstDrawable());
						isBreakTimeCountDown = true;
						textExerciseState.setVisibility(View.GONE);
					}

					countDownView.startCountDownBreakTime(
							TrainingFragment.this, trainingTime,
							isBreakTimePause);
				}
			});

			timerBarView.setTrainingFlag(false);
			timerBarView.update();

			// From here until startTraining, isBreakTime rather than isStart drives the pause
			// handling.
			isStart = false;
			isBreakTime = true;

			break;

		case STATE_NEXT_SET:
			// 次のセット
			trainingTime = breakTime;

			post(new Runnable() {

				@Override
				public void run() {
					animComps.stopAnimation();
					imageCharacter.setImageDrawable(animComps
							.getFirstDrawable());
				}
			});

			setCount++;
			break;

		case STATE_END_WORKOUT:
			// トレーニング終了
			post(new Runnable() {
				@Override
				public void run() {
					imageCharacter.setImageDrawable(animComps
							.getFirstDrawable());

					textExerciseState.setText(R.string.finish);
					textExerciseState.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							Config.getDimension(R.dimen.training_state_text_size));
					textExerciseState.setVisibility(View.VISIBLE);

				}
			});

			timerBarView.endTraining();
			timerBarView.update();

		// STATE_END_WORKOUT falls through to here, which only breaks.
		default:
			break;
		}

	}

	@Override
	public void countDownBreakTime() {
		post(new Runnable() {
			@Override
			public void run() {
				textBreakTime.setText(String.valueOf(--trainingTime));

				if (trainingTime == TRAINING_BREAK_TIME_MIN) {
					animComps.stopAnimation();
					imageCharacter
							.setImageDrawable(animComps.getFirstDrawable());
					textExerciseState.setVisibility(View.GONE);
					isBreakTimeCountDown = true;
				}
				// ポーズ時5秒以上にならない
				if (isBreakTimePause == true) {
					animComps.stopAnimation();
					imageCharacter
							.setImageDrawable(animComps.getFirstDrawable());
					textExerciseState.setVisibility(View.GONE);
					isBreakTimePause = false;
				}

				// At zero the value is primed to 30 for the exercise that follows; startTraining
				// sets the same value when isBreakTime is set.
				if (trainingTime <= 0) {
					// 次のトレーニングのカウントダウンの場合
					trainingTime = TRAINING_ONE_SET_TIME;
				}
			}
		});
	}

	/** カウントダウン終了 */
	@Override
	public void countDownDidFinish() {
		// トレーニング中でない場合は"GO!!"を表示する
		if (!isStart) {
			// isStart is false both for the very first countdown and at the end of every break, so
			// GO shows before each exercise that follows a countdown.
			post(new Runnable() {

				@Override
				public void run() {
					layoutTrainingDetail.setVisibility(View.GONE);
					textExerciseState.setVisibility(View.VISIBLE);
					textExerciseState.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							Config.getDimension(R.dimen.training_state_text_size));
					textExerciseState.setText(R.string.go);
				}
			});

		}

	}

	/** カウントダウン終了後のトレーニング開始 */
	@Override
	public void startTraining() {

		// Records the start time only on the first exercise and, after a break, clears the break
		// flags and resets the time to 30; this is posted ahead of the update that changeState
		// posts.
		post(new Runnable() {
			@Override
			public void run() {
				if (startTrainingCalendar == null) {
					startTrainingCalendar = GregorianCalendar.getInstance();
				}

				if (isBreakTime) {
					textExerciseState.setVisibility(View.GONE);

					isBreakTime = false;
					isBreakTimeCountDown = false;

					trainingTime = TRAINING_ONE_SET_TIME;
					textBreakTime.setText(String.valueOf(trainingTime));
				}
			}
		});

		// Restarting frame makes the first training second a full FPS ticks long.
		frame = 0;
		isCountDown = true;

		state = STATE_TRAINING;

		changeState(state);
	}

	/** タイマー開始 */
	private void startTimer() {

		// The run method executes on the Timer's thread at a fixed 100 ms rate with no initial
		// delay. COUNT_DOWN and BREAK_TIME do nothing in it because CountDownView drives them
		// through the callbacks.
		timer = new Timer();

		frame = -1;
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				frame++;
				switch (state) {
				case STATE_INIT:

					state = STATE_COUNT_DOWN;

					changeState(state);
					break;

				case STATE_COUNT_DOWN:
					// countdownViewにて制御

					break;

				case STATE_TRAINING:
					trainingProcess();

					break;
				case STATE_BREAK_TIME:
					// countdownViewにて制御

					break;
				case STATE_NEXT_SET:

					nextTrainingProcess();
					break;

				case STATE_END_WORKOUT:
					endWorkoutProcess();
					break;

				default:
					break;
				}

			}
		}, 0, 100); // 10FPS

	}

	/** タイマー終了 */
	private void stopTimer() {
		// The timer field stays non-null after cancel, so the null check in onBackPressed only
		// tells whether a timer was ever started; the countdown is stopped too, so pausing also
		// halts breaks and start countdowns.
		if (timer != null) {
			timer.cancel();
			// ゴミが残らないように停止
			countDownView.stopCountDown();
		}
	}

	/** 一時停止状態の変更 */
	private void changePause() {
		// Resuming re-enters the current state through changeState before starting a fresh timer,
		// so a break or countdown restarts its CountDownView; pausing stops the timer and lets
		// pauseProcess set up the paused screen.
		if (isPause) {
			isPause = false;

			imageBtnStart.setSelected(isPause);

			changeState(state);
			startTimer();
		} else {
			isPause = true;
			imageBtnStart.setSelected(isPause);
			stopTimer();
			pauseProcess();
		}
	}

	/** 一時停止状態の処理 */
	private void pauseProcess() {

		// Does nothing once the workout has ended. Before the first exercise, state is forced to
		// STATE_COUNT_DOWN so resume replays the start countdown; in a break's final countdown,
		// trainingTime is reset to 5 so that countdown replays in full.
		if (state != STATE_END_WORKOUT) {

			animComps.stopAnimation();

			post(new Runnable() {
				@Override
				public void run() {
					// カウントダウン
					imageCharacter.setImageDrawable(animComps
							.getFirstDrawable());
					layoutTrainingDetail.setVisibility(View.VISIBLE);
					textExerciseState.setVisibility(View.VISIBLE);

					if (isStart || isBreakTime) {
						textExerciseState.setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								Config.getDimension(R.dimen.breaktime_text_size));
						textExerciseState.setText(R.string.pause);

					} else {

						imageCharacter.setImageDrawable(animComps
								.getAnimationDrawable());
						animComps.startAnimation();
						state = STATE_COUNT_DOWN;

						textExerciseState.setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								Config.getDimension(R.dimen.training_state_text_size));
						textExerciseState.setText(R.string.start);

					}

					if (!isCountDown) {
						countDownView.stopCountDown();
					}

					// 休み時間
					if (isBreakTime == true) {
						imageCharacter.setImageDrawable(animComps
								.getAnimationDrawable());
						animComps.startAnimation();
						textExerciseState.setTextSize(
								TypedValue.COMPLEX_UNIT_PX,
								Config.getDimension(R.dimen.breaktime_text_size));
						textExerciseState.setText(R.string.breaktime_pause);

						// ゴミが残らないように停止
						countDownView.stopCountDown();
					}

					// 休み時間カウントダウン
					if (isBreakTimeCountDown == true) {
						isBreakTimePause = true;
						trainingTime = 5;
						textBreakTime.setText(String.valueOf(trainingTime));
						// ゴミが残らないように停止
						countDownView.stopCountDown();
					}
				}
			});
			// Passes the ticks counted since the last whole second to the timer bar, unless this
			// pause fell on a second boundary.
			if (isStart && !isOneSecond) {
				timerBarView.setReturnBarPoint(true, frame);
			}
			// フレームリセット
			frame = 0;
		}
	}

	/** トレーニング時の処理 */
	private void trainingProcess() {

		// 1秒ごとの処理
		oneSecondProcess();

		// Sets the bar's full length in frames; for example, 6 exercises × 30 s × 10 FPS × 3 sets
		// gives 5400.
		post(new Runnable() {
			@Override
			public void run() {

				timerBarView.setBarPoint(trainingMenu.size()
						* TRAINING_ONE_SET_TIME * FPS * (setNum + 1));

				// Once the exercise's time is up, the set ends via STATE_NEXT_SET after the last
				// exercise, when workoutCount has reached the list size; otherwise the next
				// exercise is shown during the break that precedes it.
				if (trainingTime <= 0) {
					// トレーニング終了
					workoutCount++;

					// ホイッスル
					soundManager.playSound(R.raw.whistle_finish);

					// のこりトレーニングなし
					if (workoutCount > (trainingMenu.size() - 1)) {
						state = STATE_NEXT_SET;
						changeState(state);
					} else {
						// 次のトレーニングに切り替え
						trainingTime = breakTime;
						int exerciseId = trainingMenu.get(workoutCount);

						// タイトル
						textExerciseName.setText(exManager
								.exerciseName(exerciseId));
						textExerciseDetail.setText(exManager
								.exerciseDesc(exerciseId));
						// The old frames are detached from the view before their bitmaps are
						// recycled and replaced.
						imageCharacter.setImageBitmap(null);
						animComps.recycleBitmaps();
						animComps = exManager.exerciseImages(exerciseId);

						imageCharacter.setImageDrawable(animComps
								.getAnimationDrawable());
						animComps.startAnimation();
						// タイマー
						textBreakTime.setText(String.valueOf(trainingTime));

						// 休み時間
						state = STATE_BREAK_TIME;
						changeState(state);
					}
				}
			}
		});
	}

	/** トレーニング中の音声再生 */
	private void playTrainingSound() {
		// Called once per second before the posted decrement, so trainingTime is one above what
		// the screen is about to show: at 4 the count-three voice plays as the display changes to
		// 3.
		switch (trainingTime) {

		// カウントダウン
		case 3:
			soundManager.playSound(R.raw.voice_count_2);
			break;
		case 4:
			soundManager.playSound(R.raw.voice_count_3);
			break;
		case 2:
			soundManager.playSound(R.raw.voice_count_1);
			break;

		// 開始直後
		case TRAINING_ONE_SET_TIME - 1:
			// セット数の半分（切り上げ）
			int halfSetCount = 1;
			if (((setNum + 1) / 2.0f) != 0.0f) {
				halfSetCount = (int) Math.ceil((setNum + 1) / 2.0f);
			}
			if ((setCount == halfSetCount) && workoutCount == 2) {
				switch (level) {
				case 0:
				case 1:
					soundManager.playSound(R.raw.voice_half_1);
					break;
				case 2:
					soundManager.playSound(R.raw.voice_half_2);
					break;
				case 3:
					soundManager.playSound(R.raw.voice_half_3);
					break;
				}
			}

			// 最終セット
			if ((setCount == (setNum + 1)) && (workoutCount == 5)) {
				switch (level) {
				case 0:
				case 1:
					soundManager.playSound(R.raw.voice_last_1);
					break;
				case 2:
					soundManager.playSound(R.raw.voice_last_2);
					break;
				case 3:
					soundManager.playSound(R.raw.voice_last_3);
					break;
				}
			}
			break;

		// 残り１５秒
		case TRAINING_ANNOUNCE_FIFTEEN:
			soundManager.playSound(R.raw.voice_last_15_sec_1);
			break;
		default:
			break;
		}
	}

	/**
	 * Plays the finish voice plus level-specific music; levels 0 and 1 share one track.
	 */
	private void finishSound() {
		soundManager.playSound(R.raw.voice_finish_1);
		switch (level) {
		case 0:
		case 1:
			soundManager.playSound(R.raw.bgm_finish_1);
			break;
		case 2:
			soundManager.playSound(R.raw.bgm_finish_2);
			break;
		case 3:
			soundManager.playSound(R.raw.bgm_finish_3);
			break;
		}

	}

	/**
	 * Runs from the tick while state is STATE_NEXT_SET, after setCount has already been
	 * incremented. With setNum 2, finishing set 3 makes setCount 4, which is above 3, so the
	 * workout ends; otherwise the next set's first exercise is loaded and its break begins.
	 */
	private void nextTrainingProcess() {

		post(new Runnable() {

			@Override
			public void run() {
				workoutCount = 0;
				// トレーニング終了
				if (setCount > (setNum + 1)) {
					state = STATE_END_WORKOUT;
				} else {
					// 次の休み時間に切り替え
					state = STATE_BREAK_TIME;

					setCircleView.incrementSet();

					textSetNum.setText(String.format(
							Config.getString(R.string.numSet), setCount,
							setNum + 1));
					int exerciseId = trainingMenu.get(workoutCount);

					// タイトル表示
					textExerciseName.setText(exManager
							.exerciseName(exerciseId));
					textExerciseDetail.setText(exManager
							.exerciseDesc(exerciseId));

					imageCharacter.setImageBitmap(null);
					animComps.recycleBitmaps();

					animComps = exManager.exerciseImages(exerciseId);

					imageCharacter.setImageDrawable(animComps
							.getAnimationDrawable());

					animComps.startAnimation();

				}
				changeState(state);
			}
		});

	}

	private void endWorkoutProcess() {
		// Stopping first makes this tick the last one, so the finish sounds play only once.
		stopTimer();

		finishSound();

		post(new Runnable() {
			@Override
			public void run() {
				setTitle(R.string.title_fininsh);

			}
		});

		// 少し経ったら次画面に
		postDelayed(gotoEndWorkout, TRANSITION_DELAY);

	}

	/**
	 * Posted with TRANSITION_DELAY by endWorkoutProcess; the start button removes it when it
	 * pushes the finish screen itself.
	 */
	private Runnable gotoEndWorkout = new Runnable() {

		@Override
		public void run() {

			Bundle args = getArguments();
			String tag = WorkoutFinishFragment.getFragmentTag();
			Fragment fragment = findChildFragmentByTag(tag);
			if (fragment == null) {
				fragment = WorkoutFinishFragment.newInstance(args.getInt("set"),
						args.getInt("level"), args.getInt("parts"),
						startTrainingCalendar);
			}
			pushView(fragment, tag);
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The parent is cast to LinearLayout, so the layout must keep the timer bar directly
		// inside one.
		LinearLayout parent = (LinearLayout) timerBarView.getParent();
		parent.removeView(timerBarView);

		recycleBitmaps();
	}

	/** ロード画像を解放する */
	private void recycleBitmaps() {
		imageCharacter.setImageBitmap(null);
		animComps.recycleBitmaps();

		timerBarView.recycleBitmaps();
	}

	/**
	 * Once frame reaches FPS (ten 100 ms ticks), plays any cue for that second and decrements the
	 * display; isOneSecond records whether this tick closed a second, for pauseProcess.
	 */
	private void oneSecondProcess() {
		if (frame >= FPS) {
			// 再生
			playTrainingSound();

			post(new Runnable() {

				@Override
				public void run() {
					if (isStart) {
						textBreakTime
								.setText(String.valueOf(--trainingTime));
					}

				}
			});
			frame = 0;
			isOneSecond = true;
		} else {
			isOneSecond = false;
		}

	}

	@Override
	protected OnClickAlertDialogListener onClickAlertDialog() {
		return new OnClickAlertDialogListener() {

			@Override
			public void onClick(int which, int tag) {

				// OK stops the timer, returns to STATE_INIT and pops back; Cancel clears the home
				// guard and leaves the workout paused.
				switch (which) {
				case AlertDialogFragment.BUTTON_POSITIVE:
					stopTimer();
					state = STATE_INIT;

					changeState(state);

					// ワークアウト一覧に戻る
					popView();
					break;
				case AlertDialogFragment.BUTTON_NEGATIVE:
					isHomeBtn = false;
				// BUTTON_NEGATIVE falls through to here.
				default:
					break;

				}
			}

		};
	}

	@Override
	public void onBackPressed() {

		if (timer != null) {
			stopTimer();
		}

		if (!isPause) {
			changePause();
		}

		AlertDialogParams params = new AlertDialogParams();
		params.setTitle(R.string.warning_mesage);
		params.setMessage(R.string.training_cancel_mesage);
		params.setPositive(R.string.ok);
		params.setNegative(R.string.cancel);

		AlertDialogFragment.show(getChildFragmentManager(), params);
	}

}
