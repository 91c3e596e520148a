/*
 * Resolves the app's launcher activity from the package manager and starts it with the launch
 * intent, checking that the screen that opens is the Customize screen with the default name and
 * age filled in.
 */
package svg.krazeapps.com.smartvirtualgirlfriend;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentOpensCustomizeScreenWithDefaults() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launcher entry, so this test follows whatever
        // activity the manifest names as the launcher instead of naming one itself.
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        // Passing the launch intent gives the activity the same intent a real launcher would send.
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();

        assertEquals("Customize", activity.getTitle().toString());
        assertEquals("Veronica", ((EditText) activity.findViewById(R.id.txtName)).getText().toString());
        assertEquals("26", ((EditText) activity.findViewById(R.id.txtAge)).getText().toString());
    }
}
