/*
 * Builds a Material Drawer navigation menu, attaches it to the given activity and toolbar with an
 * animated toggle, and routes item clicks to screens. Each item carries a numeric identifier, and
 * a single click listener matches that identifier to start the target activity, skipping the start
 * when the current activity is already that screen. The Notification Inbox item opens the Urban
 * Airship message inbox instead of an app activity, and Logout starts its activity on every tap.
 * Each call to getDrawer builds a new drawer.
 */
package com.rentelix.myaccount.helpers;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.rentelix.myaccount.R;
import com.rentelix.myaccount.activities.ChatActivity;
import com.rentelix.myaccount.activities.DashboardActivity;
import com.rentelix.myaccount.activities.EulaActivity;
import com.rentelix.myaccount.activities.LogoutActivity;
import com.rentelix.myaccount.activities.ProfileActivity;
import com.rentelix.myaccount.activities.StoreLocatorActivity;
import com.rentelix.myaccount.activities.SupportMoreActivity;
import com.urbanairship.UAirship;

/**
 * Builds the navigation drawer for an activity
 */

public class DrawerUtil {


    /**
     * The activity passed here hosts the drawer and decides which item is skipped as the current
     * screen.
     */
    public static void getDrawer(final Activity activity, Toolbar toolbar) {

        PrimaryDrawerItem drawerEmptyItem = new PrimaryDrawerItem().withIdentifier(0).withName("");
        drawerEmptyItem.withEnabled(false);

        //now create the drawer and attach it to the activity and toolbar
        new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withActionBarDrawerToggleAnimated(true)
                .withCloseOnClick(true)
                .withHasStableIds(true)
                .addDrawerItems(
                        new SectionDrawerItem().withName("ACCOUNT MANAGEMENT"),
                        new PrimaryDrawerItem().withName("Dashboard").withIdentifier(1).withIcon(R.drawable.dash_ic_dashboard),
                        new PrimaryDrawerItem().withName("Profile").withIdentifier(2).withIcon(R.drawable.menu_ic_profile),
                        new PrimaryDrawerItem().withName("Notification Inbox").withIdentifier(3).withIcon(R.drawable.menu_ic_inbox_tap),
                        new PrimaryDrawerItem().withName("Support and More").withIdentifier(5).withIcon(R.drawable.menu_ic_techsupport),
                        new PrimaryDrawerItem().withName("EULA").withIdentifier(6).withIcon(R.drawable.support_ic_enduser),
                        new PrimaryDrawerItem().withName("Store Locator").withIdentifier(7).withIcon(R.drawable.menu_ic_storelocator),
                        new PrimaryDrawerItem().withName("Chat").withIdentifier(8).withIcon(R.drawable.support_ic_chat),
                        new PrimaryDrawerItem().withName("Logout").withIdentifier(9).withIcon(R.drawable.menu_ic_logout)


                ) // add the items we want to use with our Drawer

                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Identifiers checked here must match those given to the items above, and
                        // 4 is not assigned to any item. The checks are separate ifs, but the
                        // identifiers are unique, so at most one branch runs per click.
                        if (drawerItem.getIdentifier() == 1) {
                            // The instanceof check keeps a screen from starting another copy of
                            // itself when its own item is picked.
                            if (!(activity instanceof DashboardActivity)) {
                                Intent intent = new Intent(activity, DashboardActivity.class);
                                view.getContext().startActivity(intent);
                            }
                        }
                        if (drawerItem.getIdentifier() == 2) {
                            if (!(activity instanceof ProfileActivity)) {
                                Intent intent = new Intent(activity, ProfileActivity.class);
                                view.getContext().startActivity(intent);
                            }
                        }
                        if (drawerItem.getIdentifier() == 3) {
                            // Opens the inbox through the shared Urban Airship instance, with no
                            // current-screen check, so it runs on every tap.
                            UAirship.shared().getInbox().startInboxActivity();
                        }
                        if (drawerItem.getIdentifier() == 5) {
                            if (!(activity instanceof SupportMoreActivity)) {
                                Intent intent = new Intent(activity, SupportMoreActivity.class);
                                view.getContext().startActivity(intent);
                            }
                        }
                        if (drawerItem.getIdentifier() == 6) {
                            if (!(activity instanceof EulaActivity)) {
                                Intent intent = new Intent(activity, EulaActivity.class);
                                view.getContext().startActivity(intent);
                            }
                        }
                        if (drawerItem.getIdentifier() == 7) {
                            if (!(activity instanceof StoreLocatorActivity)) {
                                Intent intent = new Intent(activity, StoreLocatorActivity.class);
                                view.getContext().startActivity(intent);
                            }
                        }
                        if (drawerItem.getIdentifier() == 8) {
                            if (!(activity instanceof ChatActivity)) {
                                Intent intent = new Intent(activity, ChatActivity.class);
                                view.getContext().startActivity(intent);
                            }
                        }
                        if (drawerItem.getIdentifier() == 9) {

                            // No current-screen check here, so LogoutActivity starts on every tap.
                            Intent intent = new Intent(activity, LogoutActivity.class);
                            view.getContext().startActivity(intent);

                        }
                        // Not consumed, so the drawer closes on click.
                        return false;
                    }
                }).build();


    }
}
