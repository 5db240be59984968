/*
 * Stand-in for the Google Play services class com.google.android.gms.gcm.GoogleCloudMessaging, not Play
 * services. The app only declares a field of this type, so it has no members.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
