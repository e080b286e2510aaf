/*
 * Runs the app's start path as a single JUnit test so it can be launched from a command line. main
 * passes the screen name through a system property, because JUnitCore gives the test no arguments,
 * and exits with 0 or 1 according to the test result. start builds the start screen, follows the
 * row click to the screen's intent, and prepares the services and the local server before that
 * screen is built. print then walks the view tree depth-first.
 */
package com.Pelretor.suaraMUSIKPERSIB;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: plays the Android host's part under Robolectric. It starts the start screen
 * and prints what it shows; given a screen name, it taps that screen's row and prints the
 * screen's rows and controls, once the services the screen starts and binds have run (the
 * stand-in server answering its remote files).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        // A missing argument stores "", which matches no screen name, so only the start screen is
        // printed.
        System.setProperty("app.screen", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed; any failure's trace has already been
        // printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        System.out.println("== " + launcher.getTitle());
        ListView list = launcher.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
        String screen = System.getProperty("app.screen", "");
        // The row position is the screen name's index in Activity000.SCREENS; an unknown name
        // gives -1 and stops here.
        int position = java.util.Arrays.asList(Activity000.SCREENS).indexOf(screen);
        if (position < 0) {
            return;
        }
        // The click goes through the list's item listener, and Robolectric records the intent it
        // starts instead of launching it.
        list.performItemClick(null, position, position);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        // Both service classes are handed to ServiceHost before the screen is built, so the starts
        // and binds the screen asks for during setup are waiting for run.
        ServiceHost host = new ServiceHost();
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        // The server is started before the screen's setup, so the screen's first remote requests
        // find it running.
        stubs.StubServer.start();
        Activity activity = Robolectric.buildActivity(activity(opened), opened).setup().get();
        // run comes after setup so it plays out the service work the screen asked for, before
        // anything is printed.
        host.run();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView(), activity.getResources());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activity(Intent intent) {
        try {
            // The intent's component names the screen class; a name that does not load is turned
            // into an unchecked error.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints each shown view that has a text or an id: rows and controls, in screen order. */
    private static void print(View view, Resources res) {
        // An invisible view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // App resource ids have 0x7f in their top byte, so 0x7f0a0012 >>> 24 gives 0x7f. Framework
        // ids and views with no id get no name, which keeps getResourceEntryName to ids the app
        // defines.
        String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? res.getResourceEntryName(view.getId()) : null;
        // A view with text prints as "name: text", or as just the text when the view has no app
        // id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + (name != null ? name + ": " : "") + ((TextView) view).getText());
        } else if (name != null && !(view instanceof ViewGroup)) {
            CharSequence word = view.getContentDescription();
            System.out.println("  [" + (word != null ? word : name) + "]");
        }
        // Children are visited after their parent, in child order, which gives screen order for
        // linear layouts.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), res);
            }
        }
    }
}
