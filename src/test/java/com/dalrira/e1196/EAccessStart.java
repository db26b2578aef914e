package com.dalrira.e1196;

import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrira.e1196.UI.Activity.MainActivity;
import com.sevenheaven.iosswitch.ShSwitchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInLock;

import java.io.File;

/**
 * The start: runs the app in Robolectric as Android would start it (EAccessApplication, then the
 * launcher MainActivity with the real EService bound) with two stand-in locks advertising at
 * different distances, lets it run a few seconds, prints what the main screen shows and saves
 * its picture as target/main-screen.png.
 * Run it with: mvn test -Dtest=EAccessStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EAccessStart {
    @Test
    public void start() throws Exception {
        System.out.println(run(new EAccessHost()));
    }

    /** Runs the app with the two locks; returns what the main screen shows. */
    public static String run(EAccessHost host) throws Exception {
        StandInLock front = new StandInLock(host.m_app, "00:11:22:33:44:01", "Front",
                "master", "1234", -55).start();
        StandInLock back = new StandInLock(host.m_app, "00:11:22:33:44:02", "Back",
                "master", "1234", -75).start();
        try {
            MainActivity main = host.launch(MainActivity.class);
            host.idle(4000);
            File picture = host.savePicture(main, "main-screen.png");
            return describe(main) + "\npicture: " + picture.getPath();
        } finally {
            host.close(front, back);
        }
    }

    /** What the main screen shows: title, lock button and switch. */
    public static String describe(MainActivity main) {
        TextView title = (TextView) main.getActionBar().getCustomView()
                .findViewById(R.id.main_title_text);
        ImageButton lock = (ImageButton) main.findViewById(R.id.main_lock_btn);
        ShSwitchView sw = (ShSwitchView) main.findViewById(R.id.switch_view);
        return "title: \"" + title.getText() + "\"\n"
                + "lock button: " + (lock.isEnabled() ? "enabled" : "disabled")
                + (lock.isSelected() ? " (open)" : "") + "\n"
                + "switch: " + (sw.isOn() ? "on" : "off");
    }
}
