/*
 * Drives the settings Facebook row against the test servers Graph and Backend. Graph user "100" is
 * registered and signed in first. One click then logs in and links that id to the app's user on
 * Backend, and a second click logs out, clears the link and restores the login label.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import org.junit.Test;

import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.FacebookManager;
import server.Backend;
import server.Graph;

/** The Facebook part of settings: it logs in to Facebook, and logging out unlinks the id on the backend. */
public class SettingFacebookTest extends AppTest {

    @Test
    public void settingsLogsInAndOutOfFacebook() throws Exception {
        // The Graph user is set up before launch so the login on click has a signed-in user "100"
        // to return.
        Graph.addUser("100", "Ken", false);
        Graph.signIn("100");
        launch();
        finishTutorial();
        click(R.id.settings_text);
        TextView state = (TextView) view(R.id.text_facebook_state);
        assertEquals(activity.getString(R.string.facebook_login), state.getText().toString());
        String userId = DataManager.sharedManager().userId();

        click(R.id.layout_facebook);
        // The link and the label change only after the server calls finish, so both are polled;
        // the backend check uses the app's user id read before the click.
        waitFor("the Facebook id linked on the backend", () -> "100".equals(Backend.facebookId(userId)));
        waitFor("the logout label", () -> state.getText().toString().equals(activity.getString(R.string.facebook_logout)));

        click(R.id.layout_facebook);
        // After logout the backend must no longer hold any Facebook id for this user.
        waitFor("the Facebook id unlinked on the backend", () -> Backend.facebookId(userId) == null);
        assertEquals(activity.getString(R.string.facebook_login), state.getText().toString());
        assertFalse(FacebookManager.sharedManager().isLoggedIn());
    }
}
