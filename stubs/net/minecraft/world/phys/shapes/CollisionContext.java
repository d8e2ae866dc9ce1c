// Stand-in for the Minecraft host: who asks for a collision shape (shapes here do not depend on it).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};

    static CollisionContext empty() {
        return EMPTY;
    }
}
