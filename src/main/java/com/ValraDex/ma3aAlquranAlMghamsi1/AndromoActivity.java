package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content, the toolbar and the up button, and hands the
 * toolbar colours to the screen. 0xffffffff as a colour means "take it from the theme".
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    protected abstract void setContentView();

    protected boolean isDetailActivity() { return false; }

    protected String getActivityTypeForAnalytics() { return ""; }

    protected String getActivityTitleForAnalytics() { return getTitle().toString(); }

    protected boolean getHandleCustomWindowColor() { return false; }

    public String[] getParentClassNamesArray() { return new String[0]; }

    protected boolean isParentReachable() { return false; }

    protected boolean isToolbarEnabled() { return false; }

    protected void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor) {}

    public void onDelayedAdLoad() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        onToolbarSwatchReady(0xffffffff, 0xffffffff);
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(titleId);
    }

    /**
     * The screen has inflated its menu; result is what it returns for it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result)
    {
        return super.onCreateOptionsMenu(menu) || result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper
    {
        /**
         * A parent is reachable when one of the screen's parent classes is part of the app.
         */
        public boolean isParentReachable(Activity activity, String style)
        {
            if (!(activity instanceof AndromoActivity)) return false;
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray())
            {
                try
                {
                    Class.forName(className, false, activity.getClassLoader());
                    return true;
                }
                catch (ClassNotFoundException ignored) {}
            }
            return false;
        }
    }
}
