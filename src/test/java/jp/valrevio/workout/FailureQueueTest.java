/*
 * Fills DataManager's failure queue with two workout posts, one for a known user and one the
 * backend rejects. A pause and resume triggers the resend, which leaves only the rejected entry. A
 * third failure is then queued, and both unsent requests must still be in the queue, told apart by
 * their points. queuedConnections gives the queue as a JSON object whose entries each carry a
 * params object.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ZwApiClient;
import server.Backend;

/**
 * Rule of the finish screen's failure queue (DataManager's connections.dat): after a resend that only partly
 * succeeds, a newly failed request never overwrites one still queued.
 */
public class FailureQueueTest extends AppTest {

    @Test
    public void partialResendKeepsUnsentRequestWhenANewOneIsQueued() throws Exception {
        launch();
        DataManager data = DataManager.sharedManager();
        data.addFailureConnection("workouts", workout("1", 11), ZwApiClient.METHOD_POST);
        // An unknown user: the backend answers 404 on every resend.
        data.addFailureConnection("workouts", workout("99", 12), ZwApiClient.METHOD_POST);
        // The wait needs both results: user 1's workout stored by the backend and the queue down
        // to the one rejected entry.
        controller.pause().resume();
        waitFor("the resend of both", () -> Backend.workouts("1").size() == 1 && queuedConnections().length() == 1);

        // Queued after the partial resend, this new entry must be added beside entry 12, not
        // written over it.
        data.addFailureConnection("workouts", workout("99", 13), ZwApiClient.METHOD_POST);
        JSONObject queued = queuedConnections();
        Set<String> points = new HashSet<String>();
        // Entries are keyed by ids the test does not know, so the points values are gathered into
        // a set: 12 is the rejected resend and 13 the new failure.
        for (Iterator<String> ids = queued.keys(); ids.hasNext(); ) {
            points.add(queued.getJSONObject(ids.next()).getJSONObject("params").getString("points"));
        }
        assertEquals(new HashSet<String>(Arrays.asList("12", "13")), points);
    }

    /** The parameters ZwApiClient.registerWorkoutInfo sends. */
    private static Map<String, String> workout(String userId, int points) {
        // Every field except user_id and points is "1"; only points differs, which makes each
        // queued entry identifiable.
        Map<String, String> params = new HashMap<String, String>();
        for (String name : new String[] {"set", "level", "parts", "training_sec", "year", "month", "day", "hour", "minute", "sec"}) {
            params.put(name, "1");
        }
        params.put("user_id", userId);
        params.put("points", Integer.toString(points));
        return params;
    }
}
