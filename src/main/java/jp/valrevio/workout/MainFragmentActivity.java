/*
 * Hosts the app's single content area and the slide-out navigation drawer that swaps fragments
 * into it, plus the drawer's recommended-apps list and menu advertisement. onCreate initializes
 * the shared managers, builds each drawer entry's icons into three parallel arrays indexed by the
 * DRAWER_INDEX constants, and shows the splash fragment. changeView and setView then replace the
 * fragment in content_view and keep selectedDrawerIndex in step with the highlighted entry. The
 * menu ad is a web page from dataManager.menuAdsUrl(), or an image fetched through the aSuiro
 * client when that URL is empty, and the drawer's open and close callbacks refresh and report it.
 * While the activity is resumed, a timer logs memory use every ten seconds.
 */
package jp.valrevio.workout;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBarDrawerToggle;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bumptech.glide.Glide;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ateam.a.suiro.listener.OnGetAdListener;
import jp.co.ateam.a.suiro.model.ASuiroAd;
import jp.co.ateam.app.link.net.listener.OnGetMenuItemListener;
import jp.co.ateam.app.link.net.model.MenuItem;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.calendar.CalendarFragment;
import jp.valrevio.workout.fragment.column.ColumnFragment;
import jp.valrevio.workout.fragment.exercises.select.ExercisesSelectFragment;
import jp.valrevio.workout.fragment.friend.FriendFragment;
import jp.valrevio.workout.fragment.question.QuestionFragment;
import jp.valrevio.workout.fragment.setting.SettingFragment;
import jp.valrevio.workout.fragment.splash.SplashFragment;
import jp.valrevio.workout.fragment.workout.set.SetWorkoutFragment;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ExercisesManager;
import jp.valrevio.workout.utils.FacebookManager;
import jp.valrevio.workout.utils.IABManager;
import jp.valrevio.workout.utils.ReminderManager;
import jp.valrevio.workout.utils.SoundManager;
import jp.valrevio.workout.utils.ZwASuiroClient;
import jp.valrevio.workout.utils.ZwAppLinkNetClient;
import jp.valrevio.workout.utils.loader.FacebookImageLoader;

public class MainFragmentActivity extends SherlockFragmentActivity {

	/***********************************************************
	 * Static Constants
	 ***********************************************************/
	private static final int	NUM_DRAWER_INDEX		= 6;			// Navigation DrawarView の表示個数
	/**
	 * Each index selects the same entry in drawerText, drawerDrawable and selectedDrawerDrawable,
	 * and is the value selectedDrawerIndex holds.
	 */
	private static final int	DRAWER_INDEX_WORKOUT	= 0;			// トレーニング画面
	private static final int	DRAWER_INDEX_EXERCISE	= 1;			// エクササイズ一覧画面
	private static final int	DRAWER_INDEX_CALENDAR	= 2;			// カレンダー画面
	private static final int	DRAWER_INDEX_FRIEND		= 3;			// フレンド画面
	private static final int	DRAWER_INDEX_SETTINGS	= 4;			// 設定画面
	private static final int	DRAWER_INDEX_COLUMN		= 5;			// コラム画面

	/***********************************************************
	 * Member Variables
	 ***********************************************************/
	private MainFragmentActivity   				mActivity;				// 自クラスのインスタンス
	private DataManager     					dataManager;			// DataManager のインスタンス
	private FacebookManager     				facebookManager;		// FacebookManager のインスタンス
	private IABManager     						iabManager;				// IABManager のインスタンス

	// Navigation Drawer
	private DrawerLayout    				    drawerLayout;			// DrawerLayout
	/**
	 * Parallel to the two drawable arrays below; changeView swaps an entry between its state-list
	 * drawable when unselected and its selected bitmap when highlighted.
	 */
	private TextView        				    drawerText[];			// NavigationDrawerのテキスト一覧
	private StateListDrawable 					drawerDrawable[];		// ステート付きのDrawerDrawable
	private BitmapDrawable    					selectedDrawerDrawable[];// 選択時のDrawerDrawable
	private ActionBarDrawerToggle   			actionBarDrawerToggle;	// DrawerToggle
	/**
	 * Starts at DRAWER_INDEX_WORKOUT; onBackPressed reads it to send back presses on the column
	 * screen to the column fragment.
	 */
	private int             					selectedDrawerIndex;	// 選択中のDrawerIndex
	// Web of Menu Ad
	private WebView 							webView;				// メニューの広告を表示するWebView
	private ImageView 							menuView;				// メニューの広告を表示するImageView
	/**
	 * Reset to true when a page starts loading and set false by onReceivedError; onPageFinished
	 * and createMenuAd read it to choose between the web view and the image view.
	 */
	private Boolean 							isLoadWebView = true;	//webviewが読み込めたかフラグ
	private ZwASuiroClient 						mASuiroClient;		//aSuiro広告ライブラリ
	/**
	 * Non-null once an ad has been received; createMenuAd stops requesting ads while it is set.
	 */
	private ASuiroAd 							mAd;
	/**
	 * String form of the ad's id, used for impression and click reports; null until an ad arrives.
	 */
	private String 								mAdId;
	/**
	 * Reset to null before each decode, so an empty or unreadable image leaves the image view
	 * unchanged.
	 */
	private Bitmap 								mAdBitmap;

