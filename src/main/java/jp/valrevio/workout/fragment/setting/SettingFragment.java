/*
 * Builds the settings screen: Facebook login state, break time, sound, reminder, help, app version
 * and, in the Japan locale, an official Twitter link. onActivityCreated reads the shared managers,
 * fills the labels and wires every row and toggle to one click listener. That listener updates the
 * managers and saves through DataManager.writeConfig, or pushes a child screen. The local isRemind
 * flag and the weekdays list are read once at creation, and both reminder helpers rely on them.
 * Facebook login runs asynchronously, and a failed login can be retried from an alert dialog
 * tagged with ALERT_DIALOG_FACEBOOK_LOGIN_ERROR.
 */
package jp.valrevio.workout.fragment.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.List;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.help.HelpFragment;
import jp.valrevio.workout.fragment.popup.BreakTimePopupFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogParams;
import jp.valrevio.workout.fragment.popup.alertdialog.OnClickAlertDialogListener;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.FacebookManager;
import jp.valrevio.workout.utils.ReminderManager;
import jp.valrevio.workout.utils.SoundManager;
import jp.valrevio.workout.utils.callback.FacebookCallbacks;
import jp.valrevio.workout.utils.facebook.GraphUser;

public class SettingFragment extends ZeroWorkoutFragment {
    private DataManager dataManager;
    private FacebookManager fbManager;
    private ReminderManager reminderManager;
    private SoundManager soundManager;

    private TextView textFacebookState;
    private TextView textBreakTime;

    private ToggleButton togglebtnReminder;
    private ToggleButton togglebtnSound;
    private TextView textReminder;

    /**
     * Starts as reminderManager.isRemind() and is flipped on each reminder click. It drives which
     * reminder rows are visible.
     */
    private boolean isRemind;
    /**
     * Weekday numbers in Calendar.SUNDAY..SATURDAY form, read once in onActivityCreated and
     * rendered by updateReminderDataText.
     */
    private List<Integer> weekdays;

