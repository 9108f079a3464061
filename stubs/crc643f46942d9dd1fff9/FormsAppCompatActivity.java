/*
 * Stand-in for the .NET Android toolkit's Forms activity base class (the toolkit can't be had
 * here): a plain Activity.
 */
package crc643f46942d9dd1fff9;

import android.app.Activity;

/**
 * The toolkit's generated class derives from AppCompatActivity instead.
 */
public class FormsAppCompatActivity extends Activity {
}
