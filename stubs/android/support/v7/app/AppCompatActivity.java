// Stand-in for the support library's AppCompatActivity, which no registry reached here serves:
// an Activity with only the members this app calls.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    /**
     * Wraps the platform bar, unlike AppCompat.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
