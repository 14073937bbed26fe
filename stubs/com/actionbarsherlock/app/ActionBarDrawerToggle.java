/*
 * Stand-in for an ActionBarSherlock drawer toggle (com.actionbarsherlock.app.ActionBarDrawerToggle
 * is not part of ActionBarSherlock 4.4.0). It is support-v4's
 * android.support.v4.app.ActionBarDrawerToggle with the constructor form the activity calls: on
 * API 14+ ActionBarSherlock runs on the native action bar, which the support toggle drives, so the
 * ActionBarSherlock ActionBar argument is not used. syncState, onConfigurationChanged,
 * setDrawerIndicatorEnabled, isDrawerIndicatorEnabled and the DrawerLayout.DrawerListener
 * callbacks are the support toggle's; a subclass's super calls reach them.
 */
package com.actionbarsherlock.app;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;

public class ActionBarDrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {

    public ActionBarDrawerToggle(Activity activity, ActionBar actionBar, DrawerLayout drawerLayout,
            int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
    }
}