	// ログ計測用タイマー
	private Timer           					logTimer;				// ログ計測用のタイマー
	/**
	 * Both timer fields are null while logging is stopped; startLogTimer tests logTimer for that.
	 */
	private TimerTask       					logTask;				// ログ計測用のタイマータスク

	/* 推奨アプリ */
	private ZwAppLinkNetClient		 			appLinkNetClient;
	/**
	 * Set by the fetch callback; linkApp indexes it with the position stored as each drawer row's
	 * tag.
	 */
	private List<MenuItem>			 			mMenuItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Held so the anonymous drawer-toggle and click listeners can pass this activity to the
		// aSuiro client.
		mActivity = this;
		/*************************************************
		 * ログ計測開始
		 *************************************************/
		startLogTimer();

		/*************************************************
		 * 初期化処理
		 *************************************************/
		Config.initialize(this);            							// アプリ設定の初期化
		// dataManager supplies the user id, the menu-ad URL and the review flag used below;
		// iabManager receives billing results and is torn down in onDestroy.
		dataManager = DataManager.initialize(this);						// Data 機能の初期化
		SoundManager.initialize(this);                                  // サウンド機能の初期化
		ReminderManager.initialize(this);								// 通知機能の初期化
		ExercisesManager.initialize(this);								// エクササイズ機能の初期化
		FacebookImageLoader.initialize(this);							// Facebookイメージローダー機能の初期化
		iabManager = IABManager.initialize(this);						// 課金機能の初期化

		// Facebook 機能の初期化
		facebookManager = FacebookManager.sharedManager();
		facebookManager.initialize(this);

		/*************************************************
		 * Activity 初期化処理
		 *************************************************/
		// Action Bar の変更
		ActionBar actionBar = getSupportActionBar();
		// Inflated through Config, which has been initialized above; the action bar starts hidden
		// with this custom layout in place of the title.
		RelativeLayout actionBarLayout = (RelativeLayout)Config.getLayout(R.layout.activity_main_action_bar);
		actionBar.hide(); // 一度隠す
		actionBar.setDisplayShowCustomEnabled(true); 					// カスタムレイアウト対応
		actionBar.setDisplayShowTitleEnabled(false);                    // タイトル非表示
		actionBar.setCustomView(actionBarLayout);                       // カスタムレイアウトに変更

		// Navigation Drawarに表示するテキストViewの取得

		drawerText = new TextView[NUM_DRAWER_INDEX];
		drawerDrawable = new StateListDrawable[NUM_DRAWER_INDEX];
		selectedDrawerDrawable = new BitmapDrawable[NUM_DRAWER_INDEX];

		// 「TRAINING」表示の設定
		TextView workoutText = (TextView) findViewById(R.id.workout_text);
		workoutText.setOnClickListener(onClickNavigationItem);
		// Only this entry starts with white text and the selected background, because
		// selectedDrawerIndex begins at DRAWER_INDEX_WORKOUT.
		workoutText.setTextColor(Config.getColor(R.color.white));
		workoutText.setBackgroundResource(R.drawable.navigation_drawar_cell_selected);
		workoutText.setTypeface(Config.getItalicZeroTypeFace());
		// アイコンの設定
		StateListDrawable workoutDrawable = new StateListDrawable();
		// The pressed state and the selected look share this one bitmap instance, which changeView
		// also applies when the entry is chosen; the other entries follow the same pattern.
		BitmapDrawable selectedWorkoutDrawable = new BitmapDrawable(getResources(), Config.getBitmap(R.drawable.workout_off));
		workoutDrawable.addState(new int[]{ android.R.attr.state_pressed },      selectedWorkoutDrawable);
		workoutDrawable.addState(new int[]{-android.R.attr.state_pressed }, new BitmapDrawable(getResources(), Config.getBitmap(R.drawable.workout_on)));
		// Unlike the other entries, this one starts with the selected bitmap instead of the state
		// list; changeView restores the state list once another entry is chosen.
		workoutText.setCompoundDrawablesWithIntrinsicBounds(selectedWorkoutDrawable, null, null, null);
		// 配列に保持
		drawerText[DRAWER_INDEX_WORKOUT] = workoutText;
		drawerDrawable[DRAWER_INDEX_WORKOUT] = workoutDrawable;
		selectedDrawerDrawable[DRAWER_INDEX_WORKOUT] = selectedWorkoutDrawable;

		// 「EXERCISES」表示の設定
		TextView exerciseText = (TextView) findViewById(R.id.exercise_text);
		exerciseText.setOnClickListener(onClickNavigationItem);
		exerciseText.setTypeface(Config.getItalicZeroTypeFace());
		// アイコンの設定
		StateListDrawable exerciseDrawable = new StateListDrawable();
		BitmapDrawable selectedExerciseDrawable = new BitmapDrawable(getResources(), Config.getBitmap(R.drawable.exercise_off));
		exerciseDrawable.addState(new int[]{ android.R.attr.state_pressed },      selectedExerciseDrawable);
		exerciseDrawable.addState(new int[]{-android.R.attr.state_pressed }, new BitmapDrawable(getResources(), Config.getBitmap(R.drawable.exercise_on)));
		exerciseText.setCompoundDrawablesWithIntrinsicBounds(exerciseDrawable, null, null, null);
		// 配列に保持
		drawerText[DRAWER_INDEX_EXERCISE] = exerciseText;
		drawerDrawable[DRAWER_INDEX_EXERCISE] = exerciseDrawable;
		selectedDrawerDrawable[DRAWER_INDEX_EXERCISE] = selectedExerciseDrawable;

