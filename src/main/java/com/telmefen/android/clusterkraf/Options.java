package com.telmefen.android.clusterkraf;

import android.view.animation.Interpolator;

/**
 * Clusterkraf 的设置
 */
public class Options {

	/** 单个点的标记被点击时 */
	public enum SinglePointClickBehavior {
		SHOW_INFO_WINDOW, NO_OP
	}

	/** 聚合标记被点击时 */
	public enum ClusterClickBehavior {
		ZOOM_TO_BOUNDS, SHOW_INFO_WINDOW, NO_OP
	}

	/** 聚合标记的信息窗口被点击时 */
	public enum ClusterInfoWindowClickBehavior {
		ZOOM_TO_BOUNDS, HIDE_INFO_WINDOW, NO_OP
	}

	private int transitionDuration;
	private Interpolator transitionInterpolator;
	private int pixelDistanceToJoinCluster;
	private int zoomToBoundsAnimationDuration;
	private int showInfoWindowAnimationDuration;
	private double expandBoundsFactor;
	private SinglePointClickBehavior singlePointClickBehavior = SinglePointClickBehavior.SHOW_INFO_WINDOW;
	private ClusterClickBehavior clusterClickBehavior = ClusterClickBehavior.ZOOM_TO_BOUNDS;
	private ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS;
	private int zoomToBoundsPadding;
	private MarkerOptionsChooser markerOptionsChooser;

	public void setTransitionDuration(int transitionDuration) {
		this.transitionDuration = transitionDuration;
	}

	public void setTransitionInterpolator(Interpolator transitionInterpolator) {
		this.transitionInterpolator = transitionInterpolator;
	}

	public int getPixelDistanceToJoinCluster() {
		return pixelDistanceToJoinCluster;
	}

	public void setPixelDistanceToJoinCluster(int pixelDistanceToJoinCluster) {
		this.pixelDistanceToJoinCluster = pixelDistanceToJoinCluster;
	}

	public int getZoomToBoundsAnimationDuration() {
		return zoomToBoundsAnimationDuration;
	}

	public void setZoomToBoundsAnimationDuration(int zoomToBoundsAnimationDuration) {
		this.zoomToBoundsAnimationDuration = zoomToBoundsAnimationDuration;
	}

	public void setShowInfoWindowAnimationDuration(int showInfoWindowAnimationDuration) {
		this.showInfoWindowAnimationDuration = showInfoWindowAnimationDuration;
	}

	public void setExpandBoundsFactor(double expandBoundsFactor) {
		this.expandBoundsFactor = expandBoundsFactor;
	}

	public SinglePointClickBehavior getSinglePointClickBehavior() {
		return singlePointClickBehavior;
	}

	public void setSinglePointClickBehavior(SinglePointClickBehavior singlePointClickBehavior) {
		this.singlePointClickBehavior = singlePointClickBehavior;
	}

	public ClusterClickBehavior getClusterClickBehavior() {
		return clusterClickBehavior;
	}

	public void setClusterClickBehavior(ClusterClickBehavior clusterClickBehavior) {
		this.clusterClickBehavior = clusterClickBehavior;
	}

	public ClusterInfoWindowClickBehavior getClusterInfoWindowClickBehavior() {
		return clusterInfoWindowClickBehavior;
	}

	public void setClusterInfoWindowClickBehavior(ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior) {
		this.clusterInfoWindowClickBehavior = clusterInfoWindowClickBehavior;
	}

	public int getZoomToBoundsPadding() {
		return zoomToBoundsPadding;
	}

	public void setZoomToBoundsPadding(int zoomToBoundsPadding) {
		this.zoomToBoundsPadding = zoomToBoundsPadding;
	}

	public MarkerOptionsChooser getMarkerOptionsChooser() {
		return markerOptionsChooser;
	}

	public void setMarkerOptionsChooser(MarkerOptionsChooser markerOptionsChooser) {
		this.markerOptionsChooser = markerOptionsChooser;
	}
}
