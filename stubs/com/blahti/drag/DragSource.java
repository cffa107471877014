// Stand-in for com.blahti.drag.DragSource, written from its callers in this app.
package com.blahti.drag;

/**
 * A view a drag starts from; handed back to {@link DragListener#onDragStart}.
 */
public interface DragSource {
}
