package garvetia;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/** The hydraulic press block: it holds a {@link PressBlockEntity}, and a right click starts a stroke. */
public class PressBlock extends Block implements EntityBlock {
	public PressBlock(Properties properties) {
		super(properties);
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new PressBlockEntity(pos, state);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
		// The ticker does nothing on the client itself, so it is handed out on both sides.
		return type == GarvetiaMod.PRESS_BE
			? (BlockEntityTicker<T>) (BlockEntityTicker<PressBlockEntity>) PressBlockEntity::serverTick : null;
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// The player is passed on, so a disabled press tells them why nothing happens.
		if (level instanceof ServerLevel serverLevel && level.getBlockEntity(pos) instanceof PressBlockEntity press) {
			press.activate(serverLevel, player);
		}
		return InteractionResult.SUCCESS;
	}
}
