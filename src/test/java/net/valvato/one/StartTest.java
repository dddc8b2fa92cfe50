package net.valvato.one;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import net.valvato.one.activity.MainActivity;
import net.valvato.one.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: the launcher's splash, its upgrade check against the platform stand-in, then the main screen,
 * printed as it shows. README's start command runs it.
 */
public class StartTest extends AppTestCase {

    @Test
    public void start() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The main looper only moves when idled, so each poll advances it 100 ms until the splash
        // has started something; peek leaves that intent in place for getNextStartedActivity
        // below.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        Intent intent = shadowOf(splash).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // More than five texts means the main screen's content has come in, not only its frame.
        waitFor(() -> screen(main.getWindow().getDecorView()).size() > 5);
        System.out.println("==== " + intent.getComponent().getShortClassName() + " ====");
        for (String text : screen(main.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }
}
