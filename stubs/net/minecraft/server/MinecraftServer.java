// Stand-in for Minecraft's server: it knows whether it is singleplayer and which thread runs it.
package net.minecraft.server;

public class MinecraftServer {
    private final boolean singleplayer;
    private final Thread serverThread = Thread.currentThread();

    /** The thread that builds the server is the thread that runs it. */
    public MinecraftServer(boolean singleplayer) {
        this.singleplayer = singleplayer;
    }

    public boolean isSingleplayer() {
        return singleplayer;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }
}
