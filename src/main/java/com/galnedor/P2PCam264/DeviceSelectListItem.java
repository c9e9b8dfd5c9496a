/*
 * Holds one row of a two-level camera and channel tree. A channel row also carries its camera and
 * channel number, set after construction through setCamera and SetChannel. Of the constructor's
 * values, only expanded and level can change afterwards.
 */
package com.galnedor.P2PCam264;

/**
 * One row of DeviceSelectActivity's tree: a camera (level 0, with children) or one of its
 * channels (level 1), whose parent is the camera row's id.
 */
public class DeviceSelectListItem {
	private String id;
	private String title;
	private boolean hasParent;
	private boolean hasChild;
	private String parent;
	private int level;
	private boolean expanded;
	/**
	 * Not set by the constructor, so it stays 0 until SetChannel is called.
	 */
	private int channel;
	/**
	 * Public and also assigned by setCamera; it stays null until one of them sets it.
	 */
	public MyCamera camera;

	public DeviceSelectListItem(String id, String title, boolean hasParent, boolean hasChild, String parent, int level, boolean expanded) {
		this.id = id;
		this.title = title;
		this.hasParent = hasParent;
		this.hasChild = hasChild;
		this.parent = parent;
		this.level = level;
		this.expanded = expanded;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getParent() {
		return parent;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setCamera(MyCamera camera) {
		this.camera = camera;
	}

	public void SetChannel(int channel) {
		this.channel = channel;
	}

	public int GetChannel() {
		return channel;
	}
}
