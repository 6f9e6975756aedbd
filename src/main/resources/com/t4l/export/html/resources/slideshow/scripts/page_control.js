// Page control of the slideshow: previous, next, play and pause, timing and sounds.
var currentPage = 0;
var playing = true;
var timer = null;

function showPage(index) {
	if (pages.length == 0) return;
	if (index >= pages.length) {
		if (!projectLooping) { setPlaying(false); return; }
		index = 0;
	}
	if (index < 0) index = pages.length - 1;
	currentPage = index;
	var p = pages[index];
	var element = document.getElementById("page");
	applyPageStyle(p[3]);
	element.innerHTML = p[2];
	scalePage(element, p[0], p[1]);
	var sound = document.getElementById("pageSound");
	if (p[4]) { sound.src = p[4]; sound.play(); } else { sound.pause(); }
	schedule();
}

function schedule() {
	if (timer) clearTimeout(timer);
	timer = null;
	var timing = pages[currentPage][5];
	if (playing && timing != null) timer = setTimeout(function () { showPage(currentPage + 1); }, timing);
}

function setPlaying(value) {
	playing = value;
	document.getElementById("playButton").src = playing ? "ctrlpause.png" : "ctrlplay.png";
	schedule();
}

function togglePlay() { setPlaying(!playing); }
function nextPage() { showPage(currentPage + 1); }
function previousPage() { showPage(currentPage - 1); }

function startSlideshow() {
	if (backgroundSound) {
		var bg = document.getElementById("backgroundSound");
		bg.src = backgroundSound;
		bg.play();
	}
	if (autohideControls) {
		var controls = document.getElementById("controls");
		controls.style.opacity = 0;
		document.getElementById("stage").onmousemove = function () { controls.style.opacity = 1; };
	}
	showPage(0);
}
