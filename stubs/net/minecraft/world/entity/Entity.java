// Stand-in for the Minecraft host: an entity: id, UUID, position and box, synched data, ticking, removal,
// and saving to and loading from saved data.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private boolean removed;
    public double xo, yo, zo;
    public boolean noPhysics;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public void tick() {
    }

    /** Returns true when the hit counted; nothing is hurt here unless a subclass says so. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    /** Host: moves the entity to another level (a player after a world reload). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** The position between the last tick's and this tick's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        bb = makeBoundingBox(new Vec3(x, y, z));
    }

    public void setOldPosAndRot() {
        xo = x;
        yo = y;
        zo = z;
    }

    /** The type's width and height, centred on the feet. */
    protected AABB makeBoundingBox(Vec3 pos) {
        double w = type.getWidth() / 2.0;
        return new AABB(pos.x - w, pos.y, pos.z - w, pos.x + w, pos.y + type.getHeight(), pos.z + w);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    public static double getViewScale() {
        return 1.0;
    }

    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        double r = bb.getXsize() * 64.0 * getViewScale();
        return distanceSqr < r * r;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPushedByFluid() {
        return true;
    }

    public @Nullable ItemStack getPickResult() {
        return null;
    }

    /** Returns true when the entity handles the attack itself, so no damage is dealt. */
    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    /** Host: writes the entity with its type id, position and UUID. */
    public void save(ValueOutput output) {
        output.putString("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type)));
        output.putDouble("X", x);
        output.putDouble("Y", y);
        output.putDouble("Z", z);
        output.putString("UUID", uuid.toString());
        addAdditionalSaveData(output);
    }

    /** Host: reads what {@link #save} wrote. */
    public void load(ValueInput input) {
        setPos(input.getDoubleOr("X", 0), input.getDoubleOr("Y", 0), input.getDoubleOr("Z", 0));
        setOldPosAndRot();
        uuid = UUID.fromString(input.getStringOr("UUID", uuid.toString()));
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id;
    }
}
