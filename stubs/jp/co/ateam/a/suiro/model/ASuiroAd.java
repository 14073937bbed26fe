/*
 * Stand-in for the aSuiro ad SDK's ad model. Plain stand-in, not the SDK: only the getters the
 * drawer reads.
 */
package jp.co.ateam.a.suiro.model;

public class ASuiroAd {
	private final int adId;
	private final String imageUrl;
	private final String linkUrl;

	public ASuiroAd(int adId, String imageUrl, String linkUrl) {
		this.adId = adId;
		this.imageUrl = imageUrl;
		this.linkUrl = linkUrl;
	}

	public int getAdId() {
		return adId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}
}
