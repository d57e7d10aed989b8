/*
 * Abstract ContentProvider base whose only member is a per-thread Boolean named inTransaction.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
