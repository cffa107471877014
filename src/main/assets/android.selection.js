/*
 * Text selection in a chapter page, driven by the reader's BTWebView and answered through
 * window.TextSelection. Points are in page (viewport) pixels; ranges are "start:end" character
 * offsets into the text of document.body, counted as HighlightedString.js counts them.
 */
var android = {};
android.selection = {
	x: 0,
	y: 0,
	range: null,

	startTouch: function (x, y) {
		this.x = x;
		this.y = y;
	},

	/* A long press selects the word under the finger; on a picture it opens the picture instead. */
	longTouch: function () {
		var el = document.elementFromPoint(this.x, this.y);
		if (el && el.tagName == 'IMG') {
			window.interface.openBookImage(el.getAttribute('src'));
			window.TextSelection.endSelectionMode();
			return;
		}
		var r = document.caretRangeFromPoint(this.x, this.y), sel = window.getSelection();
		if (!r) {
			window.TextSelection.endSelectionMode();
			return;
		}
		sel.removeAllRanges();
		sel.addRange(r);
		sel.modify('move', 'forward', 'character');
		sel.modify('move', 'backward', 'word');
		sel.modify('extend', 'forward', 'word');
		this.select(sel.getRangeAt(0).cloneRange());
	},

	setStartPos: function (x, y) {
		var r = document.caretRangeFromPoint(x, y);
		if (r && this.range) {
			r.setEnd(this.range.endContainer, this.range.endOffset);
			this.select(r);
		}
	},

	setEndPos: function (x, y) {
		var r = document.caretRangeFromPoint(x, y);
		if (r && this.range) {
			r.setStart(this.range.startContainer, this.range.startOffset);
			this.select(r);
		}
	},

	clearSelection: function () {
		this.range = null;
		window.getSelection().removeAllRanges();
	},

	select: function (r) {
		if (r.collapsed) return;
		var sel = window.getSelection();
		sel.removeAllRanges();
		sel.addRange(r);
		this.range = r;
		var before = document.createRange();
		before.setStart(document.body, 0);
		before.setEnd(r.startContainer, r.startOffset);
		var start = before.toString().length, text = r.toString();
		var rects = r.getClientRects(), box = r.getBoundingClientRect();
		var first = rects[0] || box, last = rects[rects.length - 1] || box;
		var sx = window.scrollX, sy = window.scrollY;
		var handles = { left: first.left + sx, top: first.top + sy, right: last.right + sx, bottom: last.bottom + sy };
		var menu = { left: box.left + sx, top: box.top + sy, right: box.right + sx, bottom: box.bottom + sy };
		window.TextSelection.setContentWidth(document.body.scrollWidth);
		window.TextSelection.selectionChanged(start + ':' + (start + text.length), text,
			JSON.stringify(handles), JSON.stringify(menu));
	}
};
