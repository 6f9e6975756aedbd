/*
 * Lays out attributed text through the TextBox superclass and keeps the last line layouts so
 * repeated requests can skip createLayouts. Each getLayouts call builds a TextKey from the
 * filtered render context, width, line limit, height limit and selection. It reuses cachedLayouts
 * when the last result fits inside the new request or the request repeats exactly. Setters for
 * antialiasing, fractional metrics, justification, editing mode and selection call clearCache
 * before delegating when their change can alter layout. The cached fields are read and written
 * under lock.
 */
package com.t4l.awt;

import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.text.AttributedString;

public abstract class CachedTextBox extends TextBox {
	protected Object lock = new Object();
	private boolean isCaching = true;

	public  void setAntialias(boolean a) {
		if (isAntialiasOn() != a) {
			super.setAntialias(a);
			clearCache();
		}
	}

	public  void setFractionalMetrics(boolean a) {
		if (isFractionalMetricsOn() != a) {
			super.setFractionalMetrics(a);
			clearCache();
		}
	}

	public  void setCachingEnabled(boolean a) {
		synchronized (lock) {
			isCaching = a;
		}
	}

	public  boolean isCachingEnabled() {
		synchronized (lock) {
			return isCaching;
		}
	}

	public  void setJustification(float j) {
		if (locked)
			return;

		if (j != justification && j > 0.0001) {
			clearCache();
		}

		super.setJustification(j);
	}

	private TextKey lastRequestKey = null;
	private TextKey lastResultKey = null;
	private TextLine[] cachedLayouts = null;

	/**
	 * Drops both cached layouts and the cached drawn string, so the next getLayouts and
	 * prepForDrawing calls rebuild from scratch.
	 */
	protected void clearCache() {
		synchronized (lock) {
			cachedLayouts = null;
			cachedDrawnString = null;
		}
	}

	long lifespan = 10000;

	public  TextLine[] getLayouts(FontRenderContext frc, AttributedString t, float width, int lines, float maxHeight, int includeSelection) {
		int s1 = selection1;
		int s2 = selection2;
		// When selection is excluded, both ends become -1, so the key compares equal regardless of
		// the box's current selection.
		if (!editingMode || includeSelection == 1) {
			// the selection is not part of the layout
			s1 = -1;
			s2 = -1;
		}

		synchronized (lock) {

			if (isCaching) {
				String text = "";
				frc = filterFRC(frc);
				TextKey key = new TextKey(frc, width, lines, maxHeight, s1, s2, text);

				// A hit needs either the last result's key to be a subset of the new key, or the
				// new request key to equal the last one. Being a subset means the laid-out height
				// is no taller than the new maximum and width, line count and render flags all
				// match. With includeSelection of 0 the selection is ignored in that test.
				// Example: a result 40 high cached for maxHeight 100 is reused for a new maxHeight
				// of 60.
				if (cachedLayouts != null && lastResultKey != null && (lastResultKey.subsetOf(key, includeSelection == 0) || lastRequestKey.equals(key))) {
					// Justification is applied to a copy of the array, never to cachedLayouts
					// itself.
					TextLine[] t2 = copyLayouts(cachedLayouts);
					if (justification > 0.0001) {
						t2 = justify(t2, justification, width);
					}
					return t2;
				} else {
					TextLine[] t2 = createLayouts(frc, t, width, lines, maxHeight, s1, s2);
					cachedLayouts = t2;
					lastRequestKey = key;
					// The result key records the actual laid-out height rather than the requested
					// maximum, which lets later requests with a smaller but still sufficient limit
					// hit the cache.
					lastResultKey = new TextKey(frc, width, lines, getHeight(t2), s1, s2, text);

					t2 = copyLayouts(t2);
					if (justification > 0.0001) {
						t2 = justify(t2, justification, width);
					}
					return t2;
				}
			} else {
				TextLine[] t2 = createLayouts(frc, t, width, lines, maxHeight, s1, s2);
				if (justification > 0.0001) {
					t2 = justify(t2, justification, width);
				}
				return t2;
			}
		}
	}

	AttributedString cachedDrawnString = null;

