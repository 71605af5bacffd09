package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar, under the short member names the app calls.
 * Wraps the framework action bar that AppCompatActivity set up.
 */
public class ActionBar {

    final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /**
     * Shows the bar.
     */
    public void a() {
        actionBar.show();
    }

    /**
     * The second no-argument call; the bar stays as it is, so the title and up button stay shown.
     */
    public void b() {
    }

    /**
     * Shows the up arrow on the home button.
     */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /**
     * Makes the home button clickable; its click arrives as the android.R.id.home menu item.
     */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /**
     * Shows or hides the home (icon) part of the bar; the title is not affected.
     */
    public void c(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    /**
     * Sets the bar's title.
     */
    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }
}
