/*
 * Starts the application the way a launcher does, by asking the package manager for the launch
 * intent and building that activity with it. After setup it walks the window's view tree, gathers
 * every visible text, prints the screen name with them, and checks that the app class, the opened
 * screen and the QR login label are as expected.
 */
package com.britevan.ehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britevan.ehr.activities.LoginActivity;
import com.britevan.ehr.app.TiaPerpheralApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does and prints the screen that opens with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the manifest's launcher activity; the test then builds whatever
        // class that is instead of assuming it.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = launch.getComponent();
        // Passing the launch intent gives the activity the same starting intent a real launch
        // would.
        Activity activity = Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), launch).setup().get();

        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + component.getShortClassName() + texts);

        assertTrue(activity.getApplication() instanceof TiaPerpheralApp);
        // Checked after building so a different launcher activity fails here with its name printed
        // above.
        assertEquals(LoginActivity.class, activity.getClass());
        assertTrue(texts.toString().contains(activity.getString(R.string.login_with_qr)));
    }

    /**
     * Depth-first walk from the decor view, appending one line per visible TextView; buttons count
     * too, since they are TextViews.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        // Only the view's own visibility is checked, so a visible text inside a hidden parent is
        // still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            // An empty text is shown as its hint in brackets so unfilled input fields still
            // appear, such as the user name field.
            texts.append("\n  ").append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
