/*
 * Drives the Quarolix plug-in through the Server class in org.bukkit: each test starts a server on
 * a temporary data folder, builds a wall, joins a player and then alternates right-click events
 * with server ticks before asserting on velocity, gravity, cooldowns, durability, sounds and crack
 * marks. The helpers share the fields server, world, player and replies, so start must run before
 * wall or join, and each join replaces player so later helpers act on the newest one. Earlier
 * players stay online and keep moving. Config changes go through config(), which edits config.yml
 * text and reloads, so every edit needs its exact old text present.
 */
package net.quarolix.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the plug-in on the stand-in server (stubs/): a stone wall at x = 10 up to y = 19 on a stone floor,
 * and players who fall beside it facing it, right-clicking every 4 ticks.
 */
class QuarolixPluginTest {
    /**
     * JUnit builds a new test instance per test, so each test gets an empty folder and the plug-in
     * writes a fresh config.yml there on enable.
     */
    @TempDir
    Path data;
    Server server;
    World world;
    Player player;
    /**
     * Passed as replies::add wherever a CommandSender is needed, so command answers collect here
     * in order; it is cleared only when a test asks for it.
     */
    final List<String> replies = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // Server.start registers an enchantment for each data/NS/enchantment/NAME.json under this
        // folder, besides minecraft:unbreaking which it always adds.
        start("datapack");
    }

    void start(String datapack) throws Exception {
        // A null datapack registers only unbreaking; the enchantment tests restart this way to
        // compare against the datapack run.
        server = Server.start(data.toFile(), datapack == null ? null : new File(datapack));
        world = server.getWorld();
        wall(Material.STONE);
    }

    /**
     * Paints the column x = 10, y 0..19, z -3..3, so the wall top is y = 19 and its upper surface
     * y = 20; calling it again repaints the same blocks with another type.
     */
    void wall(Material type) {
        for (int y = 0; y < 20; y++)
            for (int z = -3; z <= 3; z++) world.getBlockAt(10, y, z).setType(y == 0 ? Material.STONE : type);
        // Floor x 0..9 at y = 0 gives a landing surface at y = 1 beside the wall.
        for (int x = 0; x < 10; x++)
            for (int z = -3; z <= 3; z++) world.getBlockAt(x, 0, z).setType(Material.STONE);
    }

    /** A new player 17 high holding the tool, facing east to the wall 0.4 blocks in front. */
    Player join(Material tool) {
        // Yaw -90 gives direction (-sin(-90°), 0, cos(-90°)) = (1, 0, 0), east, so the wall face
        // at x = 10 lies 0.4 ahead of x = 9.6. The name matters: debug log lines begin with
        // "[Alex] ".
        player = server.join("Alex", new Location(world, 9.6, 17, 0.5, -90, 0));
        player.getInventory().setItemInMainHand(new ItemStack(tool));
        return player;
    }

    <E extends Event> E fire(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    void click() {
        // The event carries whatever is in the main hand now, so a test that empties the hand
        // fires a click with air.
        fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, player.getInventory().getItemInMainHand()));
    }

    /** Server ticks with a right-click before every fourth. */
    void tick(int n) {
        for (int i = 0; i < n; i++) {
            // The check uses the server's absolute tick before it advances, so clicks land on
            // ticks 0, 4, 8 and so on however tick(n) calls are split; the first tick(1) of a test
            // clicks at once.
            if (server.getCurrentTick() % 4 == 0) click();
            server.tick();
        }
    }

    /**
     * Ticks without any click, used where the grip must run on its own or a click must come at a
     * chosen moment.
     */
    void idle(int n) {
        for (int i = 0; i < n; i++) server.tick();
    }

    int tickUntil(BooleanSupplier done) {
        int start = server.getCurrentTick();
        // Returns 0 when done is already true and 300 when it never becomes true; each step is
        // tick(1), so clicking continues while waiting.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) tick(1);
        return server.getCurrentTick() - start;
    }

    boolean hanging() {
        // Both checks are needed: gravity is also off during a climb, when the velocity is not
        // zero.
        return !player.hasGravity() && player.getVelocity().lengthSquared() == 0;
    }

    /** Latches on and returns how many ticks the hang holds before the player falls again (300 = no end). */
    int hangTicks() {
        // Only the second count is returned; if the player never latches, hasGravity is already
        // true and the result is 0.
        tickUntil(this::hanging);
        return tickUntil(player::hasGravity);
    }

    double y() {
        return player.getLocation().getY();
    }

    int damage(EquipmentSlot slot) {
        // The slot must hold an item whose meta is Damageable, else the cast fails.
        return ((Damageable) player.getInventory().getItem(slot).getItemMeta()).getDamage();
    }

    /**
     * As in Bukkit, where getItemMeta hands out a copy, the edited meta has to go back with
     * setItemMeta.
     */
    void setDamage(EquipmentSlot slot, int damage) {
        ItemStack item = player.getInventory().getItem(slot);
        Damageable meta = (Damageable) item.getItemMeta();
        meta.setDamage(damage);
        item.setItemMeta(meta);
    }

    /** Edits config.yml in the data folder and runs /quarolix reload. */
    void config(String from, String to) throws Exception {
        Path file = data.resolve("config.yml");
        String text = Files.readString(file);
        // Guards against a silent no-op: replace with a missing text would leave the old config
        // and the test would pass or fail for the wrong reason.
        assertTrue(text.contains(from), from);
        Files.writeString(file, text.replace(from, to));
        server.dispatchCommand(replies::add, "quarolix reload");
    }

    @Test
    void startWritesConfigAndARightClickWhileFallingStopsTheFall() {
        assertTrue(Files.exists(data.resolve("config.yml")));
        join(Material.IRON_PICKAXE);
        // Three ticks of falling give a speed past 0.2 blocks per tick before the first catch.
        tick(3);
        assertTrue(player.getVelocity().getY() < -0.2);
        tick(20);
        double y = y();
        tick(20);
        // Twenty more ticks of clicking leave the height unchanged to 1e-9, so the catch ended in
        // a steady hang.
        assertEquals(y, y(), 1e-9);
        assertTrue(hanging());
    }

    @Test
    void reloadCommandRereadsTheConfigAndCompletesReload() throws Exception {
        config("minecraft:iron_pickaxe: [3.0, 1]", "minecraft:iron_pickaxe: [1.0, 1]");
        assertEquals(List.of("Quarolix config reloaded."), replies);
        join(Material.IRON_PICKAXE);
        // Profile times here read as seconds × 20 ticks: 1.0 gives 20 ticks, against 60 for the
        // default 3.0 in gripTimeComesFromTheProfileAndDualGrip.
        assertEquals(20, hangTicks());
        // Removing the whole line, indent and newline included, leaves the iron pickaxe with no
        // item line.
        config("  minecraft:iron_pickaxe: [1.0, 1]\n", "");
        join(Material.IRON_PICKAXE);
        assertEquals(40, hangTicks()); // fallback

        replies.clear();
        // The bare command and "help" both answer with the same usage text.
        server.dispatchCommand(replies::add, "quarolix");
        server.dispatchCommand(replies::add, "quarolix help");
        assertEquals(List.of("/quarolix reload", "/quarolix reload"), replies);
        // Split with limit -1 keeps the trailing empty word, so "quarolix reload " asks for a
        // second argument and gets none, while "re" completes to reload.
        assertEquals(List.of("reload"), server.tabComplete(replies::add, "quarolix re"));
        assertEquals(List.of(), server.tabComplete(replies::add, "quarolix x"));
        assertEquals(List.of(), server.tabComplete(replies::add, "quarolix reload "));
    }

    @Test
    void profilesComeFromTheItemLineThenATagLine() throws Exception {
        // The key is quoted because YAML starts a comment at #. The diamond pickaxe keeps its own
        // line and 80 ticks, while the iron pickaxe, whose line is gone, falls back to the tag's
        // 0.5, which gives 10 ticks.
        config("  minecraft:iron_pickaxe: [3.0, 1]\n", "  \"#minecraft:pickaxes\": [0.5, 1]\n  minecraft:bow: [1.0, 1]\n");
        join(Material.DIAMOND_PICKAXE);
        assertEquals(80, hangTicks());
        join(Material.IRON_PICKAXE);
        assertEquals(10, hangTicks());
        join(Material.BOW);
        assertEquals(20, hangTicks());
        join(Material.SNOWBALL);
        // A snowball matches no line, so twenty ticks of clicking never latch.
        tick(20);
        assertTrue(player.hasGravity());
    }

    @Test
    void blockOverridesTurnBlocksHardOrSoftAndDebugLogs() throws Exception {
        List<String> logs = new ArrayList<>();
        // Collects the raw messages the Quarolix logger publishes so the test can match warnings
        // and debug lines.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord r) {
                logs.add(r.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
        Logger.getLogger("Quarolix").addHandler(handler);
        try {
            // Stone is made soft and dirt hard, the reverse of what the slide and hang tests see
            // by default; the obsidian value is rejected.
            config("block_overrides: {}", "block_overrides:\n  minecraft:dirt: hard\n  minecraft:stone: soft\n"
                    + "  minecraft:obsidian: sticky");
            config("debug: false", "debug: true");
            // Checked after both reloads, so it does not matter which reload logged the warning.
            assertTrue(logs.contains("Ignoring block_overrides.minecraft:obsidian: must be \"hard\" or \"soft\""));
            join(Material.IRON_PICKAXE);
            tick(12);
            // Twelve ticks on the now-soft stone wall reach a fixed slide speed instead of a hang.
            assertEquals(-0.305, player.getVelocity().getY(), 1e-9); // stone slides at its soft cap
            wall(Material.DIRT);
            join(Material.IRON_PICKAXE);
            tick(30);
            assertTrue(hanging());
            for (String line : List.of("use RIGHT_CLICK_BLOCK", "start?", "soft slide", "hard slide", "hang realVy"))
                assertTrue(logs.stream().anyMatch(l -> l.startsWith("[Alex] " + line)), line);
        } finally {
            // The logger is global to the JVM, so the handler must come off or later tests would
            // keep filling a dead list.
            Logger.getLogger("Quarolix").removeHandler(handler);
        }
    }

    /** Whether a right-click after the setup and 3 ticks of falling starts a grip, which plays the catch sound. */
    boolean latches(Consumer<Player> setup) {
        join(Material.IRON_PICKAXE);
        setup.accept(player);
        idle(3);
        // Cleared first so only sounds from this click count.
        world.sounds.clear();
        click();
        // The stone wall's catch sound; bedrock also uses the stone sound group, so silence there
        // still means no catch.
        return world.sounds.contains(Sound.BLOCK_STONE_BREAK);
    }

    @Test
    void latchNeedsAFallingPlayerAWallAndABreakableBlock() {
        assertTrue(latches(p -> {}));
        assertFalse(latches(p -> p.setVelocity(new Vector(0, 1.2, 0))), "rising");
        // At y 2.5 the player is only about 1.5 blocks over the floor top at y = 1.
        assertFalse(latches(p -> p.teleport(new Location(world, 9.6, 2.5, 0.5, -90, 0))), "near the ground");
        assertFalse(latches(p -> p.teleport(new Location(world, 9.6, 1, 0.5, -90, 0))), "on the ground");
        assertFalse(latches(p -> p.setFlying(true)), "flying");
        assertFalse(latches(p -> p.setGliding(true)), "gliding");
        assertFalse(latches(p -> p.setGameMode(GameMode.SPECTATOR)), "spectator");
        assertFalse(latches(p -> p.setCooldown(Material.IRON_PICKAXE, 100)), "cooldown");
        // Yaw 90 gives direction (-1, 0, 0), west, away from the wall.
        assertFalse(latches(p -> p.setRotation(90, 0)), "no wall");
        // Bedrock has hardness -1, which the catch refuses.
        wall(Material.BEDROCK);
        assertFalse(latches(p -> {}), "bedrock");
    }

    @Test
    void catchCostsDurabilityFromFallSpeedAndHardness() {
        wall(Material.OBSIDIAN);
        join(Material.IRON_PICKAXE);
        idle(6);
        click();
        idle(1);
        assertEquals(5, damage(EquipmentSlot.HAND)); // fall speed 0.3 x hardness 5 x 3, rounded
        join(Material.IRON_PICKAXE).getInventory().getItemInMainHand().addUnsafeEnchantment(
                Registry.ENCHANTMENT.get(new NamespacedKey("minecraft", "unbreaking")), 1_000_000);
        idle(6);
        click();
        idle(1);
        assertEquals(0, damage(EquipmentSlot.HAND));
        join(Material.GOLDEN_PICKAXE);
        // A golden pickaxe has 32 durability, so 31 damage leaves one point; the catch breaks it
        // and no catch follows.
        setDamage(EquipmentSlot.HAND, 31);
        idle(6);
        world.sounds.clear();
        click();
        assertEquals(Material.AIR, player.getInventory().getItemInMainHand().getType());
        assertEquals(List.of(Sound.ENTITY_ITEM_BREAK), world.sounds); // no catch
    }

    @Test
    void hardBlockDampsTheFallThenHangsAndDrainsDurability() {
        join(Material.IRON_PICKAXE);
        tick(5);
        double before = player.getVelocity().getY();
        while (!hanging()) {
            tick(1);
            double vy = player.getVelocity().getY();
            // While slowing on a hard block, each tick's vertical speed is either 0 or less
            // negative than the last yet still below -0.07, so the speed only shrinks until the
            // hang.
            assertTrue(vy == 0 || vy > before && vy < -0.07, vy + " after " + before);
            before = vy;
        }
        // The hang resets fall distance, so letting go later does not count the earlier drop.
        assertEquals(0, player.getFallDistance());
        int worn = damage(EquipmentSlot.HAND);
        tick(20);
        // Twenty ticks of hanging wear the tool by one point.
        assertEquals(worn + 1, damage(EquipmentSlot.HAND));
        // 249 of the iron pickaxe's 250 leaves one point, so further wear breaks it and gravity
        // comes back.
        setDamage(EquipmentSlot.HAND, 249);
        tick(20);
        assertEquals(Material.AIR, player.getInventory().getItemInMainHand().getType());
        assertTrue(player.hasGravity());
    }

    @Test
    void gripTimeComesFromTheProfileAndDualGrip() throws Exception {
        join(Material.IRON_PICKAXE);
        assertEquals(60, hangTicks());
        assertEquals(40, player.getCooldown(Material.IRON_PICKAXE)); // slip_cooldown
        join(Material.IRON_PICKAXE).getInventory().setItemInOffHand(new ItemStack(Material.STONE_PICKAXE));
        // An off-hand pickaxe lengthens the hang to 90 ticks, 1.5 times the single-hand 60.
        assertEquals(90, hangTicks());
        join(Material.IRON_PICKAXE).getInventory().setItemInOffHand(new ItemStack(Material.STONE_PICKAXE));
        tickUntil(this::hanging);
        tick(30);
        // After 30 held ticks, removing the off-hand tool leaves 30 more, 60 in all: time left
        // follows the single-hand budget.
        player.getInventory().setItemInOffHand(null);
        assertEquals(30, tickUntil(player::hasGravity));
        config("unlimited_grip: false", "unlimited_grip: true");
        join(Material.IRON_PICKAXE);
        // With unlimited grip the hang outlasts the 300-tick cap of tickUntil.
        assertEquals(300, hangTicks());
    }

    @Test
    void softBlockSlidesAndSoftensTheLanding() throws Exception {
        wall(Material.DIRT);
        join(Material.IRON_PICKAXE);
        tick(8);
        assertEquals(-0.435, player.getVelocity().getY(), 1e-9);
        tickUntil(player::isOnGround);
        assertEquals(17, player.getHealth()); // 16 blocks: 13 damage x 0.25, rounded
        // A slide that lands on the ground leaves no slip cooldown, unlike a hang that times out.
        assertEquals(0, player.getCooldown(Material.IRON_PICKAXE));
        config("soft_slide_ramp: 0.0", "soft_slide_ramp: 0.05");
        config("soft_fall_damage_cap: 0", "soft_fall_damage_cap: 1");
        join(Material.IRON_PICKAXE);
        tick(5);
        double vy = player.getVelocity().getY();
        tick(1);
        // With a ramp of 0.05 the slide speed grows by exactly 0.05 per tick.
        assertEquals(vy - 0.05, player.getVelocity().getY(), 1e-9);
        tickUntil(player::isOnGround);
        // A fall damage cap of 1 leaves 19 health against 17 with cap 0.
        assertEquals(19, player.getHealth());
    }

    @Test
    void lookingUpClimbsAndMantlesOntoTheLedge() {
        join(Material.IRON_PICKAXE);
        tickUntil(this::hanging);
        // Pitch -60 looks up while still facing the wall; the climb gains one block in five ticks.
        player.setRotation(-90, -60);
        double y = y();
        tick(5);
        assertEquals(y + 1.0, y(), 1e-9);
        tickUntil(player::hasGravity);
        assertTrue(y() > 19.55);
        tickUntil(player::isOnGround);
        // The player mantles onto the wall top, y = 20, past the face at x = 10.
        assertEquals(20, y(), 1e-9);
        assertTrue(player.getLocation().getX() > 10.3);
        assertEquals(0, player.getCooldown(Material.IRON_PICKAXE));

        idle(5); // standing and looking up renews the re-grab guard
        player.teleport(new Location(world, 9.6, 17, 0.5, -90, 0));
        idle(3);
        // Clicked within the guard, the catch is refused and gravity stays on.
        click();
        idle(1);
        assertTrue(player.hasGravity());
        idle(15);
        player.teleport(new Location(world, 9.6, 17, 0.5, -90, 0));
        idle(3);
        // Fifteen ticks later the guard has run out and the same setup latches.
        click();
        idle(1);
        assertFalse(player.hasGravity());
    }

    /**
     * Returns the height gained over 20 clicking ticks of looking up after latching, 0 when the
     * climb is refused.
     */
    double climbed(Consumer<Player> setup) {
        join(Material.IRON_PICKAXE);
        tickUntil(this::hanging);
        setup.accept(player);
        player.setRotation(-90, -60);
        double y = y();
        tick(20);
        return y() - y;
    }

    @Test
    void climbNeedsDualWhenSetReachAndHeadroomAndCostsDurability() throws Exception {
        config("durability_cost: 0", "durability_cost: 3");
        // With a second pickaxe the climb gains 4 blocks in 20 ticks, one per five ticks.
        assertEquals(4.0, climbed(p -> p.getInventory().setItemInOffHand(new ItemStack(Material.STONE_PICKAXE))), 1e-9);
        assertEquals(0, damage(EquipmentSlot.OFF_HAND));
        int worn = damage(EquipmentSlot.HAND);
        config("damage_both_tools: false", "damage_both_tools: true");
        climbed(p -> p.getInventory().setItemInOffHand(new ItemStack(Material.STONE_PICKAXE)));
        // damage_both_tools moves the cost onto the off-hand, which takes the full 3, while the
        // main hand ends as worn as in the first run.
        assertEquals(3, damage(EquipmentSlot.OFF_HAND));
        assertEquals(worn, damage(EquipmentSlot.HAND));

        // A block at head height above the player, (9, 18, 0), stops the climb.
        assertEquals(0, climbed(p -> world.getBlockAt(9, 18, 0).setType(Material.STONE)), 1e-9);
        world.getBlockAt(9, 18, 0).setType(Material.AIR);
        config("  reach: 1.0", "  reach: 0.3");
        // A reach of 0.3 falls short of the 0.4 gap to the wall.
        assertEquals(0, climbed(p -> {}), 1e-9);
        config("  reach: 0.3", "  reach: 1.0");
        config("requires_dual: false", "requires_dual: true");
        // requires_dual with no off-hand tool refuses the climb.
        assertEquals(0, climbed(p -> {}), 1e-9);
    }

    @Test
    void sneakTwiceWithinTheWindowWallJumps() {
        // The two presses come gap + 1 ticks apart: 6 ticks jumps, 7 does not.
        for (int gap : new int[] {5, 6}) {
            join(Material.IRON_PICKAXE);
            tickUntil(this::hanging);
            player.setSneaking(true);
            tick(1);
            player.setSneaking(false);
            tick(gap);
            player.setSneaking(true);
            tick(1);
            assertEquals(gap == 5, player.hasGravity());
            assertEquals(gap == 5 ? 40 : 0, player.getCooldown(Material.IRON_PICKAXE));
            // The jump pushes west, away from the wall, faster than 0.5 and upward faster than
            // 0.4.
            if (gap == 5) assertTrue(player.getVelocity().getX() < -0.5 && player.getVelocity().getY() > 0.4);
        }
    }

    /**
     * After latching, clicks once and then runs the input plus one idle tick, so the input must
     * end the grip without further clicks; it asserts the cooldown the release leaves.
     */
    boolean releasedBy(Consumer<Player> input, int cooldown) {
        join(Material.IRON_PICKAXE);
        tickUntil(this::hanging);
        click();
        input.accept(player);
        idle(1);
        assertEquals(cooldown, player.getCooldown(Material.IRON_PICKAXE));
        return player.hasGravity();
    }

    @Test
    void releaseEndsTheGrip() {
        assertFalse(releasedBy(p -> idle(4), 0));
        // Six ticks without a click release with a 10-tick cooldown, while five in the line above
        // still hold.
        assertTrue(releasedBy(p -> idle(5), 10), "no right-click");
        assertTrue(releasedBy(p -> p.getInventory().setItemInMainHand(null), 10), "pickaxe away");
        assertTrue(releasedBy(p -> p.setFlying(true), 0), "flying");
        assertTrue(releasedBy(p -> p.setGameMode(GameMode.SPECTATOR), 0), "spectator");
        // A shift of 1.1 blocks along the wall counts as drifting off the grip.
        assertTrue(releasedBy(p -> p.teleport(p.getLocation().add(0, 0, 1.1)), 0), "drift");
        assertTrue(releasedBy(p -> p.setRotation(90, 0), 0), "turned away");
        // At y 19.96 looking down at pitch 70 the player is at the wall top, which ends the grip.
        assertTrue(releasedBy(p -> p.teleport(new Location(world, 9.6, 19.96, 0.5, -90, 70)), 0), "ledge");
    }

    @Test
    void otherHandIsLockedWhileGripping() throws Exception {
        join(Material.IRON_PICKAXE).getInventory().setItemInOffHand(new ItemStack(Material.SNOWBALL));
        tickUntil(this::hanging);
        // Gripping puts the off-hand item on cooldown.
        assertTrue(player.hasCooldown(Material.SNOWBALL));
        ItemStack bow = new ItemStack(Material.BOW);
        assertEquals(Event.Result.DENY,
                fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, new ItemStack(Material.SNOWBALL))).useItemInHand());
        assertEquals(Event.Result.DEFAULT, fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, bow)).useItemInHand());
        assertTrue(fire(new ProjectileLaunchEvent(new Projectile(player))).isCancelled());
        assertTrue(fire(new PlayerItemConsumeEvent(player)).isCancelled());
        idle(4);
        player.setHandRaised(true);
        // Two ticks later the grip holds and the hand is lowered again.
        idle(2); // the raised hand stood in for a right-click
        assertFalse(player.hasGravity());
        assertFalse(player.isHandRaised());
        idle(5);
        assertTrue(player.hasGravity());
        // Letting go clears the cooldown the grip put on the off-hand item.
        assertEquals(0, player.getCooldown(Material.SNOWBALL));

        config("block_other_hand: true", "block_other_hand: false");
        join(Material.IRON_PICKAXE).getInventory().setItemInOffHand(new ItemStack(Material.SNOWBALL));
        tickUntil(this::hanging);
        assertEquals(0, player.getCooldown(Material.SNOWBALL));
        assertFalse(fire(new PlayerItemConsumeEvent(player)).isCancelled());
        assertFalse(fire(new ProjectileLaunchEvent(new Projectile(player))).isCancelled());
    }

    @Test
    void crackTrailFadesAndEffectsPlay() throws Exception {
        config("trail_length: 4", "trail_length: 2");
        wall(Material.DIRT);
        join(Material.IRON_PICKAXE);
        idle(3);
        click();
        // The catch on dirt plays its sound group's break sound and one block particle.
        assertEquals(List.of(Sound.BLOCK_GRAVEL_BREAK), world.sounds);
        assertEquals(List.of(Particle.BLOCK), world.particles);
        tick(20);
        // Twenty ticks hold five clicks on the 4-tick cadence, four of them after the catch, each
        // playing a hit sound.
        assertEquals(4, world.sounds.stream().filter(Sound.BLOCK_GRAVEL_HIT::equals).count());
        // With trail_length 2 only two cracks remain, their strengths 0.45 and 0.55.
        assertEquals(List.of(0.45f, 0.55f), player.blockDamage.values().stream().sorted().toList());
        var cracks = new ArrayList<>(player.blockDamage.entrySet());
        cracks.sort(java.util.Map.Entry.comparingByValue());
        assertTrue(cracks.get(1).getKey().getY() < cracks.get(0).getKey().getY()); // the newest, lower block is darkest
        tickUntil(player::hasGravity);
        // Releasing wipes every crack.
        assertEquals(0, player.blockDamage.size());
    }

    @Test
    void quitDeathAndDisableEndTheGrip() {
        // Quit, death and plug-in disable each end the grip; server.stop comes last because it
        // disables the plug-in for good.
        for (Consumer<Player> leave : List.<Consumer<Player>>of(server::quit, p -> fire(new PlayerDeathEvent(p)),
                p -> server.stop())) {
            join(Material.IRON_PICKAXE).getInventory().setItemInOffHand(new ItemStack(Material.SNOWBALL));
            tick(20);
            assertFalse(player.blockDamage.isEmpty());
            leave.accept(player);
            assertTrue(player.hasGravity());
            assertEquals(0, player.getCooldown(Material.SNOWBALL));
            assertTrue(player.blockDamage.isEmpty());
        }
    }

    void enchant(String name, int level) {
        // The enchantment is built directly in the quarolix namespace; the paired start(null) runs
        // show it changes nothing when the server started without the datapack.
        player.getInventory().getItemInMainHand().addUnsafeEnchantment(
                new org.bukkit.enchantments.Enchantment(new NamespacedKey("quarolix", name)), level);
    }

    @Test
    void gripEnchantmentLengthensTheHang() throws Exception {
        join(Material.IRON_PICKAXE);
        enchant("grip", 2);
        // Grip level 2 adds 20 ticks: 80 against the base 60.
        assertEquals(80, hangTicks());
        start(null);
        join(Material.IRON_PICKAXE);
        enchant("grip", 2);
        assertEquals(60, hangTicks());
    }

    @Test
    void momentumEnchantmentShortensTheSlipCooldown() throws Exception {
        join(Material.IRON_PICKAXE);
        enchant("momentum", 1);
        hangTicks();
        // Momentum level 1 shortens the 40-tick slip cooldown to 30.
        assertEquals(30, player.getCooldown(Material.IRON_PICKAXE));
        start(null);
        join(Material.IRON_PICKAXE);
        enchant("momentum", 1);
        hangTicks();
        assertEquals(40, player.getCooldown(Material.IRON_PICKAXE));
    }
}
