package com.dalrira.e1196;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start's path: the app starts, finds the nearer of two locks and its picture is saved. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void theStartShowsTheNearestLockAndSavesItsPicture() throws Exception {
        File picture = new File("target", "main-screen.png");
        picture.delete();
        String shown = EAccessStart.run(new EAccessHost());
        assertTrue(shown, shown.contains("title: \"Front\"\nlock button: enabled\nswitch: on"));
        assertTrue(picture.length() > 0);
    }
}
