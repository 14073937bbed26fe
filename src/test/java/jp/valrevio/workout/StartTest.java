package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.Backend;

/** Job 1: the splash screen asks the backend, then shows set-workout (first boot: the tutorial over it). */
public class StartTest extends JobTest {

    @Test
    public void firstBootCreatesUserAndShowsTutorial() throws Exception {
        launch();
        waitFor("the tutorial", () -> fragment("TutorialFragment") != null);
        assertNotNull(fragment("SetWorkoutFragment"));
    }
}
