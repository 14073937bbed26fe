/*
 * Runs the friend screen: it shows a background bitmap and, depending on FacebookManager's login
 * state, places either a login child fragment or the ranking or recent-status child fragment in
 * layout_friend_content. When already logged in, creation triggers a data refresh only if ten
 * minutes have passed since the stored update time. The refresh chains getMyInfo, getFriendList
 * and getFriendInfo, each step starting the next on success, and then tells whichever
 * FriendStatusFragment is shown to reload its list. The login child forwards its button click to
 * this fragment's listener, which logs in and shows ranking on success or a retry dialog on
 * failure.
 */
package jp.valrevio.workout.fragment.friend;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;

import java.util.Map;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.friend.login.FacebookLoginFragment;
import jp.valrevio.workout.fragment.friend.ranking.RankingFragment;
import jp.valrevio.workout.fragment.friend.recentstatus.RecentStatusFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogParams;
import jp.valrevio.workout.fragment.popup.alertdialog.OnClickAlertDialogListener;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.FacebookManager;
import jp.valrevio.workout.utils.ShareManager;
import jp.valrevio.workout.utils.callback.FacebookCallbacks;
import jp.valrevio.workout.utils.facebook.GraphUser;

public class FriendFragment extends ZeroWorkoutFragment {
	
	private static final String FRIEND_FRAGMENT = "FriendFragment";
	private static final int ALERT_DIALOG_FACEBOOK_LOGIN_ERROR = 1;
	/**
	 * 10 * 60 * 1000 = 600000 milliseconds.
	 */
	private static final long UPDATE_INTERVAL = 10 * 60 * 1000;
	private static final boolean DEBUG_ALWAYS_GET_DATA = true;
	
	private ImageView background;
	/**
	 * Kept so onDestroyView can recycle the bitmap it loaded.
	 */
	private Bitmap bgBitmap;
	private FacebookManager fbManager;
	
	public static FriendFragment newInstance(){
		return new FriendFragment();
	}
	
	@Override
	protected int layoutId() {
		return R.layout.activity_main_fragment_friend;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.title_friend);
		background = (ImageView) findViewById(R.id.image_firend);
		background.setImageBitmap(bgBitmap = Config.getBitmap(R.drawable.friend_background));
		fbManager = FacebookManager.sharedManager();
		
		if(fbManager.isLoggedIn()){	// ログイン済
			// ランキングを表示
			showRankingFragment();
			// 最終更新時刻の差分が10分以上の場合、友達のステータスを取得
			DataManager dataMgr = DataManager.sharedManager();
			// Example: with a stored time t, opening at t + 599999 fetches nothing, while opening
			// at t + 600000 fetches. The time is stored before the fetch starts, so reopening
			// within ten minutes starts no second chain even while one is still running.
			final long lastUpdateTime = dataMgr.lastUpdateTimeMillis();
			final long currentTime = System.currentTimeMillis();
			
			// 初回起動時はlastUpdateTimeが0になっている
			if(lastUpdateTime == 0){
				dataMgr.setLastUpdateTimeMillis(currentTime);
				updateMyInfo();
			}else{
				if(currentTime - lastUpdateTime >= UPDATE_INTERVAL){
					dataMgr.setLastUpdateTimeMillis(currentTime);
					updateMyInfo();
				}
			}
		}else{
			// FacebookLoginFragmentをaddする
			final String tag = FacebookLoginFragment.getFragmentTag();
			// Reuses a child fragment already registered under the tag, if any, instead of
			// creating a second instance.
			Fragment fragment = findChildFragmentByTag(tag);
			if(fragment==null){
				fragment = FacebookLoginFragment.newInstance();
			}
			addView(R.id.layout_friend_content, fragment, tag);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The ImageView is cleared before the recycle so it never holds a recycled bitmap.
		background.setImageBitmap(null);
		bgBitmap.recycle();
	}
	
	@Override
	protected String beforeView() {
		return null;
	}
	
	@Override
	protected int optionsMenuId() {
		return R.menu.option_menu_friend_invite;
	}
	