	protected AttributedString prepForDrawing(AttributedString as) {
		if (cachedDrawnString != null && cachedDrawnString.equals(as))
			return cachedDrawnString;

		AttributedString newString = new AttributedString(as.getIterator());

		cachedDrawnString = super.prepForDrawing(as);
		return cachedDrawnString;
	}

	private DetailedTextLayout[] copyLayouts(DetailedTextLayout[] t) {
		DetailedTextLayout[] t2 = new DetailedTextLayout[t.length];
		System.arraycopy(t, 0, t2, 0, t.length);
		return t2;
	}

	private TextLine[] copyLayouts(TextLine[] t) {
		TextLine[] t2 = new TextLine[t.length];
		System.arraycopy(t, 0, t2, 0, t.length);
		return t2;
	}

	public  boolean setEditing(boolean b) {
		if (editingMode == b)
			return false;
		else {
			clearCache();
			return super.setEditing(b);
		}
	}

	public  boolean setSelection(int s1, int s2) {
		boolean needsToCache = true;
		int currentS1 = selection1;
		int currentS2 = selection2;
		// The cache survives only if neither the old nor the new selection is visible; s2 of -1 or
		// equal ends counts as none. Example: going from (3,3) to (-1,-1) keeps the cache, while
		// (2,5) to (2,6) clears it.
		if (currentS2 == -1 || currentS1 == currentS2) {
			// what is the current state?
			if (s2 == -1 || s1 == s2) {
				// no visible selection before or after, so no sweat
				needsToCache = false;
			}
		}
		if (needsToCache) {
			// have to re-cache, can't use existing values
			clearCache();
		}
		return super.setSelection(s1, s2);
	}

	class TextKey {
		final FontRenderContext f;
		final float w;
		final int l;
		final float h;
		final int s1, s2;
		final String t;

		public String toString() {
			return "key[" + w + ", " + l + ", " + h + ", " + s1 + ", " + s2 + ", \"" + t + "\", " + f + "]";
		}

		public TextKey(FontRenderContext f, float w, int l, float h, int s1, int s2, String t) {
			this.f = f;
			this.w = w;
			this.l = l;
			this.h = h;
			this.s1 = s1;
			this.t = t;
			this.s2 = s2;
		}

		/**
		 * Only w and h feed the hash, which is consistent with equals because equal keys match
		 * exactly on both.
		 */
		public int hashCode() {
			return (int) (w * h);
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof TextKey)) {
				return false;
			}
			if (obj == this)
				return true;
			TextKey k = (TextKey) obj;
			if (!subsetOf(k, false))
				return false;

			//Test h after subsetOf since if w isn't the same, nothing else matters much
			if (k.h != h)
				return false;

			return true;
		}

		/**
		 * Checks that this key's layout also satisfies k: this height must not exceed k's height,
		 * and everything else must match. Selection ends are compared unless both s2 values are -1
		 * or selectionIsUnimportant is set.
		 */
		public boolean subsetOf(TextKey k, boolean selectionIsUnimportant) {
			if ((s2 == -1 && k.s2 == -1) || selectionIsUnimportant) {
				//shortcut, selection doesn't care to be compared.
			} else {
				if (s1 != k.s1)
					return false;
				if (s2 != k.s2)
					return false;
			}

			if (h > k.h)
				return false;
			if (k.l != l)
				return false;
			if (k.w != w)
				return false;
			if (!CachedTextBox.equals(f, k.f, false)) {
				return false;
			}
			if (!k.t.equals(t)) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Compares only the antialiasing and fractional-metrics flags, plus the transforms when
	 * includeTransform is set; two null transforms count as equal.
	 */
	public static boolean equals(FontRenderContext a, FontRenderContext b, boolean includeTransform) {
		if (a == b)
			return true;

		if (a.isAntiAliased() != b.isAntiAliased())
			return false;
		if (a.usesFractionalMetrics() != b.usesFractionalMetrics())
			return false;
		if (includeTransform) {
			AffineTransform aT = a.getTransform();
			AffineTransform bT = b.getTransform();
			if (aT != null && bT != null) {
				if (aT.equals(bT)) {
					//ok
				} else {
					return false;
				}

			} else if (aT != null || bT != null) {
				return false;
			} else {
				//ok, both are null
			}
		}
		return true;
	}
}
