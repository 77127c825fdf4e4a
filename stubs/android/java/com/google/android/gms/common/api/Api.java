// Stand-in for Google Play services' Api (play-services-base): a service that a GoogleApiClient is
// built with (Plus.API, LocationServices.API). The client tells them apart by identity.
package com.google.android.gms.common.api;

public final class Api {
}
