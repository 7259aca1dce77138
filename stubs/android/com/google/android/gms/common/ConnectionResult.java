// Stand-in for the Google Play services client: the result a failed connection reports.
package com.google.android.gms.common;

public class ConnectionResult {
}
