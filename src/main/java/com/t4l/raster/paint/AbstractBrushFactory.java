package com.t4l.raster.paint;

import java.awt.Dimension;
import java.awt.Paint;
import java.awt.Shape;

/**
 * Makes brushes of one kind in any size and fill.
 */
public abstract class AbstractBrushFactory {

  /**
   * When a painter asks the factory to refresh itself (see refresh()).
   */
  public enum RefreshPolicy { NEVER, REFRESH_ON_MOUSE_DRAG, REFRESH_ON_MOUSE_RELEASE }

  /**
   * The name is the key in Brushes.getBrushes, so it must differ between factories.
   */
  public abstract String getName();
  public abstract Brush createBrush(Dimension size, Paint fill);
  public abstract Shape getOutline(Dimension size);
  /**
   * The distance between dots, as a part of the brush's size.
   */
  public abstract double calculateSpacing();
  public abstract boolean hasSoftness();
  public abstract boolean has3D();
  public abstract void set3D(boolean b);
  public abstract void setSoftness(float softness);

  /**
   * The factories here make the same brushes every time, so they never ask to be refreshed.
   */
  public RefreshPolicy getRefreshPolicy() {
    // With NEVER, the same brush may be used for stroke after stroke.
    return RefreshPolicy.NEVER;
  }

  /**
   * Brings the factory up to date before brushes are made again; factories whose brushes
   * change over a stroke override this along with getRefreshPolicy.
   */
  public void refresh() {
  }
}
