/*
 * Runs the real launcher and dashboard under Robolectric against the test BackendServer and prints
 * each screen's visible texts and fields, rather than asserting anything. The user name and
 * password come from system properties. A failed sign-in prints the login screen with its error
 * and stops. A successful one prints the dashboard, then visits each pager page in turn and prints
 * the child whose toolbar shows that page's title.
 */
package com.rentelix.myaccount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rentelix.myaccount.activities.DashboardActivity;
import com.rentelix.myaccount.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app: its launcher under Robolectric against the back end's stand-in (started on a
 * free port), printing what each screen shows. Signs in as -Duser/-Dpassword (default: the
 * stand-in's customer jdoe) and prints the dashboard, one page per line.
 * Run: mvn -q -B test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        print("Sign-in screen", login.getWindow().getDecorView());

        ((EditText) login.findViewById(R.id.userName)).setText(System.getProperty("user", "jdoe"));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", "Passw0rd!"));
        clickText(login.getWindow().getDecorView(), "Sign In");
        // Either result of sign-in ends the wait: the activity finishing after a success, or an
        // error set on the password field after a failure.
        await(() -> login.isFinishing() || ((EditText) login.findViewById(R.id.password)).getError() != null);
        if (!login.isFinishing()) {
            print("Sign-in screen after Sign In", login.getWindow().getDecorView());
            return;
        }

        Intent next = nextStarted(login);
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        ViewPager pager = dashboard.findViewById(R.id.dashboardPager);
        await(() -> pager.getAdapter() != null);
        print("Dashboard", dashboard.getWindow().getDecorView());
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Swipe to the page, then print the pager's child that shows that line
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            String line = pager.getAdapter().getPageTitle(i).toString();
            // The pager also keeps neighbouring pages as children, so the page is found by
            // matching its toolbar title to the page title.
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                if (line.equals(((TextView) page.findViewById(R.id.toolbar_title)).getText().toString())) {
                    System.out.println("--- page " + (i + 1) + " of " + pager.getAdapter().getCount() + " ---");
                    print(page, "  ");
                }
            }
        }
    }

    private static void print(String title, View screen) {
        System.out.println("=== " + title + " ===");
        print(screen, "");
    }

    /** The texts and fields on screen; the closed drawer and the pager's pages are left out. */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditText and Button are both TextView subclasses, so they are told apart here and
            // EditText is checked first.
            String kind = view instanceof EditText ? "field" : view instanceof android.widget.Button ? "button" : "text";
            // Empty views with no hint are left out; an empty field prints its hint in brackets.
            if (text.length() > 0 || text.getHint() != null) {
                System.out.println(indent + kind + ": " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
            }
        }
        // The pager's children are not walked here, because the loop in start prints each page
        // once.
        if (view instanceof ViewGroup && !(view instanceof ViewPager)) {
            ViewGroup group = (ViewGroup) view;
            // Only the DrawerLayout's first child, the content, is walked, which leaves out the
            // closed drawer panel.
            int count = group instanceof DrawerLayout ? 1 : group.getChildCount();
            for (int i = 0; i < count; i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
