/*
 * Two sharing paths built on intents. share runs asynchronously: the loader delivers the bitmap,
 * onLoadFinished builds the ACTION_SEND intent, writeImage turns the bitmap into a file Uri, and
 * the chooser opens from the fragment. sendMail needs no loading and starts the mail intent at
 * once.
 */
package jp.valrevio.workout.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.valrevio.workout.utils.loader.ShareImageLoader;

/**
 * Hands texts and an image to other apps: a share chooser and a mail draft.
 */
public class ShareManager {
	private static final int LOADER_ID_SHARE_IMAGE = 1;
	private static final String SHARE_IMAGE_FILE_NAME = "share_image.png";

	/**
	 * Loads the image with ShareImageLoader on the fragment's loader manager, writes it as a PNG
	 * to the app's external cache and then opens the chooser for ACTION_SEND with the subject,
	 * the text and the url below it, and the image file. If the file cannot be written, the text
	 * is sent alone.
	 */
	public static void share(final SherlockFragment fragment, final String chooserTitle, final String subject,
			final String text, final String url, final int imageResId) {
		final LoaderManager loaderManager = fragment.getLoaderManager();
		// restartLoader drops any load still running under the same id, so a second share starts
		// over with its own texts and image instead of reusing the first result.
		loaderManager.restartLoader(LOADER_ID_SHARE_IMAGE, null, new LoaderManager.LoaderCallbacks<Bitmap>() {
			@Override
			public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
				return new ShareImageLoader(fragment, imageResId);
			}

			@Override
			public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
				// Destroyed first, so a restart of the fragment does not deliver the image, and
				// open the chooser, again.
				loaderManager.destroyLoader(LOADER_ID_SHARE_IMAGE);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				// Example: text "Great workout" and url U give a body of "Great workout", a
				// newline, then U.
				intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
				Uri imageUri = writeImage(fragment, bitmap);
				if (imageUri != null) {
					intent.setType("image/png");
					intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				} else {
					intent.setType("text/plain");
				}
				// createChooser shows the list of apps under the given title even when the user
				// has set a default app for ACTION_SEND.
				fragment.startActivity(Intent.createChooser(intent, chooserTitle));
			}

			@Override
			public void onLoaderReset(Loader<Bitmap> loader) {
			}
		});
	}

	/**
	 * Opens a mail draft (mailto:) with the address as cc, the subject and the body.
	 */
	public static void sendMail(SherlockFragment fragment, String cc, String subject, String body) {
		// ACTION_SENDTO with a bare mailto: Uri carries no recipient, so only mail apps answer and
		// the address goes in as cc.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_CC, new String[]{ cc });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		fragment.startActivity(intent);
	}

	/**
	 * Writes the bitmap to the external cache, where the receiving app can read it, and recycles
	 * it. Gives null when there is no bitmap or the file cannot be written.
	 */
	private static Uri writeImage(SherlockFragment fragment, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		// The file name is fixed, so each share overwrites the image of the previous one.
		File file = new File(fragment.getSherlockActivity().getExternalCacheDir(), SHARE_IMAGE_FILE_NAME);
		try {
			OutputStream os = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (IOException e) {
			return null;
		} finally {
			// Runs on success and on failure alike, so the bitmap from the loader is always
			// recycled and must not be used after this call.
			bitmap.recycle();
		}
		return Uri.fromFile(file);
	}
}
