/*
 * Marker type that adds no members to DoodleItem.
 */
package com.prisario.photoeditor.photoeditor.view.doodle.api;

public interface DoodleLayer extends DoodleItem {
}
