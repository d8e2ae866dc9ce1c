// Stand-in for the Minecraft host: the client's level, a mirror of a server level in the same process.
// Each client tick copies the server's entities (same id, synched data, position) and block entity
// updates, then ticks the client entities.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientLevel extends Level {
    private final ServerLevel server;
    private final List<ClientboundBlockEntityDataPacket> updates = new ArrayList<>();

    public ClientLevel(ServerLevel server) {
        super(server);
        this.server = server;
        server.setMirror(this);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    /** Host: a block entity update packet arrives. */
    public void queue(ClientboundBlockEntityDataPacket packet) {
        updates.add(packet);
    }

    public Collection<Entity> entitiesForRendering() {
        return List.copyOf(entities.values());
    }

    public Collection<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** Host: one client tick. */
    public void tickClient() {
        for (Entity se : server.getAllEntities()) {
            if (se instanceof Player || se.isRemoved()) continue;
            Entity ce = entities.get(se.getId());
            if (ce == null) {
                ce = se.getType().create(this, EntitySpawnReason.LOAD);
                ce.setId(se.getId());
                ce.setUUID(se.getUUID());
                ce.setPos(se.getX(), se.getY(), se.getZ());
                entities.put(ce.getId(), ce);
            }
            ce.setOldPosAndRot();
            ce.getEntityData().copyFrom(se.getEntityData());
            ce.setPos(se.getX(), se.getY(), se.getZ());
        }
        entities.values().removeIf(ce -> {
            Entity se = server.getEntity(ce.getId());
            boolean gone = se == null || se.isRemoved();
            if (gone) ce.discard();
            return gone;
        });
        blockEntities.values().removeIf(be -> {
            BlockEntity sbe = server.getBlockEntity(be.getBlockPos());
            boolean gone = sbe == null || sbe.getType() != be.getType();
            if (gone) be.setRemoved();
            return gone;
        });
        // Block entities the client has not seen yet arrive with their update data, as with a chunk.
        for (BlockEntity sbe : server.blockEntityList()) {
            if (blockEntities.containsKey(sbe.getBlockPos())) continue;
            BlockEntity be = sbe.getType().create(sbe.getBlockPos(), sbe.getBlockState());
            be.setLevel(this);
            blockEntities.put(be.getBlockPos(), be);
            be.loadCustomOnly(sbe.getUpdateTag(registryAccess()));
        }
        for (ClientboundBlockEntityDataPacket packet : List.copyOf(updates)) {
            BlockEntity be = blockEntities.get(packet.pos());
            if (be != null && be.getType() == packet.type()) be.loadCustomOnly(packet.tag());
        }
        updates.clear();
        for (Entity ce : entitiesForRendering()) {
            if (!ce.isRemoved()) ce.tick();
        }
    }
}