		// 「CALENDAR」表示の設定
		TextView calendarText = (TextView) findViewById(R.id.calendar_text);
		calendarText.setOnClickListener(onClickNavigationItem);
		calendarText.setTypeface(Config.getItalicZeroTypeFace());
		// アイコンの設定
		StateListDrawable calendarDrawable = new StateListDrawable();
		BitmapDrawable selectedCalendarDrawable = new BitmapDrawable(getResources(),Config.getBitmap(R.drawable.calendar_off));
		calendarDrawable.addState(new int[]{ android.R.attr.state_pressed },      selectedCalendarDrawable);
		calendarDrawable.addState(new int[]{-android.R.attr.state_pressed }, new BitmapDrawable(getResources(), Config.getBitmap(R.drawable.calendar_on)));
		calendarText.setCompoundDrawablesWithIntrinsicBounds(calendarDrawable, null, null, null);
		// 配列に保持
		drawerText[DRAWER_INDEX_CALENDAR] = calendarText;
		drawerDrawable[DRAWER_INDEX_CALENDAR] = calendarDrawable;
		selectedDrawerDrawable[DRAWER_INDEX_CALENDAR] = selectedCalendarDrawable;

		// 「FRIEND」表示の設定
		TextView friendText = (TextView) findViewById(R.id.friend_text);
		friendText.setOnClickListener(onClickNavigationItem);
		friendText.setTypeface(Config.getItalicZeroTypeFace());
		// アイコンの設定
		StateListDrawable friendDrawable = new StateListDrawable();
		BitmapDrawable selectedFriendDrawable = new BitmapDrawable(getResources(), Config.getBitmap(R.drawable.friend_off));
		friendDrawable.addState(new int[]{ android.R.attr.state_pressed },      selectedFriendDrawable);
		friendDrawable.addState(new int[]{-android.R.attr.state_pressed }, new BitmapDrawable(getResources(), Config.getBitmap(R.drawable.friend_on)));
		friendText.setCompoundDrawablesWithIntrinsicBounds(friendDrawable, null, null, null);
		// 配列に保持
		drawerText[DRAWER_INDEX_FRIEND] = friendText;
		drawerDrawable[DRAWER_INDEX_FRIEND] = friendDrawable;
		selectedDrawerDrawable[DRAWER_INDEX_FRIEND] = selectedFriendDrawable;

		// 「SETTINGS」表示の設定
		TextView settingsText = (TextView) findViewById(R.id.settings_text);
		settingsText.setOnClickListener(onClickNavigationItem);
		settingsText.setTypeface(Config.getItalicZeroTypeFace());
		// アイコンの設定
		StateListDrawable settingsDrawable = new StateListDrawable();
		BitmapDrawable selectedSettingsDrawable = new BitmapDrawable(getResources(), Config.getBitmap(R.drawable.settings_off));
		settingsDrawable.addState(new int[]{ android.R.attr.state_pressed },      selectedSettingsDrawable);
		settingsDrawable.addState(new int[]{-android.R.attr.state_pressed }, new BitmapDrawable(getResources(), Config.getBitmap(R.drawable.settings_on)));
		settingsText.setCompoundDrawablesWithIntrinsicBounds(settingsDrawable, null, null, null);
		// 配列に保持
		drawerText[DRAWER_INDEX_SETTINGS] = settingsText;
		drawerDrawable[DRAWER_INDEX_SETTINGS] = settingsDrawable;
		selectedDrawerDrawable[DRAWER_INDEX_SETTINGS] = selectedSettingsDrawable;

		//「COLUMN」
		TextView columnText = (TextView)findViewById(R.id.column_text);
		columnText.setOnClickListener(onClickNavigationItem);
		columnText.setTypeface(Config.getItalicZeroTypeFace());
		// アイコンの設定
		StateListDrawable columnDrawable = new StateListDrawable();
		BitmapDrawable selectedColumnDrawable = new BitmapDrawable(getResources(), Config.getBitmap(R.drawable.column_off));
		columnDrawable.addState(new int[]{ android.R.attr.state_pressed }, selectedColumnDrawable);
		columnDrawable.addState(new int[]{ -android.R.attr.state_pressed}, new BitmapDrawable(getResources(), Config.getBitmap(R.drawable.column_on)));
		columnText.setCompoundDrawablesWithIntrinsicBounds(columnDrawable, null, null, null);
		// 配列に保持
		drawerText[DRAWER_INDEX_COLUMN] = columnText;
		drawerDrawable[DRAWER_INDEX_COLUMN] = columnDrawable;
		selectedDrawerDrawable[DRAWER_INDEX_COLUMN] = selectedColumnDrawable;
		// DRAWER_INDEX_COLUMN は非表示
		if (Config.isLocaleJapan())
			columnText.setVisibility(View.GONE);
		else
			columnText.setVisibility(View.GONE);

