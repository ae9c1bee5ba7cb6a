/*
 * Stand-in for the game's Level: its side and a game time that the caller advances.
 */
package net.minecraft.world.level;

public class Level {
    private final boolean clientSide;
    private long gameTime;

    public Level(final boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return this.clientSide;
    }

    public long getGameTime() {
        return this.gameTime;
    }

    public void setGameTime(final long gameTime) {
        this.gameTime = gameTime;
    }
}
