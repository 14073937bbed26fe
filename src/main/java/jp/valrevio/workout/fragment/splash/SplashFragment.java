/*
 * Shows two splash images, fades the first one out, and meanwhile makes sure the app has a user id
 * before moving on. On first boot, or when no id is stored, createUser reuses a saved id and
 * checks the unlock status, or creates a user through the API. Otherwise getInitData fetches
 * purchase, message and ad data. The fade-end callback and each request's outcome set one of two
 * flags, and transition() runs only when both are set. It then posts a single delayed runnable
 * that swaps in the workout screen, with the tutorial pushed on top for first-boot users. A failed
 * request shows a dialog whose buttons retry that request or go on without it.
 */
package jp.valrevio.workout.fragment.splash;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import jp.valrevio.api.listener.OnCheckLockStatusListener;
import jp.valrevio.api.listener.OnCreateUserListener;
import jp.valrevio.api.listener.OnGetInitDataListener;
import jp.valrevio.api.model.InitData;
import jp.valrevio.api.model.LockStatus;
import jp.valrevio.api.model.User;
import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogParams;
import jp.valrevio.workout.fragment.popup.alertdialog.OnClickAlertDialogListener;
import jp.valrevio.workout.fragment.tutorial.TutorialFragment;
import jp.valrevio.workout.fragment.workout.set.SetWorkoutFragment;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ZwApiClient;

public class SplashFragment extends ZeroWorkoutFragment{
    private static final String SPLASH_FRAGMENT = "SplashFragment";
    private static final boolean DEBUG_GO_TUTORIAL = false;
    /**
     * Alert tags record which request failed, so a positive click in onClickAlertDialog can retry
     * that same request.
     */
    private static final int ALERT_TAG_CREATE_USER = 1;
    private static final int ALERT_TAG_CHECK_UNLOCK = 2;
    private static final int ALERT_TAG_INIT_DATA = 3;
    /**
     * Delay between meeting both transition conditions and actually switching screens.
     */
    private static final long SPLASH_TIME = 1000;//1sec
    /**
     * True on a real first boot and also when no user id is stored; it decides whether the
     * tutorial is pushed.
     */
    private boolean isFirstBoot;
    private DataManager dataMgr;
    private ZwApiClient apiClient;
    private ImageView firstSplash;
    private ImageView secondSplash;
    private Bitmap firstSplashBm;
    private Bitmap secondSplashBm;

    /**
     * Set when the fade animation ends.
     */
    private boolean isChangeImage;
    /**
     * Set when the load request succeeds or the user declines to retry after a failure.
     */
    private boolean isLoadData;
    /**
     * True while a transition runnable is posted, so transition() cannot post it twice.
     */
    private boolean isTransition;

