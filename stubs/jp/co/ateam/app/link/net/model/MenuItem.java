/*
 * Stand-in for the app-link SDK's menu item model (one recommended app). Plain stand-in, not the
 * SDK: only the getters the drawer reads.
 */
package jp.co.ateam.app.link.net.model;

public class MenuItem {
	private final String title;
	private final String caption;
	private final String iconUrl;
	private final String urlScheme;
	private final String linkUrl;

	public MenuItem(String title, String caption, String iconUrl, String urlScheme, String linkUrl) {
		this.title = title;
		this.caption = caption;
		this.iconUrl = iconUrl;
		this.urlScheme = urlScheme;
		this.linkUrl = linkUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getCaption() {
		return caption;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	/** The drawer compares this with installed package names. */
	public String getUrlScheme() {
		return urlScheme;
	}

	public String getLinkUrl() {
		return linkUrl;
	}
}
