package jp.valrevio.workout.fragment.friend;

import jp.valrevio.workout.component.ZeroWorkoutFragment;

/**
 * 友達のステータスを表示するFragmentが継承するクラス
 */
public abstract class FriendStatusFragment extends ZeroWorkoutFragment{
	
	/** 友達一覧を更新し、リストに表示 */
	public abstract void updateFriendStatusList();

}
