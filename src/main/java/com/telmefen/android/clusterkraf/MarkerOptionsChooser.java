package com.telmefen.android.clusterkraf;

import com.amap.api.maps2d.model.MarkerOptions;

/**
 * 为每个聚合点设置标记的样式（图标等）
 */
public abstract class MarkerOptionsChooser {

	public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
