package garvetia;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import garvetia.sim.Mover;
import garvetia.sim.MpmSolver;
import garvetia.sim.StaticWorld;

/**
 * Stage-in: the world as the solver sees it. The blocks around a body are
 * sampled into static boxes (slime and honey marked sticky), plus one
 * {@link Mover} per active press whose plate is near the body.
 */
final class CrushSampler {
    private CrushSampler() {
    }

    /**
     * Rebuilds movers and the static boxes from scratch on each call. movers and moverPresses are
     * parallel lists, one entry per press at the same index.
     */
    static void gather(ServerLevel sl, CrushBody b) {
        MpmSolver solver = b.solver;
        StaticWorld world = b.world;
        b.movers.clear();
        b.moverPresses.clear();
        float[] wb = solver.bounds();
        // margin covers one step's travel at the current max speed plus slack
        float margin = MpmSolver.TICK * solver.currentMaxSpeed() + 2.5f * solver.dx + 0.75f;
        int bx0 = (int) Math.floor(wb[0] - margin), by0 = (int) Math.floor(wb[1] - margin), bz0 = (int) Math.floor(wb[2] - margin);
        int bx1 = (int) Math.floor(wb[3] + margin), by1 = (int) Math.floor(wb[4] + margin), bz1 = (int) Math.floor(wb[5] + margin);
        // In world coordinates and only 0.5 past the bounds; used only to pick presses, not to
        // size the sampling.
        AABB range = new AABB(
                b.ox + wb[0] - 0.5, b.oy + wb[1] - 0.5, b.oz + wb[2] - 0.5,
                b.ox + wb[3] + 0.5, b.oy + wb[4] + 0.5, b.oz + wb[5] + 0.5);
        for (PressBlockEntity press : CrushWorld.presses(sl)) {
            if (press.isRemoved() || press.phase() == PressBlockEntity.Phase.IDLE || !press.plateBox().intersects(range)) continue;
            BlockPos pos = press.getBlockPos();
            // Plate footprint is two blocks wide, centred on the press block's centre, in
            // body-local coordinates.
            float ix0 = (float) (pos.getX() - b.ox + 0.5 - PressBlockEntity.PLATE_HALF), ix1 = (float) (pos.getX() - b.ox + 0.5 + PressBlockEntity.PLATE_HALF);
            float iz0 = (float) (pos.getZ() - b.oz + 0.5 - PressBlockEntity.PLATE_HALF), iz1 = (float) (pos.getZ() - b.oz + 0.5 + PressBlockEntity.PLATE_HALF);
            float headLo = (float) (press.plateBottom0 - b.oy);                     // plate bottom in local space
            // the plate moves with its vertical velocity
            Mover mv = new Mover().set(ix0, headLo, iz0, ix1, headLo + PressBlockEntity.PLATE_T, iz1, 0, press.plateDy, 0);
            mv.press = true;
            b.movers.add(mv);
            b.moverPresses.add(press);
            // sampling must cover the plate too
            bx0 = Math.min(bx0, (int) Math.floor(ix0) - 1);
            bx1 = Math.max(bx1, (int) Math.floor(ix1) + 1);
            bz0 = Math.min(bz0, (int) Math.floor(iz0) - 1);
            bz1 = Math.max(bz1, (int) Math.floor(iz1) + 1);
            by1 = Math.max(by1, (int) Math.floor(headLo + PressBlockEntity.PLATE_T) + 1);
        }
        // cap the sampled volume to 32 × 24 × 32 cells beyond the lower corner
        int cx0 = Math.min(bx1, bx0 + 32), cy0 = Math.min(by1, by0 + 24), cz0 = Math.min(bz1, bz0 + 32);
        world.begin(bx0, by0, bz0, cx0, cy0, cz0);
        // below the world's minimum height every cell counts as a solid box
        int minY = sl.getMinY();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bx0; x <= cx0; x++)
            for (int y = by0; y <= cy0; y++)
                for (int z = bz0; z <= cz0; z++) {
                    int wy = b.oy + y;
                    if (wy < minY) {
                        world.addBox(x, y, z, x + 1, y + 1, z + 1, (byte) 0);
                        continue;
                    }
                    pos.set(b.ox + x, wy, b.oz + z);
                    BlockState state = sl.getBlockState(pos);
                    if (state.isAir() || state.is(Blocks.MOVING_PISTON)) continue;
                    // An empty context gives the shape without reference to any entity.
                    VoxelShape shape = state.getCollisionShape(sl, pos, CollisionContext.empty());
                    if (shape.isEmpty()) continue;
                    // One flag for the whole block, applied to every box of its shape.
                    byte sticky = (state.is(Blocks.SLIME_BLOCK) || state.is(Blocks.HONEY_BLOCK)) ? StaticWorld.STICKY : 0;
                    for (AABB a : shape.toAabbs())
                        world.addBox((float) (x + a.minX), (float) (y + a.minY), (float) (z + a.minZ),
                                (float) (x + a.maxX), (float) (y + a.maxY), (float) (z + a.maxZ), sticky);
                }
        // Called once, after every box has been added.
        world.finish();
    }

    /**
     * Should this resting body wake? Only when an active press is near it or
     * the blocks around it changed since {@link CrushBody#worldHash} was taken.
     */
    static boolean shouldWake(ServerLevel sl, CrushBody b) {
        // The 0.3 slack lets a press just touching the body wake it.
        AABB region = b.fullBounds().inflate(0.3);
        for (PressBlockEntity press : CrushWorld.presses(sl))
            if (!press.isRemoved() && press.phase() != PressBlockEntity.Phase.IDLE
                    && press.plateBox().intersects(region)) return true;
        return hash(sl, b) != b.worldHash;
    }

    static long hash(ServerLevel sl, CrushBody b) {
        // Covers the body's bounds plus one cell on each side, without gather's speed margin.
        int x0 = (int) Math.floor(b.bounds[0]) - 1, y0 = (int) Math.floor(b.bounds[1]) - 1, z0 = (int) Math.floor(b.bounds[2]) - 1;
        int x1 = (int) Math.floor(b.bounds[3]) + 1, y1 = (int) Math.floor(b.bounds[4]) + 1, z1 = (int) Math.floor(b.bounds[5]) + 1;
        long h = 1125899906842597L;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    pos.set(b.ox + x, b.oy + y, b.oz + z);
                    // Block states are shared instances, so an unchanged state always hashes the
                    // same within one run. Identity hashes differ between JVM runs, so only hashes
                    // taken in the same run compare. The 31 × h step makes the result depend on
                    // iteration order as well as content.
                    h = 31 * h + System.identityHashCode(sl.getBlockState(pos));
                }
        return h;
    }
}
