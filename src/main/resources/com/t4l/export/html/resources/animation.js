// One object animation of an exported page: moves the element "target" along "path" (points in
// percent of the page), scaling it from 1 to scalex/scaley and fading it from initialOpacity to
// finalOpacity. Times are in ms. A trigger is the id of the element whose click starts the
// animation; without one it starts when the page has loaded.
function animation(target, path, duration, trigger, delay, motion, loopCycles, reverse,
		scalex, scaley, initialOpacity, finalOpacity) {
	this.target = target;
	this.path = path;
	this.duration = duration;
	this.trigger = trigger;
	this.delay = delay;
	this.motion = motion;
	this.loopCycles = loopCycles;
	this.reverse = reverse;
	this.scalex = scalex;
	this.scaley = scaley;
	this.initialOpacity = initialOpacity;
	this.finalOpacity = finalOpacity;
	this.startTime = -1;
}

// Shows the element as it is at the given fraction of a run.
animation.prototype.show = function(f) {
	var element = document.getElementById(this.target);
	if (!element)
		return;
	var t = animationTiming(f, this.motion);
	var p = pointOnPath(this.path, t);
	if (p) {
		element.style.left = p[0] + "%";
		element.style.top = p[1] + "%";
	}
	var sx = 1 + (this.scalex - 1) * t;
	var sy = 1 + (this.scaley - 1) * t;
	element.style.transform = "scale(" + sx + "," + sy + ")";
	element.style.opacity = this.initialOpacity + (this.finalOpacity - this.initialOpacity) * t;
};

animation.prototype.start = function(now) {
	this.startTime = now;
};

// Moves the element to where it is at the given time; returns false once the animation is over.
animation.prototype.step = function(now) {
	if (this.startTime < 0)
		return true;
	var time = now - this.startTime - this.delay;
	if (time < 0)
		return true;
	this.show(animationFraction(time, this.duration, this.loopCycles, this.reverse));
	if (animationFinished(time, this.duration, this.loopCycles, this.reverse)) {
		this.startTime = -1;
		return false;
	}
	return true;
};
