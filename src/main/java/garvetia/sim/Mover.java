/*
 * Holds a moving box's two corners, its motion vector, contact flags, and impulse and mass totals
 * that clearImpulse zeroes.
 */
package garvetia.sim;

public final class Mover {
  public float x0, y0, z0, x1, y1, z1;
  public float dx, dy, dz;
  public boolean sticky, soft, press;
  public double impulseX, impulseY, impulseZ, touchedMass;

  public Mover set(float x0, float y0, float z0, float x1, float y1, float z1, float dx, float dy, float dz) {
    this.x0 = x0;
    this.y0 = y0;
    this.z0 = z0;
    this.x1 = x1;
    this.y1 = y1;
    this.z1 = z1;
    this.dx = dx;
    this.dy = dy;
    this.dz = dz;
    return this;
  }

  public float speed(float hardness) {
    // Length of the motion vector divided by hardness, so (3, 4, 0) with hardness 2 gives 2.5.
    return (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / hardness;
  }

  public void clearImpulse() {
    impulseX = impulseY = impulseZ = touchedMass = 0;
  }
}
