// Stand-in for the Minecraft host: a player.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Abilities abilities = new Abilities();

    protected Player(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** Text on the action bar above the hotbar. */
    public abstract void sendOverlayMessage(Component message);

    /** Host: the player hits an entity; the entity may handle the attack itself. */
    public void attack(Entity target) {
        if (!target.skipAttackInteraction(this) && level() instanceof ServerLevel level) {
            target.hurtServer(level, new DamageSource(DamageType.PLAYER_ATTACK, position()), 1f);
        }
    }
}
