package com.ValraDex.ma3aAlquranAlMghamsi1;

// SKELETON: to be written (issue 7).
public class AsyncFileDeleter
{
    public interface DeleteCallback
    {
        void onDeleteComplete(boolean result);
    }

    public AsyncFileDeleter(DeleteCallback callback)
    {
    }

    public void execute(String... paths)
    {
    }
}
