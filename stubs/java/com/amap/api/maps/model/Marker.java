// Stand-in for the map SDK's Marker: an image view on the MapView showing its icon (a blue dot
// without one), described by its title; there are no info windows.
package com.amap.api.maps.model;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

public class Marker {
	private final ImageView view;
	private final LatLng position;
	private Object object;

	public Marker(ImageView view, MarkerOptions options) {
		this.view = view;
		position = options.position != null ? options.position : new LatLng(0, 0);
		view.setTag(this);
		view.setContentDescription(options.title);
		if (options.icon != null) {
			setIcon(options.icon);
		} else {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(0xff2060e0);
			dot.setSize(24, 24);
			view.setImageDrawable(dot);
		}
	}

	public LatLng getPosition() {
		return position;
	}

	public void setInfoWindowEnable(boolean enabled) {
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void setIcon(BitmapDescriptor icon) {
		view.setImageBitmap(icon.bitmap);
	}

	public void setClickable(boolean clickable) {
		view.setClickable(clickable);
	}

	public void remove() {
		if (view.getParent() != null)
			((ViewGroup) view.getParent()).removeView(view);
	}
}
