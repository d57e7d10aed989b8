package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.content.Context;

/**
 * A screen is named by its string resource "<simple class name>_activity_title".
 */
public final class ResourceIds
{
    private ResourceIds() {}

    /**
     * 0 when the class has no title resource.
     */
    public static int getIdForName(Context context, String className)
    {
        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        return context.getResources().getIdentifier(simpleName + "_activity_title", "string", context.getPackageName());
    }

    public static String getListName(Context context, int id)
    {
        return id != 0 ? context.getString(id) : "";
    }
}
