/*
 * Book search, run in the search view after each chapter is laid out in page columns. For every
 * case-insensitive hit of the query (window.interface.getSearchDone()) it reports the hit's
 * rectangle, its left edge in the column layout (which the reader turns into a page number) and a
 * snippet around it, then tells the reader the chapter is done.
 */
(function () {
	var query = (window.interface.getSearchDone() || '').toLowerCase();
	if (query.length > 0) {
		var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
		var node;
		while ((node = walker.nextNode())) {
			var text = node.nodeValue, lower = text.toLowerCase(), at = 0;
			while ((at = lower.indexOf(query, at)) >= 0) {
				var range = document.createRange();
				range.setStart(node, at);
				range.setEnd(node, at + query.length);
				var r = range.getBoundingClientRect();
				window.interface.logRect(r.left, r.top, r.right, r.bottom);
				window.interface.setxy(r.left + window.scrollX);
				window.interface.setSearchTxt(text.substring(Math.max(0, at - 30), at + query.length + 30));
				at += query.length;
			}
		}
	}
	window.interface.chapterFinished();
})();
