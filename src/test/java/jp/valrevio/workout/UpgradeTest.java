/*
 * Checks that the fourth level is gated behind the upgrade. Picking that level opens the upgrade
 * popup: its reward button passes the user and product ids to the offer wall factory, and its buy
 * button unlocks the level when the billing result is OK. Failed and cancelled purchases are
 * checked against the alert, the level text and the backend's product keys. A fresh activity is
 * made last to check that the purchase is kept on the device.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import net.metaps.sdk.Factory;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ExercisesManager;
import jp.valrevio.workout.utils.billing.IabHelper;
import server.ASuiro;
import server.Backend;

/** The upgrade popup from the level picker, its in-app purchase and its offer wall. */
public class UpgradeTest extends AppTest {

    @Test
    public void levelFourNeedsTheUpgradeWhichOnlyASucceedingPurchaseUnlocks() throws Exception {
        // Clears the billing stub and gives it the product's price; the purchase log checked later
        // must show that price and currency.
        IabHelper.reset();
        IabHelper.addSkuDetails("workout_upgrade", "¥360", "360000000", "JPY");
        launch();
        finishTutorial();
        waitFor("the start screen", () -> levelText() != null);
        String user = DataManager.sharedManager().userId();
        String level1 = ExercisesManager.sharedManager().levelName(0);

        // Row 3 is the fourth level; picking it opens the upgrade popup and leaves the first level
        // selected.
        Fragment upgrade = pickLevel(3);
        assertNotNull(upgrade);
        assertEquals(level1, levelText());

        // Cleared first, so the checks prove that this tap set the offer wall's user and product
        // ids.
        Factory.lastUserId = null;
        clickIn(upgrade, R.id.upgrade_reward_top);
        assertEquals(user, Factory.lastUserId);
        assertEquals("workout_upgrade", Factory.lastProductId);

        // No test purchase is armed yet, so buying fails and the failure alert opens.
        clickIn(upgrade, R.id.upgrade_buy_top);
        Fragment failure = alert();
        assertEquals(activity.getString(R.string.upgrade_failure_title), alertTitle());

        // A purchase is armed, but the activity result is cancelled. The same failure alert stays,
        // no new one replaces it, the level stays locked and the backend gains no product.
        IabHelper.setTestPurchase("workout_upgrade");
        clickIn(upgrade, R.id.upgrade_buy_top);
        shadowOf(activity).callOnActivityResult(9999, Activity.RESULT_CANCELED, null);
        idle();
        assertSame(failure, alert());
        pickLevel(3);
        assertEquals(level1, levelText());
        assertFalse(Backend.productKeys(user).contains("workout_upgrade"));

        // Armed again, this time with an OK result. This is the path that shows the success alert,
        // stores the product on the backend and writes one purchase log.
        IabHelper.setTestPurchase("workout_upgrade");
        clickIn(upgrade, R.id.upgrade_buy_top);
        shadowOf(activity).callOnActivityResult(9999, Activity.RESULT_OK, null);
        waitFor("the success alert",
                () -> activity.getString(R.string.upgrade_success_title_buy).equals(alertTitle()));
        assertTrue(Backend.productKeys(user).contains("workout_upgrade"));
        waitFor("the purchase log", () -> ASuiro.purchaseLogs().size() == 1);
        Map<String, String> log = ASuiro.purchaseLogs().get(0);
        assertEquals("360.0 JPY " + user, log.get("value") + " " + log.get("currency") + " " + log.get("user_id"));

        pickLevel(3);
        assertEquals(ExercisesManager.sharedManager().levelName(3), levelText());

        // Later boot: the upgrade comes back from config.dat before the backend is asked.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainFragmentActivity.class).create();
        assertTrue(DataManager.sharedManager().didBuy("workout_upgrade"));
    }

    /** Taps the level row, then the given row of the level picker; returns the upgrade popup, if open. */
    private Fragment pickLevel(int row) {
        click(R.id.layout_set_level);
        // The level list sits two fragments deep: set-workout's SetWorkoutStartFragment child
        // holds the level fragment that owns the list.
        Fragment start = fragment("SetWorkoutFragment").getChildFragmentManager().findFragmentByTag("SetWorkoutStartFragment");
        ListView list = (ListView) start.getChildFragmentManager().findFragmentByTag("level").getView().findViewById(R.id.list_set_item);
        // The row serves as both position and id; idle lets the popup transaction commit before
        // the popup is looked up.
        list.performItemClick(null, row, row);
        idle();
        return fragment("SetWorkoutFragment").getChildFragmentManager().findFragmentByTag("upgrade_popup");
    }

    private String levelText() {
        TextView text = (TextView) view(R.id.text_set_level_mode);
        // Null while the start screen is not shown, which the wait after launch relies on.
        return text == null ? null : text.getText().toString();
    }

    private Fragment alert() {
        return fragment("SetWorkoutFragment").getChildFragmentManager().findFragmentByTag("alert_dialog");
    }

    private String alertTitle() {
        Fragment alert = alert();
        return alert == null ? null : ((TextView) alert.getView().findViewById(R.id.title)).getText().toString();
    }
}
