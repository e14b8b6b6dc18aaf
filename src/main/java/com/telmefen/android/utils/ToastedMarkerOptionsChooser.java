/*
 * Picks the map marker icon for a cluster point. choose reads the map of the point at offset 0 and
 * asks Utils for a raw image resource id, passing 1 when the cluster holds more than one point and
 * 0 otherwise. It then decodes that resource and sets it as the marker icon. The Context is held
 * weakly, and any failure along the way returns early with the marker options left unchanged.
 */
package com.telmefen.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.MarkerOptions;
import com.telmefen.android.clusterkraf.ClusterPoint;
import com.telmefen.android.clusterkraf.InputPoint;
import com.telmefen.android.clusterkraf.MarkerOptionsChooser;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ToastedMarkerOptionsChooser extends MarkerOptionsChooser {

	/**
	 * Held in a WeakReference so the chooser does not keep the Context alive; once it has been
	 * collected, choose returns without setting an icon.
	 */
	private final WeakReference<Context> contextRef;

	public ToastedMarkerOptionsChooser(Context context, InputPoint inputPoint) {

		contextRef = new WeakReference<Context>(context);
	}
	
	@Override
	public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
		Context context = contextRef.get();
		if (context == null) {
			return;
		}
		Resources res = context.getResources();
		// The cluster and single-point branches differ only in the last argument to getMapImageId
		// (1 or 0); both take the map of the first point.
		boolean isCluster = clusterPoint.size() > 1;
		InputPoint inputPoint;
		Map<String, Object> map;
		
		if (isCluster) {
			inputPoint = clusterPoint.getPointAtOffset(0);
			map = inputPoint.getMap();
			int image_id = new Utils().getMapImageId(context, map, 1);
			Bitmap bitmap = getClusterBitmap(res, image_id);
			if (bitmap == null) {
				return;
			}

			BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
			if (icon == null) {
				return;
			}
			
			markerOptions.icon(icon);
		} else {
			inputPoint = clusterPoint.getPointAtOffset(0);
			map = inputPoint.getMap();
			int image_id = new Utils().getMapImageId(context, map, 0);
			Bitmap bitmap = getClusterBitmap(res, image_id);
			if (bitmap == null) {
				return;
			}

			BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
			if (icon == null) {
				return;
			}
			
			markerOptions.icon(icon);
		}
		
	}

	/**
	 * Returns null when decoding throws OutOfMemoryError, and choose treats null as a reason to
	 * keep the default icon.
	 */
	private Bitmap getClusterBitmap(Resources res, int imageId) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(res.openRawResource(imageId));
		}catch(OutOfMemoryError err){
			err.printStackTrace();
		}
		return bitmap;
	}
}
