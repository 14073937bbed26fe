/*
 * Walks the notice and review popups over several relaunches. Backend.setMessageUrl sets the
 * notice URL that init data carries. daysPass moves the stored review time back so a review falls
 * due. popup looks for a shown popup among set-workout's child fragments, and answer taps one of
 * its buttons. The order of calls matters: each relaunch reads the config and notice state the
 * answers before it have written.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.popup.InfoPopupFragment;
import jp.valrevio.workout.fragment.popup.ReviewPopupFragment;
import jp.valrevio.workout.utils.DataManager;
import server.Backend;

/**
 * Init data's notice URL shows the notice popup over set-workout on a later boot; closing
 * it chains to the review popup when the review is due. Robolectric does not move the wall clock
 * the app reads, so the days that make a review due are stood in for by daysPass().
 */
public class NoticeReviewTest extends AppTest {

    @Test
    public void noticeThenReviewLaterThenRate() throws Exception {
        // The URL is set only after the first boot, so the notice appears from the next launch on.
        String help = firstBootWithNotice(R.string.help_url);
        daysPass();
        relaunch();
        assertEquals(help, shadowOf((WebView) notice().getView().findViewById(R.id.info_view)).getLastLoadedUrl());
        answer(notice(), R.id.btn_close);
        // Neutral is "later": the next relaunch, with no days passed, shows no review.
        answer(review(), R.id.btn_neutral);

        relaunch();
        // Declining stops only the notice for this URL; after a different URL is set, the notice
        // shows again.
        answer(notice(), R.id.btn_never_show_again);
        assertNull("later: not before its time", review());
        relaunch();
        assertNull("declined notice", notice());

        Backend.setMessageUrl(activity.getString(R.string.question_url));
        daysPass();
        relaunch();
        answer(notice(), R.id.btn_close);
        // Rating opens the store's review page and turns the review off for good, which the last
        // relaunch checks.
        answer(review(), R.id.btn_positive);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Config.googlePlayReviewUrl(), store.getDataString());

        daysPass();
        relaunch();
        answer(notice(), R.id.btn_close);
        assertNull("rated: never again", review());
    }

    @Test
    public void reviewNever() throws Exception {
        firstBootWithNotice(R.string.help_url);
        daysPass();
        relaunch();
        answer(notice(), R.id.btn_close);
        // Negative starts no activity, and even after more days no review is shown.
        answer(review(), R.id.btn_negative);
        assertNull(shadowOf(activity).getNextStartedActivity());

        daysPass();
        relaunch();
        answer(notice(), R.id.btn_close);
        assertNull(review());
    }

    /** First boot through the tutorial; init data carries the notice URL from now on. */
    private String firstBootWithNotice(int urlId) throws Exception {
        launch();
        finishTutorial();
        String url = activity.getString(urlId);
        Backend.setMessageUrl(url);
        return url;
    }

    /**
     * Stands in for three days passing: the review time stored in DataManager's config moves three
     * days back (0, "never again", is no time) and is saved with the app's writeConfig.
     */
    private void daysPass() {
        DataManager data = DataManager.sharedManager();
        Map<String, Object> config = ReflectionHelpers.getField(data, "config");
        // String.valueOf lets either a boxed Integer or Long from the config be parsed; 3 days is
        // 259,200,000 ms, and 0 stays 0.
        long time = Long.parseLong(String.valueOf(config.get("review_popup")));
        config.put("review_popup", time == 0 ? 0L : time - 3 * 24 * 60 * 60 * 1000L);
        data.writeConfig();
    }

    private void answer(Fragment popup, int button) {
        assertNotNull(popup);
        popup.getView().findViewById(button).performClick();
        idle();
    }

    private Fragment notice() {
        return popup(InfoPopupFragment.class);
    }

    private Fragment review() {
        return popup(ReviewPopupFragment.class);
    }

    /** A popup shown over set-workout. */
    private Fragment popup(Class<? extends Fragment> type) {
        idle();
        List<Fragment> shown = fragment("SetWorkoutFragment").getChildFragmentManager().getFragments();
        // A null fragment list counts as empty; the isAdded check passes over popups that are
        // dismissed but still listed.
        for (Fragment f : shown == null ? List.<Fragment>of() : shown) {
            if (type.isInstance(f) && f.isAdded()) {
                return f;
            }
        }
        return null;
    }
}
