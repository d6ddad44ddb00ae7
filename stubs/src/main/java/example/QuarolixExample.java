// Example run on the stand-in server (stubs/, never packed into the plug-in jar): a player holding an iron
// pickaxe falls beside a stone wall, right-clicking every 4 ticks, latches on and hangs; then /quarolix reload.
package example;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class QuarolixExample {
    public static void main(String[] args) throws Exception {
        Server server = Server.start(new File("target/example-server"), new File("datapack"));
        World world = server.getWorld();
        for (int y = 0; y < 20; y++)
            for (int z = -3; z <= 3; z++) world.getBlockAt(10, y, z).setType(Material.STONE);
        for (int x = 0; x < 10; x++)
            for (int z = -3; z <= 3; z++) world.getBlockAt(x, 0, z).setType(Material.STONE);
        // Facing east (+x), the wall 0.4 blocks in front of the player's middle.
        Player player = server.join("Steve", new Location(world, 9.6, 16, 0.5, -90, 0));
        player.getInventory().setItemInMainHand(new ItemStack(Material.IRON_PICKAXE));
        for (int tick = 1; tick <= 40; tick++) {
            if (tick % 4 == 0)
                server.getPluginManager().callEvent(
                        new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand()));
            server.tick();
            System.out.printf("tick %2d  y %.3f  vy %+.3f  gravity %s%n", tick, player.getLocation().getY(),
                    player.getVelocity().getY(), player.hasGravity() ? "on" : "off");
        }
        server.dispatchCommand(player, "quarolix reload");
        player.messages.forEach(System.out::println);
        server.stop();
    }
}
