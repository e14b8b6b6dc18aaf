/* Stand-in for the AMap search SDK's GeocodeResult (com.amap.api.services.geocoder): forward geocoding is not offered. */
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
