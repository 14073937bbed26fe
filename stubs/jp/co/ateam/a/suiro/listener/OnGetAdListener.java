/*
 * Stand-in for the aSuiro ad SDK's ad listener (the drawer's menu ad). Plain stand-in, not the
 * SDK: ZwASuiroClient calls it with the ad the stand-in server (stubs/server/ASuiro) holds, or
 * with null when none is registered for the spot.
 */
package jp.co.ateam.a.suiro.listener;

import jp.co.ateam.a.suiro.model.ASuiroAd;

public class OnGetAdListener {
	public void onSuccess(ASuiroAd ad) {
	}

	public void onFailure(int statusCode, String body) {
	}
}
