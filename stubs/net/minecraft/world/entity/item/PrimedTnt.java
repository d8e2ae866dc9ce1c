// Stand-in for the Minecraft host: lit TNT; its fuse counts down each tick, then it explodes.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class PrimedTnt extends Entity {
    private int fuse = 80;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    /**
     * The owner is ignored and no starting motion is given, unlike Minecraft.
     */
    public PrimedTnt(Level level, double x, double y, double z, @Nullable LivingEntity owner) {
        this(EntityType.TNT, level);
        setPos(x, y, z);
        setOldPosAndRot();
    }

    public void setFuse(int fuse) {
        this.fuse = fuse;
    }

    @Override
    public void tick() {
        // No gravity or movement here; only the fuse counts down.
        if (--fuse <= 0) {
            discard();
            if (!level().isClientSide()) {
                level().explode(this, getX(), getY() + 0.0625, getZ(), 4.0f, Level.ExplosionInteraction.TNT);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("fuse", fuse);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        fuse = input.getIntOr("fuse", 80);
    }
}
