/*
 * Starts the app the way a launcher does and checks it ends up resumed with its managed OnCreate
 * handler logged. The package manager's launch intent names the activity class, which Robolectric
 * builds and runs through setup; logged lines are printed before the assertions so a failing run
 * still shows them.
 */
package pritera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import mono.android.TypeManager;

/** The app's start, as a launcher starts it; the README runs it with -Dtest=MainActivityStartTest. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {
    @Test
    public void launcherIntentStartsMainActivityResumed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup runs create, start and resume, so a working start ends resumed.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        System.out.println(type.getName() + (activity.isResumed() ? " resumed" : " not resumed"));
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(TypeManager.TAG);
        lines.forEach(line -> System.out.println(TypeManager.TAG + ": " + line.msg));

        assertEquals(MainActivity.class, type);
        assertTrue(activity.isResumed());
        // The OnCreate handler is logged with a null Bundle, as a first start has no saved state.
        assertTrue(lines.stream().anyMatch(line -> line.msg.equals(
                "CashMobile.Droid.MainActivity, CashMobile.Android"
                        + " GetOnCreate_Landroid_os_Bundle_Handler [null]")));
    }
}
