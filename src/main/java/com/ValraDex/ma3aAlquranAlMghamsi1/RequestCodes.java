package com.ValraDex.ma3aAlquranAlMghamsi1;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntents that differ only in their extras are the same to Android, so each one gets its
 * own request code.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {}

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
