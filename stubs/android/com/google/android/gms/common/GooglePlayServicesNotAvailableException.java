// Stand-in for Google Play services, which the host lacks.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
