/*
 * Empty base for object animations; subclasses implement the whole interface.
 */
package com.t4l.visual.effects;

public abstract class AbstractObjectAnimation implements ObjectAnimation {
}
