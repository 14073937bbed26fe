/*
 * Builds a looping AnimationDrawable from a set of bitmaps, with every frame shown for the same
 * duration, and keeps the bitmaps on a stack so they can be recycled together. Either constructor
 * prepares the drawable. Callers then start it, stop it or read it. recycleBitmaps ends the
 * object's use, and after it the other methods find no drawable.
 */
package jp.valrevio.workout.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Stack;

import jp.valrevio.workout.config.Config;

@SuppressWarnings("deprecation")
public class AnimationComponents {
	private Stack <Bitmap> bitmaps;
	private AnimationDrawable drawable;

	public AnimationComponents(List<Bitmap> bitmapList, int duration) {
		bitmaps = new Stack<Bitmap>();
		drawable = new AnimationDrawable();
		Resources res = Config.getResources();
		for (Bitmap bitmap: bitmapList) {
			// push returns its argument, so each bitmap is stored on the stack and wrapped as a
			// frame in one step.
			drawable.addFrame(new BitmapDrawable(res, bitmaps.push(bitmap)), duration);
		}
		drawable.setOneShot(false);
		drawable.start();
		drawable.stop();
	}

	public AnimationComponents(Stack<Bitmap> bitmaps, int duration) {
		this.bitmaps = bitmaps;
		drawable = new AnimationDrawable();
		Resources res = Config.getResources();
		for (Bitmap bitmap: bitmaps) {
			drawable.addFrame(new BitmapDrawable(res, bitmap), duration);
		}
		drawable.setOneShot(false);
		drawable.start();
		drawable.stop();
	}

	public void recycleBitmaps() {
		drawable = null;
		while(!bitmaps.isEmpty()) {
			(bitmaps.pop()).recycle();
		}
		System.gc();
	}

	public void startAnimation() {
		drawable.start();
	}

	public void stopAnimation() {
		drawable.stop();
	}

	public Drawable getFirstDrawable() {
		return drawable.getFrame(0);
	}

	public AnimationDrawable getAnimationDrawable() {
		return drawable;
	}
}
