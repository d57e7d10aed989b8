// Stand-in for the support-library AppCompatActivity; hands its work on to the framework Activity.
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity
{
    private ActionBar actionBar;

    public ActionBar getSupportActionBar()
    {
        android.app.ActionBar frameworkBar = getActionBar();
        if (frameworkBar == null)
            return null;
        if (actionBar == null || actionBar.framework != frameworkBar)
            actionBar = new ActionBar(frameworkBar);
        return actionBar;
    }

    public void setSupportActionBar(Toolbar toolbar)
    {
        setActionBar(toolbar);
    }

    /**
     * Returns the framework FragmentManager, not the support library's own FragmentManager type.
     */
    public FragmentManager getSupportFragmentManager()
    {
        return getFragmentManager();
    }

    public void supportInvalidateOptionsMenu()
    {
        invalidateOptionsMenu();
    }
}
