// Stand-in for Google Play services, which is a service app of the device and not served as a
// library here. Only the members that the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
