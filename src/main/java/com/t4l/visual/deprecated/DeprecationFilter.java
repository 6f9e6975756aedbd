/*
 * Contract for passes that rewrite a member's stored values in place.
 */
package com.t4l.visual.deprecated;

import com.t4l.visual.VisualMember;

public interface DeprecationFilter {
	public void filter(VisualMember member);
}
