// Runs the object animations of an exported page. The page includes only this file; the two
// files it needs are loaded here, before the page's own script adds its animations.
document.write('<script type="text/javascript" src="scripts/animationutils.js"></script>');
document.write('<script type="text/javascript" src="scripts/animation.js"></script>');

var animations = [];
var animationTimer = null;

function addAnimation(a) {
	animations.push(a);
}

function animationNow() {
	return new Date().getTime();
}

// Puts every animated element at its starting point. With onlyReset false the animations without
// a trigger start now and the triggered ones start on a click of their trigger.
function initializeAnimations(onlyReset) {
	for (var i = 0; i < animations.length; i++) {
		var a = animations[i];
		a.startTime = -1;
		a.show(0);
		if (onlyReset)
			continue;
		if (a.trigger == null) {
			a.start(animationNow());
		} else {
			var element = document.getElementById(a.trigger);
			if (element) {
				element.style.cursor = "pointer";
				addTriggerListener(element, a);
			}
		}
	}
	if (!onlyReset)
		runAnimations();
}

function addTriggerListener(element, a) {
	var old = element.onclick;
	element.onclick = function(e) {
		a.start(animationNow());
		runAnimations();
		if (old)
			return old.call(element, e);
	};
}

function runAnimations() {
	if (animationTimer != null)
		return;
	animationTimer = setInterval(function() {
		var now = animationNow();
		var running = false;
		for (var i = 0; i < animations.length; i++) {
			if (animations[i].startTime >= 0 && animations[i].step(now))
				running = true;
		}
		if (!running) {
			clearInterval(animationTimer);
			animationTimer = null;
		}
	}, 40);
}