		// 推奨アプリ、よくある質問 (日本の時のみ表示する。Android4.0未満ではよくある質問を表示しない)
		if (Config.isLocaleJapan()) {
			// The recommended-apps list is fetched only in the Japanese locale, so
			// appLinkNetClient stays null otherwise; fetchMenuItem adds the rows asynchronously.
			appLinkNetClient = ZwAppLinkNetClient.sharedClient();
			fetchMenuItem();
		}

        // The recommended-apps and FAQ sections, each with its header, are shown only in the
        // Japanese locale.
        LinearLayout layoutAppLink = (LinearLayout)findViewById(R.id.layout_app_link);
		TextView textHead2 = (TextView)findViewById(R.id.text_head_2);

		LinearLayout layoutQuestion = (LinearLayout) findViewById(R.id.layout_question);
		layoutQuestion.setOnClickListener(onClickNavigationQuestion);
		ImageView imgQuestion = (ImageView) findViewById(R.id.image_question);
		imgQuestion.setImageBitmap(Config.getBitmap(R.drawable.icon_question));
		TextView textHead3 = (TextView)findViewById(R.id.text_head_3);


        if (Config.isLocaleJapan()){
        	layoutAppLink.setVisibility(View.VISIBLE);
        	textHead2.setVisibility(View.VISIBLE);
			layoutQuestion.setVisibility(View.VISIBLE);
			textHead3.setVisibility(View.VISIBLE);
        }else {
        	layoutAppLink.setVisibility(View.GONE);
			textHead2.setVisibility(View.GONE);
			layoutQuestion.setVisibility(View.GONE);
			textHead3.setVisibility(View.GONE);
		}

