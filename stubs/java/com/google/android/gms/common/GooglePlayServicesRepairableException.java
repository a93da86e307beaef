/*
 * Stand-in for Google Play services (see AdvertisingIdClient): what the game catches when the
 * services need an update the user can make. The stand-in's never do, so it is never thrown.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
