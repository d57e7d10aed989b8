// Stand-in for the support-library ActionBar; hands its work on to the framework android.app.ActionBar.
package android.support.v7.app;

/**
 * A concrete wrapper here, while the support library's ActionBar is abstract.
 */
public class ActionBar
{
    final android.app.ActionBar framework;

    ActionBar(android.app.ActionBar framework)
    {
        this.framework = framework;
    }

    public void show()
    {
        framework.show();
    }

    public void setDisplayShowTitleEnabled(boolean showTitle)
    {
        framework.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayShowHomeEnabled(boolean showHome)
    {
        framework.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayHomeAsUpEnabled(boolean homeAsUp)
    {
        framework.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled)
    {
        framework.setHomeButtonEnabled(enabled);
    }

    public void setTitle(int titleRes)
    {
        framework.setTitle(titleRes);
    }
}
