/*
 * Copies a non-empty "html.alttag" value into the member's name; an absent or empty value leaves
 * the name unchanged.
 */
package com.t4l.visual.deprecated;

import com.t4l.visual.VisualMember;

public class AltTagDeprecationFilter implements DeprecationFilter {
	public void filter(VisualMember member) {
		if (member.getValue("html.alttag") != null) {
			String name = (String) member.getValue("html.alttag");
			if (name.length() > 0) {
				member.setName(name);
			}
		}
	}
}
