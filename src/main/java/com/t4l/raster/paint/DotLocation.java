package com.t4l.raster.paint;

/**
 * One dot of a brush stroke: where it goes, its number in the stroke, the pen pressure (0 to
 * 1) and whether it erases.
 */
public class DotLocation {
  private final int x;
  private final int y;
  private final int index;
  private final float pressure;
  private final boolean eraser;

  /**
   * BallBrush lays index 0 whole and doesn't remember it.
   */
  public DotLocation(int x, int y, int index, float pressure, boolean eraser) {
    this.x = x;
    this.y = y;
    this.index = index;
    this.pressure = pressure;
    this.eraser = eraser;
  }

  public int getX() { return x; }
  public int getY() { return y; }
  public int getIndex() { return index; }
  public float getPressure() { return pressure; }
  public boolean isEraser() { return eraser; }

  public String toString() {
    return "DotLocation[ " + x + ", " + y + " #" + index + " pressure=" + pressure + (eraser ? " eraser" : "") + " ]";
  }
}
