package com.obberex.geom;

/** The same helpers as com.welvovo.geom.TransformUtils. */
public class TransformUtils extends com.welvovo.geom.TransformUtils {
}
