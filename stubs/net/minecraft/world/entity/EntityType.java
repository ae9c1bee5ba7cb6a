/*
 * Stand-in for the game's EntityType: a type known by its id, "namespace:path".
 */
package net.minecraft.world.entity;

public class EntityType {
    private final String id;

    public EntityType(final String id) {
        this.id = id;
    }

    public static String getKey(final EntityType type) {
        return type.id;
    }
}
