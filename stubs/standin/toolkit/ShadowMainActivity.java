/*
 * Stand-in for the toolkit runtime's native binding of pritera.MainActivity (a Robolectric
 * shadow): n_onCreate goes to the runtime stand-in, whose managed peer runs the base onCreate.
 */
package standin.toolkit;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import mono.android.Runtime;
import pritera.MainActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    @RealObject
    private MainActivity activity;

    @Implementation
    protected void n_onCreate(Bundle bundle) {
        Runtime.invoke(MainActivity.class, activity, "n_onCreate",
                () -> reflector(BaseActivity.class, activity).onCreate(bundle), bundle);
    }

    @ForType(Activity.class)
    interface BaseActivity {
        @Direct
        void onCreate(Bundle bundle);
    }
}
