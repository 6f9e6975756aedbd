package com.t4l.visual;

import java.awt.Component;

/**
 * A VisualMember that is shown as a separate heavyweight component instead of being painted like a lightweight
 * member.
 * 
 */
public abstract class HeavyweightVisualMember extends VisualMember {

    /**
     * Returns the heavyweight component that displays this member.
     * 
     * @param resize -- whether the component should be sized to match the bounds of this visual member.
     * @return the heavyweight component for this member.
     */
    public abstract Component getHeavyweightComponent(boolean resize);


    /**
     * Releases the resources held by the heavyweight component.
     */
    public abstract void disposeHeavyweightComponent();

}
