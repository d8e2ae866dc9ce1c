// Stand-in for the Minecraft host: a dropped item lying in the world.
package net.minecraft.world.entity.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Unlike Minecraft, no random starting motion is set.
     */
    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Writes an id string and a count, not a nested stack as Minecraft does.
        output.putString("Item", String.valueOf(BuiltInRegistries.ITEM.getKey(item.getItem())));
        output.putInt("Count", item.getCount());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        Item type = BuiltInRegistries.ITEM.getValue(Identifier.parse(input.getStringOr("Item", "air")));
        item = new ItemStack(type != null ? type : Items.AIR, input.getIntOr("Count", 0));
    }
}
