// Stand-in for Minecraft's ServerPlayer: chat it receives is printed.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level, String name, Vec3 position, ItemStack mainHand) {
        super(level, name, position, mainHand);
    }

    public void sendSystemMessage(Component message) {
        // Prints to standard output, while Minecraft sends the message over the player's
        // connection.
        System.out.println("[" + getName().getString() + "'s chat] " + message.getString());
    }
}
