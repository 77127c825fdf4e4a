// Stand-in for Google Play services' Scope (play-services-base): an OAuth scope a client asks
// for. The stand-in client needs none, so it keeps nothing.
package com.google.android.gms.common.api;

public final class Scope {
}
