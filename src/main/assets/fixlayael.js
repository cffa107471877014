/* Media overlay marks in a fixed-layout page: the reader calls removeAllHighlight() before
 * marking the element of the clip being read with srcHighlight(id). */
function removeAllHighlight() {
	var marked = document.querySelectorAll('.mo-active');
	for (var i = 0; i < marked.length; i++) {
		marked[i].className = marked[i].className.replace(/\s*mo-active/, '');
		marked[i].style.backgroundColor = '';
	}
}

function srcHighlight(id) {
	var el = document.getElementById(id);
	if (!el) return;
	el.className += ' mo-active';
	el.style.backgroundColor = '#ffeb3b';
}
