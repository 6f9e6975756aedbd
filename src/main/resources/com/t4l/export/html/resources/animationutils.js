// Helpers for the object animations of an exported page.

// The fraction (0 to 1) of one run reached at the given time (ms, delay already taken off),
// folding in the loop count (-999 loops forever) and oscillation (forwards, then backwards).
function animationFraction(time, duration, loopCycles, reverse) {
	if (time < 0)
		return 0;
	if (duration <= 0)
		return 1;
	var t;
	if (reverse) {
		t = time / (duration * 2);
		if (loopCycles != -999 && t > loopCycles)
			return 0;
		t = t % 1;
		return t < 0.5 ? t / 0.5 : 1 - (t - 0.5) / 0.5;
	}
	t = time / duration;
	if (loopCycles != -999 && t > loopCycles)
		return 1;
	t = t % 1;
	if (t == 0 && time > 0)
		return 1;
	return t;
}

// Whether a run of the given length has ended at the given time.
function animationFinished(time, duration, loopCycles, reverse) {
	if (loopCycles == -999)
		return false;
	return time > duration * (reverse ? 2 : 1) * loopCycles;
}

// Applies the timing: 0 eases in and out, 2 accelerates, 3 decelerates, 1 and 4 are constant.
function animationTiming(f, motion) {
	if (motion == 0)
		return (1 - Math.cos(f * Math.PI)) / 2;
	if (motion == 2)
		return f * f;
	if (motion == 3)
		return 1 - (1 - f) * (1 - f);
	return f;
}

// The point at the given fraction of the path's length; the path is an array of [x, y].
function pointOnPath(path, f) {
	if (!path || path.length == 0)
		return null;
	if (path.length == 1 || f <= 0)
		return path[0];
	var total = 0;
	for (var i = 1; i < path.length; i++)
		total += segmentLength(path[i - 1], path[i]);
	if (total == 0 || f >= 1)
		return path[path.length - 1];
	var goal = total * f;
	for (var i = 1; i < path.length; i++) {
		var l = segmentLength(path[i - 1], path[i]);
		if (goal <= l && l > 0) {
			var k = goal / l;
			return [path[i - 1][0] + (path[i][0] - path[i - 1][0]) * k,
					path[i - 1][1] + (path[i][1] - path[i - 1][1]) * k];
		}
		goal -= l;
	}
	return path[path.length - 1];
}

function segmentLength(a, b) {
	var dx = b[0] - a[0], dy = b[1] - a[1];
	return Math.sqrt(dx * dx + dy * dy);
}
