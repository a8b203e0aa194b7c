/*
 * Replays a file of PayClass calls in order through reflection, with a fresh Robolectric activity
 * set as Unity's current one.
 */
package com.prireren.customIap;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does Unity's part. It reads the file named by -Dcalls, one call a line (a method
 * name and, for the calls that take one, its JSON argument), and calls PayClass's public static
 * method of that name, as Unity does. The UnityPlayer stand-in prints what Unity receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Blank lines give an empty name and are skipped.
            String[] call = line.trim().split(" ", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            if (call.length == 1) {
                // A line with no argument picks the overload without parameters, otherwise the one
                // taking a String; a name with no such method throws and ends the run.
                PayClass.class.getMethod(call[0]).invoke(null);
            } else {
                PayClass.class.getMethod(call[0], String.class).invoke(null, call[1]);
            }
            // Runs the main-looper tasks already due before the next call; tasks posted with a
            // delay stay queued, since the clock is not moved on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
