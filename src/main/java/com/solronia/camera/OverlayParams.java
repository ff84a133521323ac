/*
 * A mutable holder for one overlay's placement and settings; the constructor copies its eight
 * arguments, whose order differs from the field order, with height and padding passed last.
 */
package com.solronia.camera;

public final class OverlayParams {
	
	public OverlayParams(int type, int mode, int width,
		int x, int y, boolean enabled,
		int height, int padding){
		
		this.enabled = enabled;
		this.mode = mode;
		this.type = type;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}

	public int width;
	public int height;
	public int type;
	public int mode;
	public int x;
	public int y;
	public int padding;
	public boolean enabled;
}