	    // Placed after the locale block so that it overrides the VISIBLE set there for the FAQ row
	    // and its header.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			layoutQuestion.setVisibility(View.GONE);
			textHead3.setVisibility(View.GONE);
		}

		mASuiroClient = ZwASuiroClient.sharedClient();
		// Set up before createMenuAd below, which may request an ad through this client.
		mASuiroClient.setup(this,"10",dataManager.userId());
		webView = (WebView)this.findViewById(R.id.detail_view);
		menuView = (ImageView)this.findViewById(R.id.menu_view);

		menuView.setOnClickListener(onClickMenuAdsImage);
		// The image view is shown first; createMenuAd switches to the web view only when a menu-ad
		// URL is configured.
		setMenuAdVisibility(View.GONE, View.VISIBLE);

		createMenuAd();

		/*************************************************
		 * 画面セットアップ処理
		 *************************************************/
		selectedDrawerIndex = DRAWER_INDEX_WORKOUT;
		//set listener to draw spaces
		findViewById(R.id.space_layout).setOnClickListener(onClickNavigationItem);

		/*************************************************
		 * 画面表示の準備
		 *************************************************/
		// ナビゲーションドロワー
		drawerLayout = (DrawerLayout)findViewById(R.id.container); // Activity 全体

		// setup custom back button
		actionBarDrawerToggle = new ActionBarDrawerToggle(this, actionBar, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {
				// Each close retries the ad: with no web URL and no ad held it requests an aSuiro
				// ad, otherwise it re-shows the web view only if the last load succeeded.
				createMenuAd();

			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView) {
				// Each full open logs an analytics event and, once an ad id is known, sends one
				// impression.
				sendAnalyticsInfo("スライドメニュー","開ききった時","");
				//adview のインプレション
				if (mASuiroClient != null && mAdId != null) mASuiroClient.sendAdImp(mActivity,mAdId, "30");
			}
		};
		drawerLayout.setDrawerListener(actionBarDrawerToggle);

		// 最初はスプラッシュ画面
		FragmentManager fm = getSupportFragmentManager();
		// A fragment already registered under the splash tag is reused instead of building a
		// second instance, for example after the activity is recreated.
		String tag = SplashFragment.getFragmentTag();
		Fragment splash = fm.findFragmentByTag(tag);
		if(splash == null){
			splash = SplashFragment.newInstance();
		}
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.content_view, splash, tag);
		// This transaction adds no back-stack entry.
		ft.commit();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Frees Glide's in-memory image cache when the system reports low memory.
		Glide.get(this).clearMemory();
	}

	/*************************************************
	 * 推奨アプリ用のメソッド
	 *************************************************/
	 // MenuItem一覧取得
    private void fetchMenuItem() {
        // Captured for Glide.with, because inside the listener and the Runnable, this refers to
        // those objects.
        final MainFragmentActivity activity = this;

        appLinkNetClient.getMenuItem(new OnGetMenuItemListener() {
            @Override
            public void onSuccess(List<MenuItem> menuItems) {
                // Kept so that linkApp can look up a tapped row by its position.
                mMenuItems = menuItems;
                int i = 0;
                for (MenuItem menu_item : menuItems) {
                	// Copied into finals for the posted Runnable; index is the item's position in
                	// menuItems and becomes the row's tag.
                	final int index = i;
                    final String title = menu_item.getTitle();
                    final String caption = menu_item.getCaption();
                    final String icon_url = menu_item.getIconUrl();

                    // The new Handler is bound to the Looper of the thread running onSuccess, so
                    // the view work runs on that thread's queue; the Runnables are posted in list
                    // order and run in that order.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout layout = (LinearLayout) findViewById(R.id.layout_app_link);
                            View view = getLayoutInflater().inflate(R.layout.drawer_app_link, null);
                            // Rows are only appended, so each successful fetch adds to any rows
                            // already in the layout.
                            layout.addView(view);

                            view.setTag(index);
                            view.setOnClickListener(onClickNavigationApp);

                            TextView text_caption = (TextView) view.findViewById(R.id.text_caption);
                            text_caption.setText(caption);

                            TextView text_title = (TextView) view.findViewById(R.id.text_title);
                            text_title.setText(title);

                            // With an empty icon URL the row keeps the icon from its layout.
                            if (!icon_url.isEmpty()) {
                            ImageView image_icon = (ImageView) view.findViewById(R.id.image_icon);
                            Glide.with(activity).load(icon_url).into(image_icon);
                            }
                        }
                    });
                    i++;
                }
            }

            @Override
            public void onFailure(int statusCode, String body) {
                // A failure reaches only the base listener, so no rows are added and mMenuItems
                // keeps its earlier value.
                super.onFailure(statusCode, body);
            }

        }, "zero-workout-android");
    }

	/*************************************************
	 * メニュー広告用のメソッド web or 画像
	 *************************************************/
	private void setMenuAdVisibility(int visibleWebView,int visibleImageView) {

		// Callers pass opposite values so that only one of the two ad views is shown.
		webView.setVisibility(visibleWebView);
		menuView.setVisibility(visibleImageView);
	}


	/*************************************************
	 * Analyticsのイベント送信用メソッド
	 *************************************************/
	public void sendAnalyticsInfo(String category,String action,String label) {
		String trackingId = "UA-XXXXXXXX-X";

		// Gets the Google Analytics singleton object.
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		// The tracker is looked up on every call; events carry no value, and callers pass an empty
		// label when none applies.
		Tracker gaTracker = analytics.getTracker(trackingId);
		gaTracker.send(MapBuilder.createEvent(category, action, label, null).build());
	}

	/*************************************************
	 * メニュー広告用のメソッド
	 *************************************************/

	@SuppressLint("SetJavaScriptEnabled")
	private void createMenuAd(){

		Log.d("test","create menu");

		// With no menu-ad URL the image ad is used, and it is requested only while none has been
		// received, so once mAd is set later calls do nothing.
		if(TextUtils.isEmpty(dataManager.menuAdsUrl())){
			if(mAd == null){
				aSuiroAdvertisements();
			}
		} else {
			// After a failed load the image view stays.
			if (isLoadWebView) setMenuAdVisibility(View.VISIBLE, View.GONE);
			// An empty URL means nothing has been loaded yet, so the listener, client and settings
			// are installed once. Later calls only make the web view visible, unless it failed.
			if (TextUtils.isEmpty(webView.getUrl())) {
				Log.d("test","webviwe 作成");
				// Keeps the web view at a 0.6 height-to-width ratio plus 3 pixels: a width of 1080
				// gives ceil(648.0) + 3 = 651. The width check ends the cycle, because after
				// setLayoutParams the next layout pass finds lp.width equal to the width.
				webView.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
								if (webView.getWidth() != lp.width) {
									lp.width = webView.getWidth();
									lp.height = (int)Math.ceil(0.6f * webView.getWidth())+3;
									webView.setLayoutParams(lp);
								}
							}
						});

				// Only the menu-ad URL itself is handed to an external app; any other link
				// followed inside the page loads in this web view.
				webView.setWebViewClient(new WebViewClient() {

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						if (TextUtils.equals(url, dataManager.menuAdsUrl())) {
							//外部リンクを呼ぶ
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							// Reloads the ad page in the drawer after the link has been handed to
							// another app.
							view.reload();
							return true;
						}
						return false;
					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						// Reset at every start so that an error on an earlier load does not hide a
						// later successful one.
						isLoadWebView = true;

					}

					@Override
					public void onPageFinished(WebView view, String url) {
						// If onReceivedError cleared the flag during this load, the image view is
						// shown instead of the web view.
						super.onPageFinished(view, url);
						//webviewが読み込めた
						if(isLoadWebView){
							setMenuAdVisibility(View.VISIBLE, View.GONE);
						} else {
							setMenuAdVisibility(View.GONE, View.VISIBLE);
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description,
					                            String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
						//webviewが読み込めなかった
						isLoadWebView = false;
					}

				});

				// Overview mode zooms the page out to the view's width, and JavaScript is enabled
				// for the ad page.
				WebSettings setting = webView.getSettings();
				setting.setLoadWithOverviewMode(true);
				setting.setJavaScriptEnabled(true);

				// スクロールバーを消す
				webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				// The cache, including files on disk, is cleared before this first load so the ad
				// page is fetched fresh.
				webView.clearCache(true);
				webView.loadUrl(dataManager.menuAdsUrl());

			}

		}
	}

	private void aSuiroAdvertisements(){

		// Created on the calling thread, so the bitmap is applied to menuView on that thread's
		// queue whichever thread runs onSuccess.
		final Handler handler = new Handler();

		if(mASuiroClient!=null){
			mASuiroClient.getAdvertisement(new OnGetAdListener(){

				@Override
				public void onSuccess(ASuiroAd ad) {
					super.onSuccess(ad);

					// A null ad changes nothing, so any earlier ad and image stay in place.
					if(ad != null){

						mAd = ad;
						mAdId = String.valueOf(mAd.getAdId());
						// Cleared first so that an empty image URL or a failed read reaches the
						// Runnable below as null, and menuView keeps its current image.
						mAdBitmap = null;
						URL url;
						InputStream istream;
						try {
							if(TextUtils.isEmpty(mAd.getImageUrl())){
							} else {
								url = new URL(mAd.getImageUrl());
								istream = url.openStream();
								// decodeStream returns null when the data is not a decodable
								// image, which the null check in the Runnable also covers.
								mAdBitmap = BitmapFactory.decodeStream(istream);
								istream.close();
							}
						} catch (IOException e) {
							// An IOException is only printed; mAd and mAdId stay set, so clicks
							// and impressions still go to this ad.
							e.printStackTrace();
						}

						handler.post(new Runnable(){
							@Override
							public void run() {
								if (mAdBitmap != null) menuView.setImageBitmap(mAdBitmap);
							}
						});

					}
				}

				@Override
				public void onFailure(int statusCode, String body) {
					// A failed request leaves mAd null, so the next createMenuAd call, such as on
					// drawer close, asks again.
					super.onFailure(statusCode, body);
				}

			}, this, "30");
			// Runs as soon as the request is issued, before any response, so the image view is
			// shown even while it is still empty.
			setMenuAdVisibility(View.GONE, View.VISIBLE);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the toggle's icon in line with the drawer's state once any restored state has
		// been applied.
		actionBarDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actionBarDrawerToggle.onConfigurationChanged(newConfig);
	}

	public void setNavigationDrawerEnabled(boolean enabled) {
		// Turns the action-bar drawer indicator on or off; setView turns it back on after each
		// fragment change.
		actionBarDrawerToggle.setDrawerIndicatorEnabled(enabled);
	}
	public void setNavigationDrawerSwipeEnabled(boolean enabled) {
		// LOCKED_CLOSED both blocks swipe-to-open and keeps the drawer closed.
		drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
	public boolean navigationDrawerEnabled() {
		return actionBarDrawerToggle.isDrawerIndicatorEnabled();
	}
	public void changeDrawerState() {
		// isDrawerVisible is also true while the drawer is partly open, so a call made mid-slide
		// closes it.
		if(drawerLayout.isDrawerVisible(Gravity.START)){
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			drawerLayout.openDrawer(Gravity.START);
		}
	}

	/**
	 * 推奨アプリの個別サイトへのリンク
	 */
	private void linkApp(int i){
		// システムにインストールされているアプリを取得
		final PackageManager packageManager = getPackageManager();
		// The URL scheme field is compared with installed package names below, and the link URL is
		// the fallback when no package matches.
		String package_name = mMenuItems.get(i).getUrlScheme();
		String link_url = mMenuItems.get(i).getLinkUrl();

		// Scans every installed application; the first exact package-name match is launched, which
		// ends the method.
		List<ApplicationInfo> applicationInfo = packageManager
				.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo info : applicationInfo) {

			// 指定したパッケージがすでにインストールされているかを判断
			if (package_name.equals(String.valueOf(info.packageName))) {

				// Analytics用の送信
				sendAnalyticsInfo("スライドメニュータップ情報",package_name,"アプリ起動");

				// 起動しようとしているアプリのActivityを取得
				Intent intent = packageManager
						.getLaunchIntentForPackage(package_name);
				startActivity(intent);

				// アプリを起動したので処理終了
				return;
			}
		}

		// Analytics用の送信
		sendAnalyticsInfo("スライドメニュータップ情報",package_name,"ストア起動");

		// インストールされていなかったらリンク先へ誘導
		Uri uri = Uri.parse(link_url);
		// Reached only when no installed package matched; the link opens in whichever app handles
		// the URL.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/*********************************************************************************
	 * Navigation Drawar Utilities
	 *********************************************************************************/
	// Navigation Drawar の変更
	public void changeView(int viewId){
		FragmentManager fm = getSupportFragmentManager();

		// Restores the previously selected entry to its unselected look unless the same entry was
		// tapped; for example, moving from calendar to friend resets index 2 before index 3 is
		// highlighted.
		if(drawerText[selectedDrawerIndex].getId() != viewId){
			drawerText[selectedDrawerIndex].setTextColor(Config.getColorStateList(R.color.navigation_drawer_text));
			drawerText[selectedDrawerIndex].setBackgroundResource(R.drawable.navigation_drawar_cell);
			drawerText[selectedDrawerIndex].setCompoundDrawablesWithIntrinsicBounds(drawerDrawable[selectedDrawerIndex], null, null, null);
		}

        String tag;
        Fragment fragment;
		// Each case records the new index, gives that entry white text, the selected background
		// and its selected bitmap, then shows the fragment found under that screen's tag or a new
		// instance.
		switch (viewId) {

			case R.id.workout_text:
				//google analytics用の送信
				sendAnalyticsInfo("スライドメニュータップ情報","トレーニング","");

				selectedDrawerIndex = DRAWER_INDEX_WORKOUT;
				drawerText[selectedDrawerIndex].setTextColor(Config.getColor(R.color.white));
				drawerText[selectedDrawerIndex].setBackgroundResource(R.drawable.navigation_drawar_cell_selected);
				drawerText[selectedDrawerIndex].setCompoundDrawablesWithIntrinsicBounds(selectedDrawerDrawable[selectedDrawerIndex], null, null, null);

                tag = SetWorkoutFragment.getFragmentTag();
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = SetWorkoutFragment.newInstance();
                }
				setView(fragment, tag);

                break;

			case R.id.exercise_text:
				//google analytics用の送信
				sendAnalyticsInfo("スライドメニュータップ情報","エクササイズ一覧","");

				selectedDrawerIndex = DRAWER_INDEX_EXERCISE;
				drawerText[selectedDrawerIndex].setTextColor(Config.getColor(R.color.white));
				drawerText[selectedDrawerIndex].setBackgroundResource(R.drawable.navigation_drawar_cell_selected);
				drawerText[selectedDrawerIndex].setCompoundDrawablesWithIntrinsicBounds(selectedDrawerDrawable[selectedDrawerIndex], null, null, null);

                tag = ExercisesSelectFragment.getFragmentTag();
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = ExercisesSelectFragment.newInstance();
                }
				setView(fragment, tag);

                break;

			case R.id.calendar_text:
				//google analytics用の送信
				sendAnalyticsInfo("スライドメニュータップ情報","カレンダー","");

				selectedDrawerIndex = DRAWER_INDEX_CALENDAR;
				drawerText[selectedDrawerIndex].setTextColor(Config.getColor(R.color.white));
				drawerText[selectedDrawerIndex].setBackgroundResource(R.drawable.navigation_drawar_cell_selected);
				drawerText[selectedDrawerIndex].setCompoundDrawablesWithIntrinsicBounds(selectedDrawerDrawable[selectedDrawerIndex], null, null, null);

                tag = CalendarFragment.getFragmentTag();
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = CalendarFragment.newInstance();
                }
				setView(fragment, tag);

                break;

			case R.id.friend_text:

				//google analytics用の送信
				sendAnalyticsInfo("スライドメニュータップ情報","フレンド","");

				selectedDrawerIndex = DRAWER_INDEX_FRIEND;
				drawerText[selectedDrawerIndex].setTextColor(Config.getColor(R.color.white));
				drawerText[selectedDrawerIndex].setBackgroundResource(R.drawable.navigation_drawar_cell_selected);
				drawerText[selectedDrawerIndex].setCompoundDrawablesWithIntrinsicBounds(selectedDrawerDrawable[selectedDrawerIndex], null, null, null);

                tag = FriendFragment.getFragmentTag();
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = FriendFragment.newInstance();
                }
				setView(fragment, tag);

                break;

			case R.id.settings_text:
				//google analytics用の送信
				sendAnalyticsInfo("スライドメニュータップ情報","設定","");

				selectedDrawerIndex = DRAWER_INDEX_SETTINGS;
				drawerText[selectedDrawerIndex].setTextColor(Config.getColor(R.color.white));
				drawerText[selectedDrawerIndex].setBackgroundResource(R.drawable.navigation_drawar_cell_selected);
				drawerText[selectedDrawerIndex].setCompoundDrawablesWithIntrinsicBounds(selectedDrawerDrawable[selectedDrawerIndex], null, null, null);

                tag = SettingFragment.getFragmentTag();
                fragment = fm.findFragmentByTag(tag);
                if(fragment == null) {
                    fragment = SettingFragment.newInstance();
                }
				setView(fragment, tag);

                break;

			case R.id.column_text:

				//google analytics用の送信
				sendAnalyticsInfo("スライドメニュータップ情報","コラム","");

				selectedDrawerIndex = DRAWER_INDEX_COLUMN;
				drawerText[selectedDrawerIndex].setTextColor(Config.getColor(R.color.white));
				drawerText[selectedDrawerIndex].setBackgroundResource(R.drawable.navigation_drawar_cell_selected);
				drawerText[selectedDrawerIndex].setCompoundDrawablesWithIntrinsicBounds(selectedDrawerDrawable[selectedDrawerIndex], null, null, null);

				tag = ColumnFragment.getFragmentTag();
				fragment = fm.findFragmentByTag(tag);
				if(fragment == null) {
					fragment = ColumnFragment.newInstance();
				}
				setView(fragment, tag);

				break;

			default:
				//do nothing
				break;
		}
	}

	/**
	 * Replaces whatever currently fills content_view and adds no back-stack entry.
	 */
	public void setView(Fragment fragment, String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_view, fragment, tag);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commit();

		// Every fragment switch re-enables the drawer indicator, undoing any
		// setNavigationDrawerEnabled(false) from the previous screen.
		setNavigationDrawerEnabled(true);
	}

	/**
	 * Shared by the six drawer entries and the spacer view.
	 */
	private View.OnClickListener onClickNavigationItem = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			// Taps on the spacer are consumed, so they neither change the screen nor close the
			// drawer.
			case R.id.space_layout : //do nothing
				break;
			default:
				// The drawer is closed only after the new fragment transaction has been committed.
				changeView(v.getId());
				drawerLayout.closeDrawer(Gravity.START);
			}
		}
	};

	/** 推奨アプリ */
	private View.OnClickListener onClickNavigationApp = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			drawerLayout.closeDrawer(Gravity.START);
			// The row's tag holds its index in mMenuItems, as set by fetchMenuItem.
			linkApp(Integer.valueOf(v.getTag().toString()));
		}
	};

	/**
	 * よくある質問
	 */
	 private View.OnClickListener onClickNavigationQuestion = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {

			 // Opens the FAQ screen through setView without changing selectedDrawerIndex, so the
			 // previously highlighted entry keeps its highlight.
			 drawerLayout.closeDrawer(Gravity.START);
			 FragmentManager fm = getSupportFragmentManager();
			 String tag = QuestionFragment.getFragmentTag();
			 Fragment fragment = fm.findFragmentByTag(tag);
			 if(fragment == null){
				 fragment = QuestionFragment.newInstance();
			 }
			 setView(fragment, tag);
		 }
	 };

    /**
     * メニュー広告がクリックされた
     */
    private View.OnClickListener onClickMenuAdsImage = new View.OnClickListener() {

    	@Override
    	public void onClick(View v) {
    		// Taps do nothing until an ad with a link URL has arrived.
    		if (mAd != null && !TextUtils.isEmpty(mAd.getLinkUrl())) {
    			Intent intent;
    			try {
    				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAd.getLinkUrl()));
    				// The click is reported only after startActivity returns; any exception, such
    				// as no app to handle the link, is swallowed and no click is sent.
    				startActivity(intent);
    				//adview のクリック送信
    				if (mASuiroClient != null && mAdId != null) mASuiroClient.sendAdClick(mActivity,mAdId, "30");
    			} catch (Exception ex) {
    			}
    		}
    	}
    };

	/*********************************************************************************
	 * ログ出力機能
	 *********************************************************************************/
	private void startLogTimer() {
		// onCreate and onResume both start it; a running timer is kept rather than doubled.
		if (logTimer == null) {
			// The Timer runs the task on its own thread, and the Handler on the main looper
			// carries the logging to the main thread; the first run is immediate, then every 10 ×
			// 1000 = 10000 ms.
			logTask = new MemoryLogTimerTask(this, new Handler(getMainLooper()));
			logTimer = new Timer();
			logTimer.schedule(logTask, 0, 10 * 1000);
		}
	}

	private void stopLogTimer() {
		if (logTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the fields are cleared and
			// startLogTimer builds a new one.
			logTimer.cancel();
			logTimer = null;
			logTask = null;
		}
	}

	/*********************************************************************************
	 * Activity ライフサイクルの管理
	 *********************************************************************************/
	@Override
	protected void onPause() {
		super.onPause();
		/*************************************************
		 * ログ計測停止
		 *************************************************/
		stopLogTimer(); // ログの停止
	}

	@Override
	protected void onResume() {
		super.onResume();
		/*************************************************
		 * ログ計測開始
		 *************************************************/
		startLogTimer();    // ログの開始

		// Statusの付いているFailureDataManagerのconnectionを　送信しなおす
		dataManager.sendFailureConnections();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		stopLogTimer();                                             // ログの停止

        // Cleared after teardown so that onActivityResult skips billing once the activity is
        // destroyed.
        iabManager.onDestory();
        iabManager = null;

        dataManager.setIsShowReview(false);
        Glide.get(this).clearMemory();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/*********************************************************************************
	 * Android Functions
	 *********************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each result goes to Facebook first, then to billing while iabManager still exists.
		facebookManager.onActivityResult(requestCode, resultCode, data);
		if (iabManager != null && iabManager.onBillingResult(requestCode, resultCode, data)) {

		}
	}

	@Override
	public void onBackPressed() {
		// On the column screen the back press goes to the column fragment found by its tag; if
		// none is found, nothing happens and the activity stays open.
		if(selectedDrawerIndex == DRAWER_INDEX_COLUMN){
			FragmentManager fm = getSupportFragmentManager();
			String tag = ColumnFragment.getFragmentTag();
			ZeroWorkoutFragment fragment = (ZeroWorkoutFragment) fm.findFragmentByTag(tag);
			if (fragment != null) {
				fragment.onBackPressed();
			}
		} else {
			// On other screens the fragment named by the top back-stack entry handles the press;
			// with an empty back stack the activity finishes.
			ZeroWorkoutFragment currentFragment = currentFragment();
			if (currentFragment == null) {
				finish();
			} else {
				currentFragment.onBackPressed();
			}
		}
	}

	private ZeroWorkoutFragment currentFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// The name of the top back-stack entry is used as the fragment tag to look up, and the
		// cast requires that fragment to be a ZeroWorkoutFragment.
		if (fm.getBackStackEntryCount() > 0) {
			FragmentManager.BackStackEntry backStack = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
			return (ZeroWorkoutFragment) fm.findFragmentByTag(backStack.getName());
		} else {
			return null;
		}
	}
}
