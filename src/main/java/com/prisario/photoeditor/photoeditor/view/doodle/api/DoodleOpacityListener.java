/*
 * Callback that receives a new opacity as an int.
 */
package com.prisario.photoeditor.photoeditor.view.doodle.api;

public interface DoodleOpacityListener  {
	void setOpacity(int opacity);
}
