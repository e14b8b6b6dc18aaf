/* Stand-in for the AMap search SDK's PoiItemDetail (com.amap.api.services.poisearch): detail searches are not offered. */
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
