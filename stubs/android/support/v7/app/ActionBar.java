// Stand-in for the support library's ActionBar: hands hide() on to the window's own action bar.
package android.support.v7.app;

/**
 * Only hide(), unlike the support ActionBar.
 */
public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void hide() {
        actionBar.hide();
    }
}
