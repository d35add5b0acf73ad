/*
 * Stand-in for the ad service's MediaContent (play-services-ads, not served): the main media of a
 * stand-in ad, which has neither image nor video.
 */
package com.google.android.gms.ads;

public final class MediaContent {
}
