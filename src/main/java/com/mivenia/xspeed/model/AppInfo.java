/*
 * Two public fields that are set directly; there is no constructor logic and no copying.
 */
package com.mivenia.xspeed.model;

import android.content.pm.ApplicationInfo;

/**
 * One installed app in the per-app routing list: its ApplicationInfo and the label shown for it.
 */
public class AppInfo {
    public ApplicationInfo app;
    public CharSequence label;
}
