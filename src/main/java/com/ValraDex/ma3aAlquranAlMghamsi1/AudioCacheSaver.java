package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (issue 7).
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
