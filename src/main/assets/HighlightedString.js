/*
 * Highlights and notes in a chapter page. Ranges are character offsets into the text of the
 * given root (document.body), counting its text nodes in document order; the selection script
 * reports selections in the same offsets ("start:end").
 */
var HL_STYLES = {
	highlight: 'background-color:#ffeb3b;',
	highlightnight: 'background-color:#7a6a00;',
	note: 'background-color:#ffccbc;border-bottom:1px dashed #e64a19;',
	notenight: 'background-color:#5d4037;border-bottom:1px dashed #ff8a65;'
};

function hlTextNodes(root) {
	var walker = document.createTreeWalker(root, NodeFilter.SHOW_TEXT, null, false);
	var nodes = [], node;
	while ((node = walker.nextNode())) nodes.push(node);
	return nodes;
}

/* Wraps the text in [start, end) in spans of class cls; the "remove" classes take the marks off
 * instead. The first span gets the id "h<start>" (highlight) or "n<start>" (note), the anchor the
 * contents list jumps to. */
function setselectionrange(root, start, end, cls) {
	var nodes = hlTextNodes(root), pos = 0, first = true, marked = [];
	for (var i = 0; i < nodes.length; i++) {
		var node = nodes[i], len = node.nodeValue.length;
		var s = Math.max(start, pos), e = Math.min(end, pos + len);
		if (s < e) {
			if (cls.indexOf('remove') == 0) {
				var p = node.parentNode;
				if (p.className && p.className.indexOf('hl ') == 0 && marked.indexOf(p) < 0) marked.push(p);
			} else {
				var t = node;
				if (s > pos) t = t.splitText(s - pos);
				if (e - s < t.nodeValue.length) t.splitText(e - s);
				if (/\S/.test(t.nodeValue)) {
					var span = document.createElement('span');
					span.className = 'hl ' + cls;
					span.setAttribute('style', HL_STYLES[cls] || '');
					if (first) {
						span.id = (cls.indexOf('note') == 0 ? 'n' : 'h') + start;
						first = false;
					}
					t.parentNode.replaceChild(span, t);
					span.appendChild(t);
				}
			}
		}
		pos += len;
	}
	for (var j = 0; j < marked.length; j++) {
		var m = marked[j], parent = m.parentNode;
		while (m.firstChild) parent.insertBefore(m.firstChild, m);
		parent.removeChild(m);
		parent.normalize();
	}
}

/* Sends the text in [start, end) back to the reader (window.TextSelection.setChangedText). */
function getchangedtext(root, start, end, cls) {
	var text = (root.textContent || '').substring(start, end);
	window.TextSelection.setChangedText(text);
}
