/*
 * Shows the friends' recent-status list inside a friend screen and passes navigation to the parent
 * FriendFragment. onActivityCreated builds the background, button and list and takes the shared
 * FacebookManager. updateFriendStatusList later fills the adapter, so it needs onActivityCreated
 * to have run first. A Ranking button tap, or a left-to-right flick on the background image, calls
 * the parent's click listener. onDestroyView detaches the list and frees the bitmaps it created.
 */
package jp.valrevio.workout.fragment.friend.recentstatus;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.ListView;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.friend.FriendFragment;
import jp.valrevio.workout.fragment.friend.FriendStatusFragment;
import jp.valrevio.workout.utils.FacebookManager;

/**
 * 最近状態0が完了したフレンドに関するListViewを持ちます.
 */
public class RecentStatusFragment extends FriendStatusFragment {
    /** RecentStatusFragmentタグ名 */
    private static final String RECENT_STATUS_FRAGMENT = "RecentStatusFragment";

    /** 背景画像のImageView */
    private ImageView imageBackground;
    /** ListView */
    private ListView listRecent;
    /** タッチを開始した場所 */
    private PointF posBegin;

    /** 最近状態0アダプター */
    private RecentAdapter adapterRecentStatus;
    /** Facebook管理クラス */
    private FacebookManager fbManager;
    /** 背景ビットマップ */
    private Bitmap bgBitmap;

    /**
     * コンストラクタです.
     */
    public RecentStatusFragment() {
        super();
    }

    /**
     * RecentStatusFragmentを生成して返します.
     * 
     * @return RecentStatusFragment
     */
    public static RecentStatusFragment newInstance() {
        return new RecentStatusFragment();
    }

    /**
     * Viewを初期化します.
     * 
     * @param savedInstanceState Bundle
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.view.setBackgroundColor(Color.TRANSPARENT);

        final ImageView imageBird = (ImageView)findViewById(R.id.image_bird);
        imageBird.setImageBitmap(Config.getBitmap(R.drawable.bird));

        // ボタンの初期化
        setupButton(R.id.btn_ranking, R.drawable.paper_05, 0);

        this.imageBackground = (ImageView)findViewById(R.id.image_recent);
        // The bitmap reference is kept so onDestroyView can recycle it once the image view lets go
        // of it.
        imageBackground.setImageBitmap(this.bgBitmap = Config.getBitmap(R.drawable.paper_04));

        this.listRecent = (ListView)findViewById(R.id.list_recent_status);
        this.listRecent.setScrollingCacheEnabled(false);
        // The adapter is kept in a field for updateFriendStatusList and onDestroyView.
        this.listRecent.setAdapter(this.adapterRecentStatus = new RecentAdapter());

        // Flicks are detected on the background image, not on the list.
        findViewById(R.id.image_recent).setOnTouchListener(onTouchView);

        // FacebookManagerのインスタンスを取得
        this.fbManager = FacebookManager.sharedManager();
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_main_fragment_friend_recent_status;
    }

    @Override
    protected String beforeView() {
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The list is detached before the icons are recycled so it can no longer draw them.
        this.listRecent.setAdapter(null);
        this.adapterRecentStatus.recycleBitmap();

        this.imageBackground.setImageBitmap(null);
        // The image view is cleared above before this bitmap is recycled, so it no longer draws
        // it.
        this.bgBitmap.recycle();
    }

    @Override
    public void updateFriendStatusList() {
        // Each call replaces the whole list with FacebookManager's current recent-status data.
        adapterRecentStatus.updateListView(fbManager.getFriendRecentStatusData());
    }

    /*
     * (非 Javadoc)
     * @see
     * jp.valrevio.workout.component.ZeroWorkoutFragment#onClickButton()
     */
    @Override
    protected OnClickListener onClickButton() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.btn_ranking:
                    // Rankingボタン選択時の処理
                    final FriendFragment parent = (FriendFragment)getParentFragment();
                    // The parent's listener gets the same button view, so it sees the btn_ranking
                    // id.
                    parent.getOnClickButtonListener().onClick(v);
                    break;
                default:
                    break;
                }
            }
        };
    }

    /** タッチリスナー */
    private OnTouchListener onTouchView = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true for ACTION_DOWN keeps the following MOVE events coming to this
            // listener.
            boolean handled = true;

            final PointF pos = new PointF(event.getX(), event.getY());

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each press stores a new start point that checkFlick measures from.
                posBegin = pos;
                break;

            case MotionEvent.ACTION_MOVE:
                // Once a touch: the start point is cleared until the next down.
                if (posBegin != null && checkFlick(pos)) {
                    posBegin = null;
                    final FriendFragment parent = (FriendFragment)getParentFragment();
                    // The parent's listener gets the touched background view, not a button.
                    parent.getOnClickButtonListener().onClick(v);
                    // After a flick the event is reported as not handled.
                    handled = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                // 何もしない
                handled = false;
                break;

            default:
                handled = false;
                break;
            }

            return handled;
        }
    };

    /**
     * フリックの閾値を超えたかどうか判断します.
     * 
     * @param pos 現在の位置
     * @return 左から右へのフリックと判定したらtrue
     */
    private boolean checkFlick(PointF pos) {
        // Example: start at (100, 200) and now at (125, 210) gives distX 25 and distY 10; 25 is
        // over 20, the move is mostly horizontal and x grew, so it is a flick. Moving to (75, 210)
        // instead returns false.
        boolean isFlick = false;

        final float distX = Math.abs(this.posBegin.x - pos.x);
        final float distY = Math.abs(this.posBegin.y - pos.y);

        final float ABS_THRESHOLD = 20.0f;

        final float maxMove = Math.max(distX, distY);

        // A move of exactly 20 pixels does not count; it must exceed the threshold.
        if (maxMove > ABS_THRESHOLD) {
            // X軸方向の動きか
            if (distX > distY) {
                // 左から右への動きであればフリックと判定
                if (pos.x > this.posBegin.x) {
                    isFlick = true;
                }
            }
        }

        return isFlick;
    }

    /**
     * RecentStatusFragmentのfragmentタグ名を返します.
     * 
     * @return RecentStatusFragmentのfragmentタグ名
     */
    public static String getFragmentTag() {
        return RECENT_STATUS_FRAGMENT;
    }
}
