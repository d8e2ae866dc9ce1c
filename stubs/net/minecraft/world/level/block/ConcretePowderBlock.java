// Stand-in for the Minecraft host: concrete powder (a falling block that sets in water; here only its type).
package net.minecraft.world.level.block;

public class ConcretePowderBlock extends Block {
    public ConcretePowderBlock(Properties properties) {
        super(properties);
    }
}
