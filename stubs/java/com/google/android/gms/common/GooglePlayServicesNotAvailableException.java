/*
 * Stand-in for Google Play services (see AdvertisingIdClient): what the game catches when the
 * services are missing. The stand-in's services are never missing, so it is never thrown.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
