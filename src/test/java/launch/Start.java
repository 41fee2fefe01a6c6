package launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.synono.simgateway.GatewayService;
import com.synono.simgateway.MainActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start, not a test: runs the app with Robolectric as the Android host. With -Dcode it types
 * -Dserver and the code into the main screen, presses Pair and then Start (allowing the
 * permissions asked for), lets the gateway run for
 * -Dseconds, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String code = System.getProperty("code", "");
        if (!code.isEmpty()) {
            activity.server.setText(System.getProperty("server", ""));
            activity.code.setText(code);
            activity.pairBtn.performClick();
            for (int i = 0; i < 100 && !activity.pairBtn.isEnabled(); i++) {
                run(Duration.ofMillis(100));
            }
            activity.toggleBtn.performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null) { // the user allows what the app asks for, and presses Start again
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                activity.toggleBtn.performClick();
            }
            Intent started = shadowOf(activity.getApplication()).getNextStartedService();
            if (started != null) {
                Robolectric.buildService(GatewayService.class, started).create().startCommand(0, 1);
            }
            run(Duration.ofSeconds(Long.getLong("seconds", 6L)));
        }
        print(activity.getWindow().getDecorView(), "");
    }

    private static void run(Duration time) throws InterruptedException {
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
