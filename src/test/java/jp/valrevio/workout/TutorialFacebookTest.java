package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import jp.valrevio.workout.utils.DataManager;
import server.Backend;
import server.Graph;

/**
 * The tutorial's Facebook part: page 6's login button logs in. With no account signed in on the device
 * the login error dialog shows, and its retry logs in once one is.
 */
public class TutorialFacebookTest extends AppTest {

    @Test
    public void pageSixLoginRetriesAfterErrorAndLogsIn() throws Exception {
        // The user is only registered here, not signed in, so the first login must fail.
        Graph.addUser("100", "Ken", false);
        launch();
        Fragment page = tutorialPage(6);
        clickIn(page, R.id.btn_facebook_login);
        waitFor("the login error dialog", () -> alertShown(page));
        Fragment alert = page.getChildFragmentManager().findFragmentByTag("alert_dialog");
        assertEquals(activity.getString(R.string.facebook_login_error_title),
                ((TextView) alert.getView().findViewById(R.id.title)).getText().toString());

        Graph.signIn("100");
        clickAlert(page, R.id.btn_positive);
        Button login = (Button) page.getView().findViewById(R.id.btn_facebook_login);
        waitFor("the login", () -> !login.isEnabled());
        assertEquals(activity.getString(R.string.tutorial_facebook_logged_in), login.getText().toString());
        waitFor("the Facebook id linked on the backend",
                () -> "100".equals(Backend.facebookId(DataManager.sharedManager().userId())));
    }
}
