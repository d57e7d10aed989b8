package com.ValraDex.ma3aAlquranAlMghamsi1;

// SKELETON: to be written (issue 5).
public class ResolvedTrack
{
}