	@Override
	protected View.OnClickListener onClickButton() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btn_login_facebook:// FacebookLoginの時
					loginFacebook();
					break;
				// The ranking image leads to recent status and the recent image leads to ranking,
				// sharing cases with btn_recent and btn_ranking.
				case R.id.image_ranking:	// 最新ステータスの時
				case R.id.btn_recent:
					showRecentStatusFragment();
					break;
				case R.id.image_recent:		// ランキングの時
				case R.id.btn_ranking:
					showRankingFragment();
					break;
				}
			}
		};
	}
	
	/** ランキングセレクタを表示 */
	private void showRankingFragment(){
		final String tag = RankingFragment.getFragmentTag();
		Fragment fragment = findChildFragmentByTag(tag);
		if(fragment==null){
			fragment = RankingFragment.newInstance();
		}
		addView(R.id.layout_friend_content, fragment, tag);
		
		// 現在のFragmentを探し、UIを更新
		post(new Runnable() {
			@Override
			public void run() {
				updateCurrentFragment();
			}
		});
	}
	
	/** 最新ステータスセレクタを表示 */
	private void showRecentStatusFragment(){
		final String tag = RecentStatusFragment.getFragmentTag();
		Fragment fragment = findChildFragmentByTag(tag);
		if(fragment==null){
			fragment = RecentStatusFragment.newInstance();
		}
		addView(R.id.layout_friend_content, fragment, tag);
		
		post(new Runnable() {
			@Override
			public void run() {
				updateCurrentFragment();
			}
		});
	}
	
	/** Facebookにログイン */
	private void loginFacebook(){
		fbManager.showLoginDialog(getSherlockActivity());
		// The login dialog shown just before is dismissed in the callback whatever the outcome.
		fbManager.login(new FacebookCallbacks.FacebookLoginCallback() {
			@Override
			public void loginDidFinished(boolean isLogin, GraphUser user) {
				fbManager.dismissLoginDialog();
				if(isLogin){
					showRankingFragment();
					// After a fresh login the chain starts at the friend list, skipping
					// updateMyInfo and leaving the stored update time unchanged.
					updateFriendList();
				}else{
					final AlertDialogParams params = new AlertDialogParams();
					params.setTitle(R.string.facebook_login_error_title);
					params.setMessage(R.string.facebook_login_error_message);
					params.setPositive(R.string.retry);
					params.setNegative(R.string.cancel);
					// The tag lets onClickAlertDialog tell which dialog was answered.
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
				switch(tag){
				case ALERT_DIALOG_FACEBOOK_LOGIN_ERROR:	// Facebookログイン失敗した場合
					// Only the positive button retries; the negative button just closes the
					// dialog.
					if(which==AlertDialogFragment.BUTTON_POSITIVE){	// リトライ
						loginFacebook();
					}
					break;
				}
			}
		};
	}
	
	/** 自分の情報を取得 */
	private void updateMyInfo(){
		fbManager.getMyInfo(new FacebookCallbacks.FacebookGetMyInfoCallback() {
			@Override
			public void getMyInfoDidFinished(boolean success, GraphUser data) {
				if(success){
					updateFriendList();
				}else{
					// On failure the method calls itself again, so the chain moves on only once
					// getMyInfo succeeds.
					updateMyInfo();
				}
			}
		});
	}
	
	/** 友達のリストを取得。成功したら、友達のステータスを取得 */
	private void updateFriendList(){
		fbManager.getFriendList(new FacebookCallbacks.FacebookGetFriendListCallback() {
			@Override
			public void getFriendListDidFinished(boolean success, Map<String, GraphUser> data) {
				if(success){
					updateFriendInfo();
				}else{
					// Repeats the friend-list request until it succeeds, then moves on to the
					// statuses.
					updateFriendList();
				}
			}
		});
	}
	
	/** 友達のステータスを取得。成功したら、表示しているセレクタを更新 */
	private void updateFriendInfo(){
		fbManager.getFriendInfo(new FacebookCallbacks.FacebookGetFriendInfoCallback() {
			@Override
			public void getFriendInfoDidFinished(boolean success, Map<String, Object> result) {
				// A failed status fetch is not repeated, unlike the two earlier steps, and leaves
				// the shown list as it was.
				if(success){
					updateCurrentFragment();
				}
			}
		});
	}

	/** 現在表示しているセレクタを更新 */
	private void updateCurrentFragment(){
		// Ranking is looked up first, then recent status; both must extend FriendStatusFragment
		// for the cast, and when neither is present nothing is updated.
		FriendStatusFragment statusFragment = (FriendStatusFragment) findChildFragmentByTag(RankingFragment.getFragmentTag());
		if(statusFragment==null){
			statusFragment = (FriendStatusFragment) findChildFragmentByTag(RecentStatusFragment.getFragmentTag());
		}
		if(statusFragment!=null){
			statusFragment.updateFriendStatusList();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		// Invite opens the share flow; home, settings and help go to the default handling; any
		// other item returns false.
		switch(item.getItemId()){
		
		// 友達を招待を選択
		case R.id.option_menu_friend_invate:
			ShareManager.share(this, getString(R.string.friend_invite),
					getString(R.string.share_subject),
					getString(R.string.friend_invite_text),
					Config.googlePlayUrl(),
					R.drawable.share_image);
			consumed = true;
			break;
			
			// デフォルトの処理へ
		case android.R.id.home:
		case R.id.option_menu_settings:
		case R.id.option_menu_help:
			consumed = super.onOptionsItemSelected(item);
			break;
		}
		return consumed;
	}
	
	/**
	 * Returns the onClickButton listener inherited from ZeroWorkoutFragment, so
	 * FacebookLoginFragment can forward its login button click here.
	 */
	public View.OnClickListener getOnClickButtonListener(){
		return onClickButton;
	}
	
	/** 友達Fragmentのタグを取得 */
	public static String getFragmentTag(){
		return FRIEND_FRAGMENT;
	}

}
