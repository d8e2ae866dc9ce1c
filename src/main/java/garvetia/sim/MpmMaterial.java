/*
 * Holds a material's tunable constants with their defaults; copy duplicates all twelve fields, so
 * the copy can be changed without touching the source.
 */
package garvetia.sim;

public final class MpmMaterial {
  public float density = 1000, shear = 2500, bulk = 40000, yield = 250, flowViscosity = 150;
  public float damping = 4, bulkDamping = 400, surfaceTension, friction = 1, adhesion = 300, stickyAdhesion = 6000;
  public float gravity = 9.81f;

  public float waveSpeed() {
    // This is the square root of (bulk + 4/3 shear) / density, so the defaults give sqrt(43333.3 /
    // 1000), about 6.58.
    return (float) Math.sqrt((bulk + 4f / 3f * shear) / density);
  }

  public MpmMaterial copy() {
    MpmMaterial m = new MpmMaterial();
    m.density = density;
    m.shear = shear;
    m.bulk = bulk;
    m.yield = yield;
    m.flowViscosity = flowViscosity;
    m.damping = damping;
    m.bulkDamping = bulkDamping;
    m.surfaceTension = surfaceTension;
    m.friction = friction;
    m.adhesion = adhesion;
    m.stickyAdhesion = stickyAdhesion;
    m.gravity = gravity;
    return m;
  }
}
