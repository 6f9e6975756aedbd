// Shared helpers of the slideshow page: page scaling and style sheets.
// A page entry of project_content.js is [width, height, html, styles, sound, timing].

function applyPageStyle(styles) {
	var css = "";
	for (var i = 0; styles && i < styles.length; i++) {
		css += styles[i][0] + " { " + styles[i][1] + " }\n";
	}
	document.getElementById("pageStyle").textContent = css;
}

// pageScaleStyle: 2 fits the page in the window, 1 fits its width, 0 keeps its size.
function scalePage(element, width, height) {
	var stage = document.getElementById("stage");
	var sx = stage.clientWidth / width, sy = stage.clientHeight / height;
	var scale = 1;
	if (pageScaleStyle == 2) scale = Math.min(sx, sy);
	else if (pageScaleStyle == 1) scale = sx;
	element.style.width = width + "px";
	element.style.height = height + "px";
	element.style.transform = "scale(" + scale + ")";
}
