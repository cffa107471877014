/*
 * Read-aloud (media overlay) of a chapter page. window.interface.onready() names the chapter's
 * SMIL file; each <par> gives a text element and an audio clip. PlayAudio() (the play button)
 * starts at the first clip; the reader plays each clip and calls highLightNext() at its end.
 */
var aelClips = [], aelAt = -1;

function aelSeconds(v) {
	if (!v) return 0;
	var ms = /ms$/.test(v), parts = v.replace(/[a-z]+$/, '').split(':'), s = 0;
	for (var i = 0; i < parts.length; i++) s = s * 60 + parseFloat(parts[i]);
	return ms ? s / 1000 : s;
}

function aelMark(on) {
	var clip = aelClips[aelAt], el = clip && document.getElementById(clip.id);
	if (el) el.style.backgroundColor = on ? '#ffeb3b' : '';
}

function aelPlay() {
	var clip = aelClips[aelAt];
	aelMark(true);
	window.interface.changePlayState(1);
	window.interface.mediaPath(clip.audio, String(clip.begin), String(clip.end));
}

function PlayAudio() {
	if (aelClips.length == 0) return;
	aelAt = 0;
	aelPlay();
}

function highLightNext() {
	aelMark(false);
	aelAt++;
	if (aelAt < aelClips.length) {
		aelPlay();
	} else {
		aelAt = -1;
		window.interface.chapterCompleted();
	}
}

(function () {
	var smil = window.interface.onready();
	if (!smil) return;
	var url = new URL(smil.replace(/\\/g, '/'), document.baseURI).href;
	var xhr = new XMLHttpRequest();
	xhr.open('GET', url, false);
	xhr.send(null);
	var doc = new DOMParser().parseFromString(xhr.responseText, 'application/xml');
	var pars = doc.getElementsByTagName('par');
	for (var i = 0; i < pars.length; i++) {
		var text = pars[i].getElementsByTagName('text')[0], audio = pars[i].getElementsByTagName('audio')[0];
		if (!text || !audio) continue;
		var src = new URL(audio.getAttribute('src'), url).href;
		aelClips.push({
			id: text.getAttribute('src').split('#')[1],
			audio: src.substring(src.indexOf(document.baseURI) == 0 ? document.baseURI.length : 0),
			begin: aelSeconds(audio.getAttribute('clipBegin')),
			end: aelSeconds(audio.getAttribute('clipEnd'))
		});
	}
	window.interface.setPlayVisible(aelClips.length > 0);
})();
