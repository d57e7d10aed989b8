/*
 * Shows the preferences screen by hosting a PodcastPreferencesFragment in the content area and
 * setting the toolbar up as an action bar whose up button closes the activity. A static helper
 * reads the default play mode from the default shared preferences.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null)
            setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public void onStart()
    {
        super.onStart();
    }

    @Override public void onStop()
    {
        super.onStop();
        ActivityLifecycleHelper.onActivityStopped(this);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // There is no break, so after finish() the item still goes to the super call.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns STREAM when the DEFAULT_PLAY_MODE key is absent. valueOf throws
     * IllegalArgumentException if the stored string is not a PlayMode name. The key is the same
     * one the fragment looks up.
     */
    public static PlayMode getPlayMode(Context context)
    {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if(pref != null)
            playMode = PlayMode.valueOf(pref.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        return playMode;
    }

    protected Toolbar toolbar;
}
