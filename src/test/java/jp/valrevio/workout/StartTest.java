/*
 * Covers the splash screen's backend calls against StubServer. A first boot creates user "1" and
 * shows the tutorial over set-workout, and a quit during the tutorial reuses that id. A later boot
 * fetches init data such as the menu ad url. The second test stops the server to reach the splash
 * alert, whose negative button goes on without a user and whose positive button retries.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import org.junit.Test;

import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.tutorial.TutorialPageFragment;
import jp.valrevio.workout.utils.DataManager;
import server.Backend;
import server.StubServer;

/** The splash screen asks the backend, then shows set-workout (first boot: the tutorial over it). */
public class StartTest extends AppTest {

    @Test
    public void firstBootCreatesUserAndLaterBootGetsInitData() throws Exception {
        launch();
        waitFor("the tutorial", () -> fragment("TutorialFragment") != null);
        assertNotNull(fragment("SetWorkoutFragment"));
        // productKeys("1") is non-null only once user 1 exists on the backend; productKeys("2")
        // staying null later shows that no second user was made.
        assertNotNull("user created on the backend", Backend.productKeys("1"));
        // The id is already in the default shared preferences while the tutorial is still up.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity).getString("user_id", ""));

        // Quit during the tutorial: nothing is saved but the id in preferences, so this is still a
        // first boot; it reuses that id (checking its unlock status) instead of creating a user.
        leaveTutorialPageOne();
        relaunch();
        assertNotNull(fragment("TutorialFragment"));
        assertEquals("1", DataManager.sharedManager().userId());
        assertNull(Backend.productKeys("2"));

        finishTutorial();
        String adUrl = Config.getString(R.string.help_url);
        // The backend is given a known url, which the relaunch must copy from init data into
        // DataManager.
        Backend.setMenuAdUrl(adUrl);
        relaunch();
        assertNotNull(fragment("SetWorkoutFragment"));
        assertNull(fragment("TutorialFragment"));
        assertEquals("init data's menu-ad url", adUrl, DataManager.sharedManager().menuAdsUrl());
        assertEquals("1", DataManager.sharedManager().userId());
        assertNull(Backend.productKeys("2"));
    }

    @Test
    public void serverDownShowsAlertWithRetryOrGoOn() throws Exception {
        // With the server down, the splash shows its alert; the negative button goes on and leaves
        // the user id empty.
        StubServer.stop();
        launch();
        answerAlert(R.id.btn_negative);
        waitFor("the next screen without a user", () -> fragment("TutorialFragment") != null);
        assertEquals("", DataManager.sharedManager().userId());

        leaveTutorialPageOne();
        relaunch();
        // The failed alert is kept so the wait can tell a new alert from this one after the retry
        // fails.
        Fragment failed = alert();
        answerAlert(R.id.btn_positive);
        waitFor("the retry to fail again", () -> alert() != null && alert() != failed);
        // Retry succeeds only once the server is back, and it then creates user 1, since no user
        // was made before.
        StubServer.start();
        answerAlert(R.id.btn_positive);
        waitFor("the tutorial", () -> fragment("TutorialFragment") != null);
        assertEquals("1", DataManager.sharedManager().userId());
        assertNotNull(Backend.productKeys("1"));
    }

    /**
     * Page one moves on by itself after 2 s, even once the activity has stopped (then it fails to
     * commit; left to the tutorial's job), so quitting waits for page two.
     */
    private void leaveTutorialPageOne() throws Exception {
        // The wait assumes TutorialFragment is present; both callers reach this point after the
        // tutorial has shown.
        waitFor("tutorial page two", () -> fragment("TutorialFragment").getChildFragmentManager()
                .findFragmentByTag(TutorialPageFragment.getFragmentTag(2)) != null);
    }

    private Fragment alert() {
        // The alert is a child of SplashFragment, found under the tag "alert_dialog".
        return fragment("SplashFragment").getChildFragmentManager().findFragmentByTag("alert_dialog");
    }

    private void answerAlert(int button) {
        alert().getView().findViewById(button).performClick();
        idle();
    }
}
