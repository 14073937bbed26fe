/*
 * Child fragment shown inside FriendFragment while the user is not logged in to Facebook. It sets
 * up a login button on a transparent background and forwards that button's clicks to the parent
 * FriendFragment, which performs the login.
 */
package jp.valrevio.workout.fragment.friend.login;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.fragment.friend.FriendFragment;

public class FacebookLoginFragment extends ZeroWorkoutFragment{
	
	private static final String FACEBOOK_LOGIN_FRAGMENT = "FacebookLoginFragment";
	
	/** インスタンス化 */
	public static FacebookLoginFragment newInstance(){
		return new FacebookLoginFragment();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Transparent so the parent's background image shows behind the login button.
		this.view.setBackgroundColor(Color.TRANSPARENT);
		setupButton(R.id.btn_login_facebook, R.drawable.button_blue, R.drawable.button_blue_touch);
	}
	
	@Override
	protected int layoutId() {
		return R.layout.activity_main_fragment_friend_facebook_login;
	}
	
	@Override
	protected View.OnClickListener onClickButton() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.btn_login_facebook:
					// Assumes the parent is a FriendFragment; the same view is passed on so the
					// parent's switch matches btn_login_facebook.
					final FriendFragment parent = (FriendFragment) getParentFragment();
					parent.getOnClickButtonListener().onClick(v);
					break;
				}
			}
		};
	}
	
	public View.OnClickListener getOnClickButtonListener(){
		return onClickButton;
	}
	
	@Override
	protected String beforeView() {
		return null;
	}
	
	/** Facebookログインフラグメントタグを取得 */
	public static String getFragmentTag(){
		return FACEBOOK_LOGIN_FRAGMENT;
	}

}
