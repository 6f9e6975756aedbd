// Layout of an exported page. The page head calls initialize(width, height, scaling) and the
// page's onload handler calls layout(). scaling: 0 keeps the page size, 1 scales it to the
// window width, 2 fits it in the window. Members are placed in percent of the "canvas" div, so
// only the canvas size and the font sizes need to change with the scale.

var pageWidth = 800;
var pageHeight = 600;
var pageScaling = 0;

function initialize(width, height, scaling) {
	pageWidth = width;
	pageHeight = height;
	pageScaling = scaling;
}

function getWindowSize() {
	var w = window.innerWidth || document.documentElement.clientWidth || document.body.clientWidth;
	var h = window.innerHeight || document.documentElement.clientHeight || document.body.clientHeight;
	return [w, h];
}

function getPageScale() {
	var size = getWindowSize();
	if (pageScaling == 1)
		return size[0] / pageWidth;
	if (pageScaling == 2)
		return Math.min(size[0] / pageWidth, size[1] / pageHeight);
	return 1;
}

// The style sheet holds, for each text style N, ".tech4learning_styleN" and
// ".cache_tech4learning_styleN"; the latter keeps the unscaled font size.
function scaleFonts(scale) {
	var sheets = document.styleSheets;
	for (var i = 0; i < sheets.length; i++) {
		var rules;
		try {
			rules = sheets[i].cssRules || sheets[i].rules;
		} catch (e) {
			continue;
		}
		if (!rules)
			continue;
		var sizes = {};
		for (var j = 0; j < rules.length; j++) {
			var name = rules[j].selectorText;
			if (name && name.indexOf(".cache_") == 0 && rules[j].style.fontSize)
				sizes["." + name.substring(".cache_".length)] = parseFloat(rules[j].style.fontSize);
		}
		for (var j = 0; j < rules.length; j++) {
			var base = sizes[rules[j].selectorText];
			if (base)
				rules[j].style.fontSize = (base * scale) + "px";
		}
	}
}

function layout() {
	var canvas = document.getElementById("canvas");
	if (!canvas)
		return;
	var scale = getPageScale();
	canvas.style.width = Math.round(pageWidth * scale) + "px";
	canvas.style.height = Math.round(pageHeight * scale) + "px";
	if (pageScaling == 2) {
		canvas.style.marginLeft = "auto";
		canvas.style.marginRight = "auto";
	}
	scaleFonts(scale);
	canvas.style.visibility = "visible";
}

window.onresize = function() {
	if (pageScaling != 0)
		layout();
};

// Rollover buttons: shows the given image in the img element with the given id.
function swapImage(eventName, id, src) {
	var img = document.getElementById(id);
	if (img && src)
		img.src = src;
}
