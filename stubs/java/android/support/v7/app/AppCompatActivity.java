// Stand-in for the Android support library's AppCompatActivity (not served by the reachable
// registries): the framework Activity, which hosts the app's framework fragments.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
