/*
 * Runs one Robolectric launch of the app and records what appears on screen. start() uses the
 * AppTest helpers to launch the app and step through the tutorial. save() idles the looper,
 * renders the decor view into a bitmap with leaving views dropped, and writes it under target/. It
 * then walks the same view tree and prints the visible texts.
 */
package jp.valrevio.workout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command, not part of the test suite: starts the stand-in server, launches the
 * app under Robolectric, lets the splash finish, then saves a PNG of the screen it reaches (on a
 * first boot the tutorial) and prints the texts on it; then it goes through the tutorial to its
 * start button and does the same for the set-workout screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {

    @Test
    public void start() throws Exception {
        launch();
        waitFor("the tutorial", () -> fragment("TutorialFragment") != null);
        save("start-first-boot");
        finishTutorial();
        save("start");
    }

    private void save(String name) throws Exception {
        // Long enough for transitions to end and the tutorial's first page to move on by itself.
        idleFor(3000);
        // The relative path resolves against the working directory, and FileOutputStream throws if
        // the target folder does not exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file.getAbsolutePath() + "; texts on it:");
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Draws the window. With no frames drawn, a fragment's exit animation never ends, so its view
     * would stay drawn over the screen: views still leaving are dropped first.
     */
    private Bitmap draw() {
        View root = activity.getWindow().getDecorView();
        dropLeavingViews(root);
        // With the class qualifiers the screen is 360×640dp at 2x density, so a decor view filling
        // it gives a 720×1280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void dropLeavingViews(View view) {
        // clearDisappearingChildren removes views that a removal animation still keeps drawn. It
        // is applied at every level because a leaving fragment view can sit in any nested
        // container.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dropLeavingViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void printTexts(View view) {
        // A view that is not VISIBLE skips its whole subtree, so texts inside a hidden container
        // are not printed even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
