/*
 * Stand-in for the app-link SDK's menu item listener (recommended apps in the drawer). Plain
 * stand-in, not the SDK: ZwAppLinkNetClient calls it with the items the stand-in server
 * (stubs/server/AppLink) holds.
 */
package jp.co.ateam.app.link.net.listener;

import java.util.List;

import jp.co.ateam.app.link.net.model.MenuItem;

public class OnGetMenuItemListener {
	public void onSuccess(List<MenuItem> menuItems) {
	}

	public void onFailure(int statusCode, String body) {
	}
}
