// Stand-in for the support-library ActionBar; hands its work on to the framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar
{
    final android.app.ActionBar framework;

    ActionBar(android.app.ActionBar framework)
    {
        this.framework = framework;
    }

    public void a()
    {
        framework.show();
    }

    public void b()
    {
        framework.setDisplayShowTitleEnabled(true);
    }

    public void c(boolean showHome)
    {
        framework.setDisplayShowHomeEnabled(showHome);
    }

    public void a(boolean homeAsUp)
    {
        setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public void b(boolean enabled)
    {
        setHomeButtonEnabled(enabled);
    }

    public void a(int titleRes)
    {
        setTitle(titleRes);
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
