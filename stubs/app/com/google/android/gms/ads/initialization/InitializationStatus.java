/*
 * Stand-in for the ad service's InitializationStatus (play-services-ads, not served). It carries
 * nothing: the callers read no member of it.
 */
package com.google.android.gms.ads.initialization;

/**
 * The SDK's InitializationStatus is an interface with an adapter status map; this stub has no
 * members.
 */
public final class InitializationStatus {
}
