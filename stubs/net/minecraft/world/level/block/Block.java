// Stand-in for the Minecraft host: a block type, with its one state and its numeric state id.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemLike;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Each block has exactly one state. Its numeric id is its place in construction order, across all
 * blocks, in one shared list. The game instead builds many states for a block from its state
 * definition and numbers every state.
 */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    private static final List<BlockState> STATES = new ArrayList<>();

    private final BlockState defaultState;
    private final int stateId;
    Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        defaultState = new BlockState(this);
        synchronized (STATES) {
            stateId = STATES.size();
            STATES.add(defaultState);
        }
    }

    public static int getId(BlockState state) {
        return state.getBlock().stateId;
    }

    public static BlockState stateById(int id) {
        return id >= 0 && id < STATES.size() ? STATES.get(id) : Blocks.AIR.defaultBlockState();
    }

    public static boolean isShapeFullBlock(VoxelShape shape) {
        return shape.isFullBlock();
    }

    /** Drops the stack as an item entity at the centre of the block. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // There is no game-rule check on block drops and no pickup delay is set, unlike the game's
        // popResource.
        if (level.isClientSide() || stack.isEmpty()) return;
        // The game jitters the drop position randomly around the centre, whereas this stub uses
        // the exact centre.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public BlockBehaviour.Properties properties() {
        return properties;
    }

    public boolean isAirBlock() {
        return this == Blocks.AIR;
    }

    public String getDescriptionId() {
        var id = properties.idOrNull();
        return id == null ? "block.unregistered" : "block." + id.identifier().getNamespace() + "." + id.identifier().getPath();
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    public void setItem(Item item) {
        this.item = item;
    }

    @Override
    public Item asItem() {
        return item != null ? item : Items.AIR;
    }

    /** Host entry for a right click: the block's useWithoutItem. */
    public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return useWithoutItem(state, level, pos, player, hit);
    }
}