    public static Fragment newInstance(){
        return new SplashFragment();
    }
    public static String getFragmentTag(){
        return SPLASH_FRAGMENT;
    }
    @Override
    protected int layoutId() {
        return R.layout.activity_main_fragment_splash;
    }
    @Override
    protected int optionsMenuId() {
        return 0;
    }
    @Override
    protected View.OnClickListener onClickButton() {
        return null;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        actionBar.hide();
        dataMgr = DataManager.sharedManager();
        apiClient = ZwApiClient.sharedClient();
        // The drawer is turned off so it can't be opened or swiped in over the splash screen.
        activity.setNavigationDrawerEnabled(false);
        activity.setNavigationDrawerSwipeEnabled(false);
        // The flags are reset before loadSaveData starts any request, because request callbacks
        // set isLoadData and call transition().
        isTransition = false;
        isChangeImage = false;
        isLoadData = false;
        loadSaveData();
        firstSplash = (ImageView) findViewById(R.id.splash_1);
        // The bitmaps are kept in fields so onDestroy can recycle them.
        firstSplash.setImageBitmap(firstSplashBm = Config.getRgbBitmap(R.drawable.splash_01));
        secondSplash = (ImageView) findViewById(R.id.splash_2);
        secondSplash.setImageBitmap(secondSplashBm = Config.getRgbBitmap(R.drawable.splash_02));
        Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade_splash);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Whichever finishes last, the fade or the data load, is the one whose
                // transition() call actually posts the runnable.
                isChangeImage = true;
                transition();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Only the first image is animated.
        firstSplash.startAnimation(fade);
    }
    @Override
    protected String beforeView() {
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The image views are cleared before the bitmaps are recycled, so no view is left holding
        // a recycled bitmap.
        firstSplash.setImageBitmap(null);
        secondSplash.setImageBitmap(null);
        firstSplashBm.recycle();
        firstSplashBm = null;
        secondSplashBm.recycle();
        secondSplashBm = null;
    }
    /**
     * Picks the load path: first boot goes to createUser; a later boot with an empty stored user
     * id is treated as a first boot; any other case goes to getInitData.
     */
    private void loadSaveData(){
        isFirstBoot = dataMgr.isFirstBoot();
        if(isFirstBoot){
            createUser();
        } else {
            if(TextUtils.isEmpty(dataMgr.userId())){
                // Marking this as a first boot makes the tutorial appear after the splash.
                isFirstBoot = true;
                createUser();
            } else {
                getInitData();
            }
        }
    }
    /**
     * A non-empty "user_id" in default preferences means a user already exists. That id is reused
     * and the unlock status is checked. Otherwise a new user is created and its id is saved under
     * the same key.
     */
    private void createUser(){
        final SharedPreferences preferrences = PreferenceManager.getDefaultSharedPreferences(activity);
        String userId = preferrences.getString("user_id", "");
        if(!TextUtils.isEmpty(userId)){
            dataMgr.setUserId(userId);
            checkUnlock();
        } else {
            apiClient.createUser(new OnCreateUserListener() {
                @Override
                public void onSuccess(User user) {
                    super.onSuccess(user);
                    dataMgr.setUserId(user.getId());
                    // commit() writes synchronously, so the new id is stored before the transition
                    // is scheduled.
                    preferrences.edit().putString("user_id", user.getId()).commit();
                    // A newly created user goes straight to the transition without an unlock
                    // check.
                    isLoadData = true;
                    transition();
                }
                @Override
                public void onFailure(int statusCode, String body) {
                    super.onFailure(statusCode, body);
                    AlertDialogParams params = new AlertDialogParams();
                    params.setTitle(R.string.connection_error_title);
                    params.setMessage(getString(R.string.connection_error_message_create_user, statusCode, body));
                    params.setPositive(R.string.yes);
                    params.setNegative(R.string.no);
                    params.setTag(ALERT_TAG_CREATE_USER);
                    AlertDialogFragment.show(getChildFragmentManager(), params);
                }
            });
        }
    }
    private void checkUnlock(){
        apiClient.checkLockStatus( new OnCheckLockStatusListener() {
            @Override
            public void onSuccess(LockStatus lockStatus) {
                super.onSuccess(lockStatus);
                // An unlocked status records the upgrade product; the didBuy check keeps it from
                // being added twice.
                if(lockStatus.isUnlocked()){
                    if(!dataMgr.didBuy("workout_upgrade")){
                        dataMgr.addDidBuyProductId("workout_upgrade");
                    }
                }
                isLoadData = true;
                transition();
            }
            @Override
            public void onFailure(int statusCode, String body) {
                super.onFailure(statusCode, body);
                final AlertDialogParams params = new AlertDialogParams();
                params.setTitle(R.string.connection_error_title);
                params.setMessage(getString(R.string.connection_error_message_create_user, statusCode, body));
                params.setPositive(R.string.yes);
                params.setNegative(R.string.no);
                params.setTag(ALERT_TAG_CHECK_UNLOCK);
                AlertDialogFragment.show(getChildFragmentManager(), params);
            }
        }, dataMgr.userId(), "workout_upgrade");
    }

    private void getInitData(){
        // The ad url is cleared first, so a failed call or an empty ad url in the response leaves
        // no ad url set.
        dataMgr.setMenuAdsUrl("");
        apiClient.getInitData(new OnGetInitDataListener() {
            @Override
            public void onSuccess(InitData initData) {
                super.onSuccess(initData);
                // The upgrade is recorded from the server's product keys only when it is not
                // already marked as bought, and writeConfig then persists it.
                if(!dataMgr.didBuy("workout_upgrade")){
                    if(initData.getUser().getProductKeys().contains("workout_upgrade")){
                        dataMgr.addDidBuyProductId("workout_upgrade");
                        dataMgr.writeConfig();
                    }
                }
                String messageUrl = initData.getMessageUrl();
                if(!TextUtils.isEmpty(messageUrl)){
                    // A message url the user has declined before is not set again.
                    if(!dataMgr.isDeclineInfoUrl(messageUrl)){
                        dataMgr.setInfoUrl(messageUrl);
                    }
                }
                String adUrl = initData.getMenuAdUrl();
                if(!TextUtils.isEmpty(adUrl)){
                    dataMgr.setMenuAdsUrl(adUrl);
                }
                Log.d("test", "menu get");
                isLoadData = true;
                transition();
            }
            @Override
            public void onFailure(int statusCode, String body) {
                super.onFailure(statusCode, body);
                final AlertDialogParams params = new AlertDialogParams();
                params.setTitle(R.string.connection_error_title);
                params.setMessage(getString(R.string.connection_error_message_create_user, statusCode, body));
                params.setPositive(R.string.yes);
                params.setNegative(R.string.no);
                params.setTag(ALERT_TAG_INIT_DATA);
                AlertDialogFragment.show(getChildFragmentManager(), params);
            }
        }, dataMgr.userId());
    }
    @Override
    protected OnClickAlertDialogListener onClickAlertDialog() {
        return new OnClickAlertDialogListener() {
            @Override
            public void onClick(int which, int tag) {
                // Any other button value is ignored and the dialog result has no effect.
                switch (which){
                    case AlertDialogFragment.BUTTON_POSITIVE:{
                        // retry the failed request
                        switch (tag){
                            case ALERT_TAG_CREATE_USER:
                                createUser();
                                break;
                            case ALERT_TAG_CHECK_UNLOCK:
                                checkUnlock();
                                break;
                            case ALERT_TAG_INIT_DATA:
                                getInitData();
                                break;
                        }
                        break;
                    }
                    case AlertDialogFragment.BUTTON_NEGATIVE:{
                        // continue without the data
                        isLoadData = true;
                        transition();
                        break;
                    }
                }
            }
        };
    }
    /**
     * Does nothing unless the fragment is visible. Existing fragments are reused by tag, and new
     * ones are built only when none is found. On first boot the workout screen is set as the base
     * and the tutorial is pushed over it. Otherwise only the workout screen is set.
     */
    private Runnable transitionAfterSplash = new Runnable() {
        @Override
        public void run() {
            if(isVisible()){
                String setWorkoutTag = SetWorkoutFragment.getFragmentTag();
                Fragment setWorkout = findFragmentByTag(setWorkoutTag);
                if(setWorkout == null){
                    setWorkout = SetWorkoutFragment.newInstance();
                }
                if(isFirstBoot){
                    String tutorialTag = TutorialFragment.getFragmentTag();
                    Fragment tutorial =  findFragmentByTag(tutorialTag);
                    if(tutorial == null){
                        tutorial = TutorialFragment.newInstance();
                    }
                    setView(setWorkout, setWorkoutTag, R.anim.fade_in, R.anim.fade_out);
                    pushView(tutorial, tutorialTag, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
                }else {
                    setView(setWorkout, setWorkoutTag, R.anim.fade_in, R.anim.fade_out);
                }
            }
        }
    };
    /**
     * Pausing during the delay removes the pending runnable and clears isTransition. A later
     * resume can then post it again, and the full one-second wait starts over.
     */
    public void onPause(){
        super.onPause();
        if(isTransition) {
            isTransition = false;
            removeCallbacks(transitionAfterSplash);
        }
    }
    public void onResume(){
        super.onResume();
        // Re-arms a transition cancelled by onPause. On the first resume the flags are usually
        // still false, so nothing is posted.
        transition();
    }
    private void transition(){
        // All three checks are needed. For example, if the fade ends first, isLoadData is false
        // and nothing happens. When the request then succeeds, both flags are true and the
        // runnable is posted once. A later onResume call is then blocked by isTransition.
        if(isLoadData && isChangeImage && !isTransition) {
            isTransition = true;
            postDelayed(transitionAfterSplash, SPLASH_TIME);
        }
    }
}
