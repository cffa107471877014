// Stand-in for com.blahti.drag.DragListener, written from its callers in this app.
package com.blahti.drag;

/**
 * Told by {@link DragController} when a drag starts and ends.
 */
public interface DragListener {
	void onDragStart(DragSource source, Object info, int dragAction);

	void onDragEnd();
}
