/*
 * Sets up the support screen in the same order as the other drawer screens. It inflates the shared
 * toolbar layout, makes the toolbar the action bar with a custom title view, and then attaches the
 * drawer to that toolbar.
 */
package com.rentelix.myaccount.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.rentelix.myaccount.R;
import com.rentelix.myaccount.helpers.DrawerUtil;

/**
 * Drawer item: the support and more screen, with the toolbar, the drawer and its title.
 */
public class SupportMoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar);

        // Setup Header Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Replacing the display options with DISPLAY_SHOW_CUSTOM alone turns off the default
        // title, leaving only the custom view's title text.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar_login);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title)).setText("Support and More");

        // Build Drawer
        DrawerUtil.getDrawer(this, toolbar);
    }
}
