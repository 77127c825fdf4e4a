// Stand-in for Google Play services' Scope (play-services-base): an OAuth scope a client asks
// for. The stand-in client only keeps it.
package com.google.android.gms.common.api;

public final class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }
}
