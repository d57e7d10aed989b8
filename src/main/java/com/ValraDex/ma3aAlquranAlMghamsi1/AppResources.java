package com.ValraDex.ma3aAlquranAlMghamsi1;

public final class AppResources
{
    private AppResources() {}

    public static final class Styleables
    {
        private Styleables() {}

        /**
         * Index 0 is the scrim drawable, attribute insetForeground.
         */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