    private static final String SETTING_FRAGMENT = "SettingFragment";
    /**
     * Alert tag that lets onClickAlertDialog tell the login-failure dialog's buttons apart from
     * other dialogs.
     */
    private static final int ALERT_DIALOG_FACEBOOK_LOGIN_ERROR = 1;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.title_settings);

        this.dataManager = DataManager.sharedManager();
        this.fbManager = FacebookManager.sharedManager();
        this.reminderManager = ReminderManager.sharedManager();
        this.soundManager = SoundManager.sharedManager();

        // Must be read before updateReminderLayout and updateReminderDataText run below, because
        // both depend on it.
        isRemind = reminderManager.isRemind();

        {
            final RelativeLayout btnFacebook = (RelativeLayout)findViewById(R.id.layout_facebook);
            btnFacebook.setOnClickListener(onClickButton);
            textFacebookState = (TextView)findViewById(R.id.text_facebook_state);
            // The label names the action a tap will perform, so a logged-in user sees "logout".
            if(fbManager.isLoggedIn()) {
                textFacebookState.setText(R.string.facebook_logout);
            } else {
                textFacebookState.setText(R.string.facebook_login);
            }
        }
        {
            final RelativeLayout btnBreakTime = (RelativeLayout)findViewById(R.id.layout_breaktime);
            btnBreakTime.setOnClickListener(onClickButton);

            textBreakTime = (TextView) findViewById(R.id.text_set_breaktime);
            // Formats the stored break time in seconds with the xx_second string.
            textBreakTime.setText(getString(R.string.xx_second, dataManager.breakTime()));
        }

        {
            togglebtnSound = (ToggleButton) findViewById(R.id.togglebtn_sound);
            togglebtnSound.setOnClickListener(onClickButton);

            // The switch_on/switch_off pair becomes the background, and the button is sized to the
            // drawable's minimum width and height.
            final Drawable drawableSoundBtn = makeCheckStateListDrawable(
                    R.drawable.switch_on,
                    R.drawable.switch_off
            );
            setBackground(togglebtnSound, drawableSoundBtn);
            final RelativeLayout.LayoutParams soundLp = (RelativeLayout.LayoutParams)togglebtnSound.getLayoutParams();
            soundLp.width = drawableSoundBtn.getMinimumWidth();
            soundLp.height = drawableSoundBtn.getMinimumHeight();
            togglebtnSound.setLayoutParams(soundLp);
        }

        {
            togglebtnReminder = (ToggleButton) findViewById(R.id.togglebtn_reminder);

            final Drawable drawableReminderBtn = makeCheckStateListDrawable(
                    R.drawable.switch_on,
                    R.drawable.switch_off
            );
            setBackground(togglebtnReminder, drawableReminderBtn);
            final RelativeLayout.LayoutParams reminderLp = (RelativeLayout.LayoutParams)togglebtnReminder.getLayoutParams();
            reminderLp.width = drawableReminderBtn.getMinimumWidth();
            reminderLp.height = drawableReminderBtn.getMinimumHeight();
            togglebtnReminder.setLayoutParams(reminderLp);
            togglebtnReminder.setOnClickListener(onClickButton);

            textReminder = (TextView)findViewById(R.id.text_set_reminder);

            // The list is read here once, so the reminder summary only reflects the weekdays
            // loaded at creation.
            weekdays = reminderManager.reminderWeekdays();

            updateReminderLayout();
            updateReminderDataText();

            // setChecked does not fire the OnClickListener, so restoring the saved states here
            // neither flips mute nor toggles reminders. Both states are applied later through
            // post.
            post(new Runnable() {
                @Override
                public void run() {
                    togglebtnReminder.setChecked(isRemind);
                    togglebtnSound.setChecked(!soundManager.isMute());
                }
            });
        }

        findViewById(R.id.layout_sound).setOnClickListener(onClickButton);
        findViewById(R.id.layout_reminder).setOnClickListener(onClickButton);

        final RelativeLayout btnSetReminder = (RelativeLayout)findViewById(R.id.layout_set_reminder);
        btnSetReminder.setOnClickListener(onClickButton);

        findViewById(R.id.layout_help_and_inquiry).setOnClickListener(onClickButton);

        final TextView appVersionText = (TextView)findViewById(R.id.text_app_version);
        appVersionText.setText(getVersionName());

        // The Twitter row only gets a click listener in the Japan locale; elsewhere tapping it
        // does nothing.
        if(Config.isLocaleJapan()) {
            findViewById(R.id.layout_official_twitter).setOnClickListener(onClickButton);
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_main_fragment_setting;
    }

    @Override
    protected int optionsMenuId() {
        return 0;
    }

    /**
     * Handles every row and toggle on this screen by view id.
     */
    @Override
    protected View.OnClickListener onClickButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment;

                switch (v.getId()) {
                    // Refreshes the break-time label from dataManager. This id belongs to no view
                    // wired in this class, so the click arrives through getOnClickButtonListener.
                    case R.id.btn_set_number_picker: {
                        textBreakTime.setText(getString(R.string.xx_second, dataManager.breakTime()));
                        break;
                    }
                    case R.id.layout_facebook: {
                        changeFacebookLoginState();
                        break;
                    }
                    case R.id.layout_breaktime: {
                        BreakTimePopupFragment.show(getChildFragmentManager());
                        break;
                    }
                    // Tapping the row only flips the switch's visual state; with no break, control
                    // falls into the togglebtn_sound case, which changes the mute setting.
                    case R.id.layout_sound: {
                        togglebtnSound.setChecked(!togglebtnSound.isChecked());
                    }
                    case R.id.togglebtn_sound: {
                        // Mute is inverted from the SoundManager's own value, not read from the
                        // button, so button and setting stay in step only because the button
                        // started as !isMute().
                        soundManager.setIsMute(soundManager.isMute() ? false : true);
                        dataManager.writeConfig();
                        break;
                    }
                    // Flips the switch visually, then falls through into togglebtn_reminder to
                    // flip isRemind and persist it, the same way the sound row does.
                    case R.id.layout_reminder: {
                        togglebtnReminder.setChecked(!togglebtnReminder.isChecked());
                    }
                    case R.id.togglebtn_reminder:
                        isRemind =  isRemind ? false: true;

                        // Turning reminders on schedules them from saved data and refreshes the
                        // summary text; turning them off removes all scheduled reminders.
                        if(isRemind) {
                            reminderManager.setRemindWithSaveData();
                            updateReminderDataText();
                        } else {
                            reminderManager.removeAllReminders();
                        }

                        dataManager.writeConfig();

                        // Shows or hides the set-reminder row to match the new isRemind value.
                        updateReminderLayout();

                        break;
                    case R.id.layout_set_reminder: {
                        final String tag = ReminderFragment.getFragmentTag();
                        // Reuses an existing child fragment with the same tag rather than creating
                        // a second one.
                        fragment = findChildFragmentByTag(tag);
                        if (fragment == null) {
                            fragment = ReminderFragment.newInstance();
                        }
                        pushView(fragment, tag);
                        break;
                    }
                    case R.id.layout_help_and_inquiry: {
                        final String tag = HelpFragment.getFragmentTag();
                        fragment = findChildFragmentByTag(tag);
                        if (fragment == null) {
                            fragment = HelpFragment.newInstance();
                        }
                        // The drawer is locked while help is shown; popView turns it back on once
                        // the back stack is down to its last entry.
                        activity.setNavigationDrawerEnabled(false);
                        activity.setNavigationDrawerSwipeEnabled(false);
                        pushView(fragment, tag);
                        break;
                    }
                    case R.id.layout_official_twitter: {
                        final Intent twitter = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.zero_app_twitter_url)));
                        startActivity(twitter);
                        break;
                    }
                    default:
                        break;

                }

            }
        };
    }

    /**
     * Builds the reminder summary, such as "6:05 PM   Mon, Wed", from reminderTime() and weekdays.
     * It reads the hour from characters 0-1 and the minute from characters 3-4, so the time must
     * be at least five characters, as in "18:05".
     */
    private void updateReminderDataText() {
        final StringBuilder text = new StringBuilder();

        // Outside Japan the 24-hour time becomes 12-hour: "18:05" gives hour 6 with time_pm,
        // "00:30" gives 12 with time_am, "12:15" stays 12 with time_pm, and "09:00" stays 9 with
        // time_am. In Japan the raw string is shown.
        if(!Config.isLocaleJapan()) {
            if(Integer.parseInt(reminderManager.reminderTime().substring(0, 2)) > 12) {
                final int hour = Integer.parseInt(reminderManager.reminderTime().substring(0, 2)) - 12;
                final String minute = reminderManager.reminderTime().substring(3, 5);

                text.append(getString(R.string.time_pm, hour, minute));
            } else {
                int hour = Integer.parseInt(reminderManager.reminderTime().substring(0, 2));
                final String minute = reminderManager.reminderTime().substring(3, 5);
                if (hour == 0) {
                    hour = 12;
                    text.append(getString(R.string.time_am, hour, minute));
                } else {
                    hour = Integer.parseInt(reminderManager.reminderTime().substring(0, 2));

                    text.append(getString(hour == 12 ? R.string.time_pm : R.string.time_am, hour, minute));
                }
            }
        } else {
            text.append(reminderManager.reminderTime());
        }
        text.append("   ");

        // Each known weekday is appended followed by ", ". Any value outside Calendar's range is
        // skipped by the continue, which also skips the separator.
        for(Integer weekday : weekdays) {
            switch(weekday) {
                case Calendar.SUNDAY:
                    text.append(getString(R.string.sun));
                    break;
                case Calendar.MONDAY:
                    text.append(getString(R.string.mon));
                    break;
                case Calendar.TUESDAY:
                    text.append(getString(R.string.tue));
                    break;
                case Calendar.WEDNESDAY:
                    text.append(getString(R.string.wed));
                    break;
                case Calendar.THURSDAY:
                    text.append(getString(R.string.thu));
                    break;
                case Calendar.FRIDAY:
                    text.append(getString(R.string.fri));
                    break;
                case Calendar.SATURDAY:
                    text.append(getString(R.string.sat));
                    break;
                default:
                    // unknown weekday: no separator either
                    continue;
            }

            text.append(", ");
        }

        // Drops the trailing ", " after the last day. With no known weekdays, this cuts two of the
        // three spaces added above instead.
        textReminder.setText(text.substring(0, text.length() - 2));
    }

    /**
     * Hides the set-reminder row and its underline with GONE when reminders are off, so they take
     * no layout space.
     */
    private void updateReminderLayout() {
        final RelativeLayout reminderSetData = (RelativeLayout)findViewById(R.id.layout_set_reminder);
        final View reminderSetDataUnderLine = findViewById(R.id.view_set_reminder_under_line);

        if(isRemind) {
            reminderSetData.setVisibility(View.VISIBLE);
            reminderSetDataUnderLine.setVisibility(View.VISIBLE);
        } else {
            reminderSetData.setVisibility(View.GONE);
            reminderSetDataUnderLine.setVisibility(View.GONE);
        }
    }

    /**
     * Reads versionName for this app's own package. If the lookup throws NameNotFoundException, it
     * returns null and the version label is left empty.
     */
    private String getVersionName() {
        PackageInfo packageInfo;
        final PackageManager packageManager = activity.getPackageManager();
        String versionName = null;
        try {
            packageInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        return versionName;
    }

    /**
     * Exposes the same listener used by this screen's views, so a click from another view, such as
     * one with id btn_set_number_picker, is handled by the switch above.
     */
    public View.OnClickListener getOnClickButtonListener() {
        return onClickButton;
    }

    /**
     * Deferred through post. A logged-in user is logged out at once, told so in an OK dialog, and
     * the label switches to "login"; otherwise loginFacebook starts.
     */
    private void changeFacebookLoginState() {
        post(new Runnable() {
            @Override
            public void run() {
                if (fbManager.isLoggedIn()) {
                    fbManager.logout();

                    final AlertDialogParams params = new AlertDialogParams();
                    params.setMessage(R.string.facebook_logout_mesage);
                    params.setPositive(R.string.ok);

                    AlertDialogFragment.show(getChildFragmentManager(), params);

                    textFacebookState.setText(getString(R.string.facebook_login));
                } else {
                    loginFacebook();
                }
            }
        });
    }

    /**
     * Shows a login dialog before login starts, and the callback dismisses it whatever the
     * outcome. Success shows a confirmation and sets the label to "logout". Failure shows a
     * retry/cancel dialog tagged ALERT_DIALOG_FACEBOOK_LOGIN_ERROR.
     */
    private void loginFacebook() {
        fbManager.showLoginDialog(getSherlockActivity());
        fbManager.login(new FacebookCallbacks.FacebookLoginCallback() {
            @Override
            public void loginDidFinished(boolean success, GraphUser me) {
                fbManager.dismissLoginDialog();

                if (success) {
                    final AlertDialogParams params = new AlertDialogParams();
                    params.setMessage(R.string.facebook_login_message);
                    params.setPositive(R.string.ok);

                    AlertDialogFragment.show(getChildFragmentManager(), params);

                    textFacebookState.setText(Config.getString(R.string.facebook_logout));
                } else {
                    final AlertDialogParams params = new AlertDialogParams();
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
            public void onClick(final int which, final int tag) {
                // Only the positive (retry) button of the login-failure dialog acts: it starts
                // loginFacebook again, so the user may retry any number of times.
                if (tag == ALERT_DIALOG_FACEBOOK_LOGIN_ERROR) {
                    if (which == AlertDialogFragment.BUTTON_POSITIVE) {
                        loginFacebook();
                    }
                }
            }
        };
    }

    @Override
    protected String beforeView() {
        return null;
    }

    /**
     * Tag under which this fragment can be found and pushed.
     */
    public static String getFragmentTag() {
        return SETTING_FRAGMENT;
    }

    /**
     * Pops the topmost back-stack entry, using the index count - 1. The drawer and its swipe are
     * enabled only when that entry was the last one, for example count 1, which pops index 0 and
     * shows the drawer; with count 2 it stays locked.
     */
    @Override
    public void popView() {
        final FragmentManager fm = getFragmentManager();

        final boolean showDrawer;
        if (fm.getBackStackEntryCount() <= 1) {
            showDrawer = true;
        } else {
            showDrawer = false;
        }

        final int beforeCnt = fm.getBackStackEntryCount() - 1;
        fm.popBackStack(fm.getBackStackEntryAt(beforeCnt).getId(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

        activity.setNavigationDrawerEnabled(showDrawer);
        activity.setNavigationDrawerSwipeEnabled(showDrawer);
    }
}
