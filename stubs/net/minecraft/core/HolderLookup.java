// Stand-in for the Minecraft host: access to registries when saving data (no lookups are needed here).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider EMPTY = new Provider() {};
    }
}
