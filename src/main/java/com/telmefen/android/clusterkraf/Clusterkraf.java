package com.telmefen.android.clusterkraf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telmefen.android.R;

/**
 * 把屏幕上相互靠近的点聚合成一个标记，地图缩放/移动结束后重新聚合。
 * 标记的点击和信息窗口也由这里处理（信息窗口使用传入的 map_window 布局）。
 */
public class Clusterkraf implements AMap.OnCameraChangeListener, AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, AMap.InfoWindowAdapter {

	private final AMap map;
	private final Options options;
	private final View infoWindow;
	private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private List<Marker> newNoteMarks = Collections.emptyList();

	public Clusterkraf(Context context, AMap map, Options options, ArrayList<InputPoint> points, View infoWindow) {
		this.map = map;
		this.options = options;
		this.infoWindow = infoWindow;
		this.points.addAll(points);
		map.setOnCameraChangeListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnInfoWindowClickListener(this);
		map.setInfoWindowAdapter(this);
		showClusters();
	}

	public void replace(ArrayList<InputPoint> points) {
		this.points.clear();
		this.points.addAll(points);
		showClusters();
	}

	/** 刚发布的游记标记（调用方自己添加和删除），点击时显示信息窗口 */
	public void addNewNoteMark(List<Marker> marks) {
		newNoteMarks = marks;
	}

	/** 删除自己添加的标记 */
	public void clear() {
		points.clear();
		removeMarkers();
	}

	private void removeMarkers() {
		for (Marker marker : markers) {
			marker.remove();
		}
		markers.clear();
	}

	private void showClusters() {
		removeMarkers();
		Projection projection = map.getProjection();
		ArrayList<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
		for (InputPoint point : points) {
			android.graphics.Point screen = projection.toScreenLocation(point.getMapPosition());
			ClusterPoint joined = null;
			for (ClusterPoint cluster : clusters) {
				if (cluster.isNear(screen, options.getPixelDistanceToJoinCluster())) {
					joined = cluster;
					break;
				}
			}
			if (joined == null) {
				clusters.add(new ClusterPoint(point, screen));
			} else {
				joined.add(point);
			}
		}
		for (ClusterPoint cluster : clusters) {
			MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
			options.getMarkerOptionsChooser().choose(markerOptions, cluster);
			Marker marker = map.addMarker(markerOptions);
			marker.setObject(cluster);
			markers.add(marker);
		}
	}

	private ClusterPoint getCluster(Marker marker) {
		return markers.contains(marker) ? (ClusterPoint) marker.getObject() : null;
	}

	private void zoomToBounds(ClusterPoint cluster) {
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(cluster.getBounds(), options.getZoomToBoundsPadding()),
				options.getZoomToBoundsAnimationDuration(), null);
	}

	@Override
	public void onCameraChange(CameraPosition position) {
	}

	@Override
	public void onCameraChangeFinish(CameraPosition position) {
		showClusters();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		ClusterPoint cluster = getCluster(marker);
		if (cluster == null) {
			if (!newNoteMarks.contains(marker)) {
				return false;
			}
			marker.showInfoWindow();
		} else if (cluster.size() > 1) {
			if (options.getClusterClickBehavior() == Options.ClusterClickBehavior.ZOOM_TO_BOUNDS) {
				zoomToBounds(cluster);
			} else if (options.getClusterClickBehavior() == Options.ClusterClickBehavior.SHOW_INFO_WINDOW) {
				marker.showInfoWindow();
			}
		} else if (options.getSinglePointClickBehavior() == Options.SinglePointClickBehavior.SHOW_INFO_WINDOW) {
			marker.showInfoWindow();
		}
		return true;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		ClusterPoint cluster = getCluster(marker);
		if (cluster != null && cluster.size() > 1) {
			if (options.getClusterInfoWindowClickBehavior() == Options.ClusterInfoWindowClickBehavior.ZOOM_TO_BOUNDS) {
				marker.hideInfoWindow();
				zoomToBounds(cluster);
			} else if (options.getClusterInfoWindowClickBehavior() == Options.ClusterInfoWindowClickBehavior.HIDE_INFO_WINDOW) {
				marker.hideInfoWindow();
			}
		}
	}

	@Override
	public View getInfoWindow(Marker marker) {
		ClusterPoint cluster = getCluster(marker);
		if (cluster != null) {
			Map<String, Object> data = cluster.getPointAtOffset(0).getMap();
			String text = (String) (data.containsKey("isUser") ? data.get("content")
					: data.containsKey("name") ? data.get("name") : data.get("title"));
			fillInfoWindow(text, (String) data.get("cover"), data.get("likeSum"), data.get("commentSum"));
		} else if (newNoteMarks.contains(marker)) {
			// 新游记：title 为类型（"1" 图片），snippet 为本地图片路径或文字
			boolean photo = "1".equals(marker.getTitle());
			fillInfoWindow(photo ? null : marker.getSnippet(), photo ? marker.getSnippet() : null, null, null);
		} else {
			return null;
		}
		if (infoWindow.getParent() instanceof ViewGroup) {
			((ViewGroup) infoWindow.getParent()).removeView(infoWindow);
		}
		return infoWindow;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	private void fillInfoWindow(String text, String cover, Object likeSum, Object commentSum) {
		TextView note = (TextView) infoWindow.findViewById(R.id.txt_note);
		note.setText(text);
		note.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		ImageView image = (ImageView) infoWindow.findViewById(R.id.img_note);
		image.setImageDrawable(null);
		image.setVisibility(TextUtils.isEmpty(cover) ? View.GONE : View.VISIBLE);
		if (!TextUtils.isEmpty(cover)) {
			ImageLoader.getInstance().displayImage(getImageUrl(cover), image);
		}
		fillCount(R.id.img_item_score, R.id.txt_item_score, likeSum);
		fillCount(R.id.img_item_comment, R.id.txt_item_comment, commentSum);
	}

	private void fillCount(int iconId, int textId, Object count) {
		int visibility = count == null ? View.GONE : View.VISIBLE;
		infoWindow.findViewById(iconId).setVisibility(visibility);
		TextView text = (TextView) infoWindow.findViewById(textId);
		text.setVisibility(visibility);
		text.setText(String.valueOf(count));
	}

	/** 本地图片用 file://，服务器图片地址加上尺寸 */
	private String getImageUrl(String cover) {
		if (cover.startsWith("/")) {
			return "file://" + cover;
		}
		return cover.endsWith(".jpg") || cover.endsWith(".png") ? cover : cover.replaceFirst("/?$", "/100.jpg");
	}
}
