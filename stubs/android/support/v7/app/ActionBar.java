package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar, with the members the app calls. Wraps the
 * framework action bar that AppCompatActivity set up.
 */
public class ActionBar {

    final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void hide() {
        actionBar.hide();
    }

    public void show() {
        actionBar.show();
    }

    /**
     * Shows the up arrow on the home button.
     */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /**
     * Makes the home button clickable; its click arrives as the android.R.id.home menu item.
     */
    public void setHomeButtonEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /**
     * Shows or hides the home (icon) part of the bar; the title is not affected.
     */
    public void setDisplayShowHomeEnabled(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }
}
