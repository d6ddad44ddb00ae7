/*
 * Lets a falling player who holds a pickaxe latch onto a wall they look at and then hang, slide,
 * climb, mantle a ledge or wall-jump from it. A right-click while airborne starts a per-player
 * Session. A scheduler task then advances every session once per tick and ends it on landing,
 * release, drift or an exhausted grip. Event handlers feed the session with right-click
 * heartbeats, and they veto other-hand use, projectiles and eating while the player grips. The
 * shared tick counter `now` and the per-player maps of last Y, per-tick vertical speed and mantle
 * time are written by the tick task and read by the handlers. Config is parsed into pickaxe
 * profiles and hard/soft block overrides when the plugin is enabled and again on the reload
 * command.
 */
package net.quarolix.paper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Serves as both the plugin and its own listener. All runtime state lives in instance maps keyed
 * by player UUID and is touched from event handlers and the synchronous scheduler task.
 */
public final class QuarolixPlugin extends JavaPlugin implements Listener {

    // Soft-block slide speed: SOFT_MAX - hardness * SOFT_SCALE, clamped to [SOFT_MIN, SOFT_MAX].
    static final double SOFT_MAX = 0.5;
    static final double SOFT_MIN = 0.3;
    static final double SOFT_SCALE = 0.13;
    /**
     * Applied to both X and Z on every slide tick, so sideways speed halves each tick while
     * sliding.
     */
    static final double H_DAMP = 0.5; // horizontal velocity kept while sliding
    // Hard-block slide damping: HARD_BASE - hardness * HARD_SCALE, clamped to [HARD_MIN, HARD_MAX].
    static final double HARD_BASE = 0.9;
    static final double HARD_SCALE = 0.03;
    static final double HARD_MIN = 0.55;
    static final double HARD_MAX = 0.9;
    // Vertical speed below which a hard-block grip turns into a hang.
    static final double HANG_LOCK = 0.08;
    // Ticks after mantling a ledge during which re-grabbing is denied.
    static final int MANTLE_REGRAB = 20;

    /**
     * The targeted block, the side face the grip counts against, and the world point where the ray
     * met it, which sounds and particles use as their position.
     */
    record Hit(Block block, BlockFace face, Vector at) {}

    /**
     * Per-player grip state. It is created by tryStart and removed through end, or in tickAll when
     * the player is gone. Tick fields are on the `now` clock.
     */
    static final class Session {
        /**
         * Tick of the last right-click, or of a raised hand; tick() ends the session once the gap
         * exceeds use_heartbeat_ticks.
         */
        int lastUse;
        /**
         * Tick at which the grip runs out. It stays at -1 while not hanging, and tick() uses that
         * -1 to tell a fresh grab from an ongoing hang.
         */
        int hangEnd = -1;
        /**
         * Tick the current hang began, kept so hangEnd can be recomputed from baseHang when dual
         * grip is lost.
         */
        int grabTick = -1;
        int baseHang;
        /**
         * Whether hangEnd was computed with the dual-grip multiplier.
         */
        boolean dual;
        /**
         * Sneak state on the previous tick, used to detect release and re-press edges.
         */
        boolean wasSneaking;
        // Tick sneak was last released, for the wall-jump double tap.
        int sneakOff = -1;
        int softAt = -100; // last soft-slide tick, for the fall damage reduction
        /**
         * Pickaxe type that started the session; releaseCooldown puts it on cooldown even if it is
         * no longer held.
         */
        Material toolType;
        // Other-hand item whose cooldown is held while gripping.
        Material lockedType;
        /**
         * Tick at or after which the other-hand cooldown is renewed; 0 forces a renewal on the
         * next lock.
         */
        int lockRefresh;
        boolean noGrav; // gravity off for this session, restored on end
        Block pin; // block the hang was grabbed on
        BlockFace pinFace;
        Vector anchor; // where the quarolix started, for max_drift
        /**
         * Last damped vertical speed on a hard block, fed back each tick so the damping compounds;
         * null when not hard-sliding.
         */
        Double slideVy;
        /**
         * Last soft-slide vertical speed, the starting point for soft_slide_ramp; null when not
         * soft-sliding.
         */
        Double softVy;
        /**
         * Recently gripped blocks, newest first; each block's position in the deque is its
         * crack-overlay slot.
         */
        final ArrayDeque<Block> trail = new ArrayDeque<>();
    }

    // The block particle has different names across API versions; resolve it by name.
    static final Particle BLOCK_PARTICLE = blockParticle();

    private static Particle blockParticle() {
        try {
            return Particle.valueOf("BLOCK");
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for an unknown constant name, and that is
            // what routes to the alternative name.
            return Particle.valueOf("BLOCK_CRACK");
        }
    }

    // Looking up past climbing.look_pitch is the climb input.
    private boolean climbInput(Player p) {
        // Pitch is negative when looking up, so with a look_pitch of -45 only looks steeper than
        // 45 degrees upward count.
        return p.getLocation().getPitch() < getConfig().getDouble("climbing.look_pitch");
    }

    /**
     * Active grips. Whether a key is present is what every "is gripping" check tests.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Y at the end of the previous tickAll pass, kept for every online player and not only for
     * gripping ones.
     */
    private final Map<UUID, Double> prevY = new HashMap<>();
    /**
     * Y change between the last two tickAll passes; tryStart needs it negative, meaning the player
     * is falling.
     */
    private final Map<UUID, Double> tickVy = new HashMap<>();
    /**
     * Tick of a player's last mantle; while an entry is younger than MANTLE_REGRAB ticks,
     * hasMantled blocks a new grip.
     */
    private final Map<UUID, Integer> mantled = new HashMap<>();
    /**
     * Per-item profile {hang seconds, durability per drain}; only items in this map count as
     * pickaxes.
     */
    private final Map<Material, double[]> pickaxes = new EnumMap<>(Material.class);
    /**
     * Namespaced block key mapped to hard (true) or soft (false), taking precedence over isHard's
     * default rule.
     */
    private final Map<String, Boolean> overrides = new HashMap<>();
    private double[] fallback;
    /**
     * Plugin tick counter, advanced once per tickAll pass; every stored tick value is on this
     * clock and not on the server's.
     */
    private int now;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Parsed before the handlers and the tick task are registered, because both read the
        // pickaxe map.
        loadConfig();
        getServer().getPluginManager().registerEvents(this, this);
        // Runs tickAll every tick, starting one tick after enable.
        Bukkit.getScheduler().runTaskTimer(this, this::tickAll, 1L, 1L);
    }

    // Config parse, split out of onEnable so the reload command can re-run it.
    private void loadConfig() {
        // Clearing first makes a reload drop entries removed from the file instead of merging old
        // and new.
        pickaxes.clear();
        overrides.clear();
        var sec = getConfig().getConfigurationSection("pickaxes");
        fallback = pair(sec.getDoubleList("fallback"));
        // Every non-legacy item material is checked. An exact namespaced key line wins over any
        // tag line, because tags are searched only when that lookup gives null.
        for (Material m : Material.values()) {
            if (m.isLegacy() || !m.isItem()) continue;
            double[] st = pair(sec.getDoubleList(m.getKey().toString()));
            if (st == null) {
                // Keys starting with '#' name an item tag; first match in file order wins.
                for (String key : sec.getKeys(false)) {
                    if (key.startsWith("#") && tagHas(key.substring(1), m)) {
                        st = pair(sec.getDoubleList(key));
                        break;
                    }
                }
            }
            // Pickaxes without their own line get the fallback profile.
            if (st != null || Tag.ITEMS_PICKAXES.isTagged(m)) {
                pickaxes.put(m, st != null ? st : fallback);
            }
        }
        var ov = getConfig().getConfigurationSection("block_overrides");
        if (ov != null) {
            for (String key : ov.getKeys(false)) {
                String v = ov.getString(key, "");
                if (!v.equals("hard") && !v.equals("soft")) {
                    getLogger().warning("Ignoring block_overrides." + key + ": must be \"hard\" or \"soft\"");
                    continue;
                }
                // Keys are stored as written, so isHard only matches them when they use the full
                // namespaced form that getKey().toString() produces. Values are case-sensitive.
                overrides.put(key, v.equals("hard"));
            }
        }
    }

    @Override
    public boolean onCommand(org.bukkit.command.CommandSender sender, org.bukkit.command.Command cmd, String label,
            String[] args) {
        // Only the single argument reload is handled; anything else returns false, and Bukkit then
        // shows the command's usage.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            // reloadConfig only re-reads the file, so loadConfig has to run after it to rebuild
            // the parsed maps.
            reloadConfig();
            loadConfig();
            sender.sendMessage("Quarolix config reloaded.");
            return true;
        }
        return false;
    }

    @Override
    public java.util.List<String> onTabComplete(
            org.bukkit.command.CommandSender sender, org.bukkit.command.Command cmd, String alias, String[] args) {
        // Offers reload at the first argument for any case-insensitive prefix of it, and nothing
        // at later arguments.
        return args.length == 1 && "reload".startsWith(args[0].toLowerCase())
                ? java.util.List.of("reload")
                : java.util.List.of();
    }

    /**
     * Example: [3.0, 1.0, 7.0] gives {3.0, 1.0}, because extra numbers are ignored; a list with
     * fewer than two numbers gives null.
     */
    private static double[] pair(java.util.List<Double> l) {
        return l.size() < 2 ? null : new double[] {l.get(0), l.get(1)};
    }

    private static boolean tagHas(String key, Material m) {
        // An unparsable key gives a null NamespacedKey and an unknown tag gives a null Tag; both
        // count as no match.
        NamespacedKey k = NamespacedKey.fromString(key);
        Tag<Material> t = k == null ? null : Bukkit.getTag("items", k, Material.class);
        return t != null && t.isTagged(m);
    }

    @Override
    public void onDisable() {
        // Copies the keys because end removes entries from sessions. Ending each grip restores
        // gravity, cooldowns and crack overlays before the plugin unloads.
        for (UUID id : new ArrayList<>(sessions.keySet())) {
            Player p = Bukkit.getPlayer(id);
            if (p != null) end(p);
        }
    }

    @EventHandler
    public void onUse(PlayerInteractEvent e) {
        Action a = e.getAction();
        // Only right-clicks matter; left-clicks and physical actions neither start nor refresh a
        // grip.
        if (a != Action.RIGHT_CLICK_AIR && a != Action.RIGHT_CLICK_BLOCK) return;
        Player p = e.getPlayer();
        dbg(p, "use " + a);
        Session s = sessions.get(p.getUniqueId());
        if (s != null) {
            // Right-clicks are the heartbeat: tick() ends the grip once none arrives for
            // use_heartbeat_ticks.
            s.lastUse = now;
        } else {
            // tryStart may create the session, so the gripping check below also covers a grip
            // begun by this same click.
            tryStart(p);
        }
        // While gripping, deny using other items; hold-to-use items are handled
        // by the other-hand cooldown and the consume/launch events instead.
        if (getConfig().getBoolean("block_other_hand") && sessions.containsKey(p.getUniqueId())
                && e.getItem() != null && !isPickaxe(e.getItem()) && !holdsUse(e.getItem())) {
            // Only the item use is denied; the click's block interaction result is left as it was.
            e.setUseItemInHand(Event.Result.DENY);
        }
    }

    // Projectiles launched while gripping are cancelled.
    @EventHandler
    public void onLaunch(ProjectileLaunchEvent e) {
        // Applies to any projectile whose shooter is a gripping player, from either hand.
        if (e.getEntity().getShooter() instanceof Player p && blockedWhileGripping(p))
            e.setCancelled(true);
    }

    @EventHandler
    public void onConsume(PlayerItemConsumeEvent e) {
        if (blockedWhileGripping(e.getPlayer())) e.setCancelled(true);
    }

    // While gripping, the non-pickaxe item in the other hand is held on a
    // material cooldown, refreshed before it runs out, and any use in progress
    // is stopped.
    private void lockOtherHand(Player p) {
        Session s = sessions.get(p.getUniqueId());
        if (s == null || !getConfig().getBoolean("block_other_hand")) return;
        PlayerInventory inv = p.getInventory();
        ItemStack main = inv.getItemInMainHand();
        ItemStack off = inv.getItemInOffHand();
        // The main hand is checked first, so with pickaxes in both hands `other` is also a pickaxe
        // and nothing gets locked.
        ItemStack tool = isPickaxe(main) ? main : isPickaxe(off) ? off : null;
        ItemStack other = tool == main ? off : main;
        if (tool == null || isPickaxe(other) || other.getType().isAir()) return;
        Material m = other.getType();
        // Switching items in the other hand clears the old item's cooldown and forces a lock on
        // the new one this tick.
        if (s.lockedType != m) {
            if (s.lockedType != null) p.setCooldown(s.lockedType, 0);
            s.lockedType = m;
            s.lockRefresh = 0;
        }
        if (now >= s.lockRefresh) {
            // A 200-tick cooldown renewed every 160 ticks still has 40 ticks left at each renewal,
            // so it does not run out while gripping; end clears it.
            p.setCooldown(m, 200);
            s.lockRefresh = now + 160;
        }
        if (p.isHandRaised()) {
            try {
                // Looked up reflectively, so a server without this method just skips stopping the
                // use in progress.
                p.getClass().getMethod("clearActiveItem").invoke(p);
            } catch (ReflectiveOperationException e) {
                // Not available on this server.
            }
        }
    }

    private boolean blockedWhileGripping(Player p) {
        // Unlike lockOtherHand, this needs no held pickaxe, only an active session.
        return getConfig().getBoolean("block_other_hand") && sessions.containsKey(p.getUniqueId());
    }

    // Items used by holding the button down.
    private static boolean holdsUse(ItemStack it) {
        Material m = it.getType();
        // Example: a bow, a potion or any food returns true, so onUse leaves them to the cooldown
        // and the consume/launch cancels.
        return m.isEdible() || m == Material.BOW || m == Material.CROSSBOW || m == Material.TRIDENT
                || m == Material.SHIELD || m == Material.POTION || m == Material.MILK_BUCKET;
    }

    // Landing right after a soft slide scales (and optionally caps) the fall damage.
    @EventHandler
    public void onFall(EntityDamageEvent e) {
        if (e.getCause() == EntityDamageEvent.DamageCause.FALL && e.getEntity() instanceof Player p) {
            Session s = sessions.get(p.getUniqueId());
            // A landing within two ticks of the last soft-slide tick counts. Hard blocks reset
            // softAt to -100, so a hard slide alone never qualifies.
            if (s != null && now - s.softAt <= 2) {
                // Example: 10 damage with soft_fall_damage 0.25 gives 2.5, which Math.round turns
                // into 3. A cap of 2 then lowers it to 2, and a cap of 0 or less means no cap.
                double dmg = Math.round(e.getDamage() * getConfig().getDouble("soft_fall_damage"));
                double cap = getConfig().getDouble("soft_fall_damage_cap");
                e.setDamage(cap > 0 ? Math.min(dmg, cap) : dmg);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // end returns early without a session. The tracking maps are dropped only here, since they
        // are kept for every online player.
        end(e.getPlayer());
        prevY.remove(e.getPlayer().getUniqueId());
        tickVy.remove(e.getPlayer().getUniqueId());
        mantled.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        // Death ends the grip but keeps the tracking maps, which are still filled while the player
        // stays online.
        end(e.getEntity());
    }

    private void tickAll() {
        // Advanced before sessions are ticked, so every comparison in this pass sees the new
        // value.
        now++;
        // Iterates a copy because end and the remove below change sessions.
        for (UUID id : new ArrayList<>(sessions.keySet())) {
            Player p = Bukkit.getPlayer(id);
            Session s = sessions.get(id);
            if (p == null || !p.isOnline()) {
                sessions.remove(id);
                continue;
            }
            // tick only decides whether to continue; end does all the cleanup.
            if (!tick(p, s)) end(p);
        }
        // Runs after the session pass, so tick() still reads the previous tick's Y from prevY
        // before it is overwritten here.
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            // On the ground, the mantle re-grab guard is renewed while the climb
            // input is held and cleared otherwise.
            if (p.isOnGround() && mantled.containsKey(id)) {
                if (climbInput(p)) mantled.put(id, now); else mantled.remove(id);
            }
            // Called for every online player; lockOtherHand returns at once when there is no
            // session.
            lockOtherHand(p);
            double y = p.getLocation().getY();
            // A player's first sample is 0, because getOrDefault falls back to the current Y.
            tickVy.put(id, y - prevY.getOrDefault(id, y)); // vertical movement over the last tick
            prevY.put(id, y);
        }
    }


    private void dbg(Player p, String msg) {
        if (getConfig().getBoolean("debug")) getLogger().info("[" + p.getName() + "] " + msg);
    }

    private void end(Player p) {
        // Returns at once without a session, so quit, death and disable can call it
        // unconditionally.
        Session s = sessions.remove(p.getUniqueId());
        if (s == null) return;
        if (s.lockedType != null) p.setCooldown(s.lockedType, 0);
        if (s.noGrav) p.setGravity(true);
        int slot = 0;
        // Progress 0 clears each overlay, using the same slot numbering as trail so the ids match.
        for (Block b : s.trail) crack(p, b, slot++, 0);
    }

    // Did this player mantle a ledge recently? (While true, the grip gate rejects).
    private boolean hasMantled(Player p) {
        Integer at = mantled.get(p.getUniqueId());
        if (at == null) return false;
        // Expires the entry lazily. Example: a mantle at tick 100 blocks grips through tick 119
        // and is cleared at 120, unless tickAll keeps renewing it while the player stands holding
        // the climb input.
        if (now - at >= MANTLE_REGRAB) {
            mantled.remove(p.getUniqueId());
            return false;
        }
        return true;
    }

    private void tryStart(Player p) {
        FileConfiguration cfg = getConfig();
        ItemStack tool = heldPickaxe(p);
        // vy is the Y change over the last tick, so a negative value means falling.
        double vy = tickVy.getOrDefault(p.getUniqueId(), 0.0);
        dbg(p,
                "start? tool="
                        + (tool != null) + " ground=" + p.isOnGround() + " flying=" + p.isFlying() + " gliding="
                        + p.isGliding() + " vy="
                        + vy);
        // Only an airborne player holding a pickaxe can latch.
        if (tool == null || p.isOnGround() || p.isGliding() || p.isFlying() || p.isInsideVehicle()
                || p.getGameMode() == GameMode.SPECTATOR || hasMantled(p)) return;
        // A pickaxe on cooldown can't start a grip.
        if (p.hasCooldown(tool.getType())) return;
        // Must be falling with at least min_fall_distance of air below.
        boolean clear = hasClearance(p, cfg.getDouble("min_fall_distance"));
        Hit hit = raycast(p);
        dbg(p, "clear=" + clear + " hit=" + hit);
        // Rising or level (vy >= 0), or too close to the ground: no grip, even when a wall was hit.
        if (vy >= 0 || !clear) return;
        if (hit == null) return;
        float hardness = hit.block.getType().getHardness();
        // Negative hardness marks unbreakable blocks.
        if (hardness < 0) return;
        // Catching costs durability scaled by fall speed and block hardness.
        int damage = Math.round((float) (-vy * Math.min(hardness, 5f) * 3.0));
        if (damage > 0) {
            // damage hits the same hand heldPickaxe picked, main hand first; a catch that breaks
            // the pickaxe starts no session.
            if (!damage(p, slotOf(p), damage)) return;
        }
        Session s = new Session();
        s.toolType = tool.getType();
        s.lastUse = now;
        // Fixed at the catch point for the whole session, so max_drift is measured from here and
        // not from the current wall.
        s.anchor = p.getLocation().toVector();
        sessions.put(p.getUniqueId(), s);
        Location at = hit.at.toLocation(p.getWorld());
        Sound snd = hit.block.getBlockData().getSoundGroup().getBreakSound();
        // Hard catches play a low-pitched break sound with crit sparks; soft catches scatter the
        // block's own particles.
        if (isHard(hit.block)) {
            p.getWorld().playSound(at, snd, SoundCategory.PLAYERS, 2.0f, 0.5f);
            p.getWorld().spawnParticle(Particle.CRIT, at, 20, 0.2, 0.2, 0.2, 0.15);
        } else {
            p.getWorld().playSound(at, snd, SoundCategory.PLAYERS, 1.5f, 0.6f);
            p.getWorld()
                    .spawnParticle(BLOCK_PARTICLE, at, 25, 0.3, 0.3, 0.3, 0.0, hit.block.getBlockData());
        }
    }


    // Returns false to end the session.
    private boolean tick(Player p, Session s) {
        // Called once per tick for each session. Every return false makes tickAll call end, and
        // only the release paths here also set a release cooldown.
        FileConfiguration cfg = getConfig();
        // Landing, spectator mode or flight end the grip outright, with no release cooldown.
        if (p.isOnGround() || p.getGameMode() == GameMode.SPECTATOR || p.isFlying()) return false;
        // A raised hand counts as continued use while the other hand is locked.
        // A gap in use events longer than use_heartbeat_ticks means the button was released.
        if (p.isHandRaised() && cfg.getBoolean("block_other_hand")) s.lastUse = now;
        // Example: with use_heartbeat_ticks 5, a last use at tick 100 survives through tick 105
        // and ends at 106.
        if (now - s.lastUse > cfg.getInt("use_heartbeat_ticks")) {
            releaseCooldown(p, s);
            return false;
        }
        ItemStack tool = heldPickaxe(p);
        // Putting the pickaxe away counts as a release as well.
        if (tool == null) {
            releaseCooldown(p, s);
            return false;
        }
        EquipmentSlot slot = slotOf(p);
        // Moving too far horizontally from where the quarolix started ends it.
        double drift = cfg.getDouble("max_drift");
        if (drift > 0) {
            Vector a = s.anchor;
            // Compared squared to avoid a square root. Only horizontal drift counts; falling any
            // distance never ends the grip here.
            double dx = p.getLocation().getX() - a.getX(), dz = p.getLocation().getZ() - a.getZ();
            if (dx * dx + dz * dz > drift * drift) return false;
        }

        boolean wantsClimb = climbInput(p);
        // With requires_dual set, climbing also needs dual_grip_enabled and a pickaxe in each
        // hand.
        boolean canClimb = cfg.getBoolean("climbing.enabled")
                && (!cfg.getBoolean("climbing.requires_dual") || dualActive(p));

        // The look ray is traced every tick, so turning away from the wall loses the grip unless
        // the pinned-face override below applies.
        Hit hit = raycast(p);
        // While hanging and climbing, target the pinned face instead of the look
        // ray: the cell of the pinned column at head height, or the pin itself
        // if that cell is air.
        if (s.pin != null && s.hangEnd != -1
                && wantsClimb && canClimb) {
            var focus = p.getWorld()
                    .getBlockAt(
                            s.pin.getX(), (int) Math.floor(p.getLocation().getY() + 1.0), s.pin.getZ());
            Block b = focus.getType().isAir() ? s.pin : focus;
            // If both cells are air, the look ray's hit is kept. The built hit point is the block
            // center pushed half a block out along the pinned face, which is the middle of that
            // face.
            if (!b.getType().isAir())
                hit = new Hit(b, s.pinFace, center(b).add(faceVec(s.pinFace).multiply(0.5)));
        }
        // Side faces only.
        if (hit == null || !hit.face.isCartesian() || hit.face.getModY() != 0) return false;
        Block block = hit.block;
        float hardness = block.getType().getHardness();
        if (hardness < 0) return false; // unbreakable
        hardness = Math.max(0, hardness);
        Location loc = p.getLocation();
        // Standing height on a ledge without climb input: let go.
        if (!wantsClimb && canStand(block) && loc.getY() >= ledgeTop(block) - 0.05) return false;

        // Releasing and pressing sneak again within the window wall-jumps.
        boolean sneak = p.isSneaking();
        // Records the release tick. Example: a time_window of 0.25 s is 5 ticks, so releasing at
        // tick 40 and pressing again at 45 jumps, while pressing at 46 does not.
        if (s.wasSneaking && !sneak) s.sneakOff = now;
        if (!s.wasSneaking && sneak && s.sneakOff != -1 && now - s.sneakOff <= (int) (cfg.getDouble("wall_jump.time_window") * 20)) {
            s.sneakOff = -1;
            // wallJump always returns true, so it always ends the session.
            return !wallJump(p, tool, hit);
        }
        s.wasSneaking = sneak;
        // prevY still holds the previous tick's Y here, because the session pass runs before
        // tickAll's per-player pass.
        double realVy = loc.getY() - prevY.getOrDefault(p.getUniqueId(), loc.getY());
        // While hard-sliding, the stored damped speed stands in for the measured one, so the hang
        // check sees the intended slide speed.
        double effVy = s.slideVy != null ? s.slideVy : realVy;
        // An ongoing hang holds against larger movement than a new grab.
        double lock = s.hangEnd != -1 ? hangHold() : HANG_LOCK;
        Vector v = p.getVelocity();
        if (isHard(block)) {
            s.softAt = -100;
            s.softVy = null;
            // With gravity off, the velocity set in this branch is the only vertical motion.
            gravity(p, s, false);
            // Example: with climbing speed 0.2, hangHold allows 0.3, so a climb at 0.2 per tick
            // keeps an ongoing hang, while a new grab still has to be slower than 0.08.
            if (Math.abs(effVy) < lock) {
                // Slow enough: hang.
                s.slideVy = null;
                p.setFallDistance(0);
                boolean dual = dualActive(p);
                // First tick of a hang: pin the block and face, and fix the end tick from the
                // tool's hang time.
                if (s.hangEnd == -1) {
                    s.grabTick = now;
                    s.pin = block;
                    s.pinFace = hit.face;
                    s.baseHang = hangTicks(tool);
                    s.dual = dual;
                    // Example: a 3-second profile gives baseHang 60, and with dual_grip_multiplier
                    // 1.5 the hang ends 90 ticks after the grab; Math.max keeps it at least one
                    // tick.
                    int ticks = dual ? (int) Math.round(s.baseHang * cfg.getDouble("dual_grip_multiplier")) : s.baseHang;
                    s.hangEnd = now + Math.max(1, ticks);
                } else if (s.dual && !dual) {
                    // Losing the second pickaxe drops back to the single-grip time.
                    s.dual = false;
                    // Recomputed from the original grab tick, so time already spent still counts.
                    // Example: a grab at tick 100 with base 60 ends at 160 instead of 190.
                    s.hangEnd = s.grabTick + s.baseHang;
                }
                // With unlimited_grip the end tick is still set but never checked.
                if (!cfg.getBoolean("unlimited_grip") && now >= s.hangEnd) {
                    // Grip exhausted.
                    slip(p, tool, loc);
                    return false;
                }
                // Climbing overrides the freeze.
                if (wantsClimb && canClimb) {
                    // A result of 0 falls through to the hang freeze below.
                    int r = climb(p, s, hit, slot);
                    // 2 = mantled onto the ledge
                    if (r == 2) return false;
                    if (r == 1) {
                        fx(p, s, hit, block, hardness);
                        return true;
                    }
                }
                dbg(p, "hang realVy=" + realVy);
                // Zero velocity each tick holds the player in place, since gravity is already off.
                p.setVelocity(new Vector());
                // The profile's durability cost is charged on every 20th plugin tick, once a
                // second.
                if (now % 20 == 0 && !drain(p, slot, tool)) return false;
                // Plays half a second out of phase with the drain.
                if (now % 20 == 10)
                    p.getWorld().playSound(loc, Sound.BLOCK_CHAIN_STEP, SoundCategory.PLAYERS, 0.4f, 0.8f + (float) Math.random() * 0.2f);
                return true;
            }
            // Moving on a hard block: slide, damping the fall speed each tick.
            s.hangEnd = -1;
            // Clearing the hang means a later hang starts a fresh grip timer and a new pin.
            s.grabTick = -1;
            // Example: hardness 1.5 gives 0.9 - 0.045 = 0.855. Hardness 50 gives -0.6, which is
            // clamped up to 0.55.
            double f = clamp(HARD_BASE - hardness * HARD_SCALE, HARD_MIN, HARD_MAX);
            // The first slide tick starts from the measured speed, never an upward one. Each later
            // tick multiplies the stored value again, so -0.5 becomes -0.4275 and then about
            // -0.3655, shrinking until it falls under the hang lock and the player hangs.
            double slideY = (s.slideVy != null ? s.slideVy : Math.min(realVy, 0)) * f;
            s.slideVy = slideY;
            dbg(p, "hard slide realVy=" + realVy + " slideY=" + slideY + " vel=" + v.getY());
            p.setVelocity(new Vector(v.getX() * H_DAMP, slideY, v.getZ() * H_DAMP));
            p.setFallDistance(0);
            fx(p, s, hit, block, hardness);
            return true;
        }
        // Soft blocks: no hang.
        s.hangEnd = -1;
        // Soft blocks drop all hang and hard-slide state, so a later hard block starts fresh.
        s.grabTick = -1;
        s.slideVy = null;
        // Rising: let the player move up with normal gravity.
        if (realVy > 0.01) {
            s.softVy = null;
            gravity(p, s, true);
            fx(p, s, hit, block, hardness);
            return true;
        }
        gravity(p, s, false);
        // Marks the tick that onFall checks for its damage reduction.
        s.softAt = now;
        if (now % 20 == 0 && !drain(p, slot, tool)) return false;

        // Slide down at a hardness-dependent cap, ramping up by soft_slide_ramp per tick if set.
        double slide = clamp(SOFT_MAX - hardness * SOFT_SCALE, SOFT_MIN, SOFT_MAX);
        // Cap example: hardness 0.5 gives 0.5 - 0.065 = 0.435 blocks per tick, and hardness 2
        // gives 0.24, which is clamped up to 0.3.
        double ramp = cfg.getDouble("soft_slide_ramp");
        // Without a ramp the speed jumps straight to the cap. With a ramp of 0.05 from rest it
        // goes -0.05, -0.10, and so on; Math.max then holds it at the cap.
        double slideVy = ramp <= 0
                ? -slide
                : Math.max((s.softVy != null ? s.softVy : Math.min(realVy, 0)) - ramp, -slide);
        s.softVy = slideVy;
        dbg(p, "soft slide realVy=" + realVy + " cap=" + (-slide) + " vy=" + slideVy + " vel=" + v.getY());
        p.setVelocity(new Vector(v.getX() * H_DAMP, slideVy, v.getZ() * H_DAMP));
        fx(p, s, hit, block, hardness);
        return true;
    }

    // 0 = cannot climb here, 1 = climbed, 2 = arrived (session should end).
    private int climb(Player p, Session s, Hit hit, EquipmentSlot slot) {
        // Works from the pinned block and face, not the look ray; it needs s.pin set, which tick()
        // guarantees by calling it only while hanging.
        FileConfiguration cfg = getConfig();
        World w = p.getWorld();
        Location loc = p.getLocation();
        BlockFace face = s.pinFace;
        // More than climbing.reach blocks out from the pinned face means no climb from here.
        if (wallDistance(s.pin, face, loc) > cfg.getDouble("climbing.reach")) return 0;
        // The ledge is searched in the pinned column, starting at the feet.
        Block ledge = climbLedge(w, s.pin.getX(), s.pin.getZ(), loc.getY());
        // Only hard, breakable ledges can be climbed.
        if (ledge == null || !isHard(ledge) || ledge.getType().getHardness() < 0) return 0;
        // Within 0.45 of the ledge top with room to stand, the climb ends in a mantle instead of
        // another step up.
        if (canStand(ledge) && loc.getY() >= ledgeTop(ledge) - 0.45) {
            // Near the top: push up and onto the ledge.
            double dx = ledge.getX() + 0.5 - loc.getX();
            double dz = ledge.getZ() + 0.5 - loc.getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            // Directly over the ledge center: push into the pinned face instead.
            double fx = len > 1e-4 ? dx / len : -face.getModX();
            double fz = len > 1e-4 ? dz / len : -face.getModZ();
            // Example: 1.2 blocks from the ledge center gives a horizontal speed of 0.2; it stays
            // between 0.12 and 0.30, with a fixed upward push of 0.47.
            double speed = clamp(len / 6, 0.12, 0.30);
            p.setVelocity(new Vector(fx * speed, 0.47, fz * speed));
            // Recording the mantle makes tryStart refuse a new grip and releaseCooldown skip its
            // cooldown for MANTLE_REGRAB ticks.
            mantled.put(p.getUniqueId(), now);
            w.playSound(loc, Sound.ITEM_ARMOR_EQUIP_GENERIC, SoundCategory.PLAYERS, 0.6f, 1.2f);
            return 2;
        }
        // Without headroom the climb is refused and tick() falls back to the hang freeze.
        if (climbCapped(w, ledge, loc)) return 0;
        // Don't climb into a block.
        double dy = cfg.getDouble("climbing.speed");
        // The player's box is shifted by one tick of climbing and tested against block shapes; any
        // overlap cancels this tick's climb.
        if (collides(w, p.getBoundingBox().shift(0, dy, 0))) return 0;
        p.setVelocity(new Vector(0, dy, 0));
        // Climbing drains durability once a second, plus the optional extra cost.
        if (now % 20 == 0) {
            // A break reported by drain returns 2, so tick() ends the session the same way as
            // after a mantle.
            if (!drain(p, slot, p.getInventory().getItem(slot))) return 2;
            int extra = cfg.getInt("climbing.durability_cost");
            if (extra > 0) {
                // With damage_both_tools and dual grip, each hand takes the extra cost on its own;
                // otherwise only the gripping hand does.
                if (cfg.getBoolean("climbing.damage_both_tools") && dualActive(p)) {
                    damage(p, EquipmentSlot.HAND, extra);
                    damage(p, EquipmentSlot.OFF_HAND, extra);
                } else {
                    damage(p, slot, extra);
                }
                // The tool broke.
                if (p.getInventory().getItem(slot).getType().isAir()) return 2;
            }
        }
        if (now % 10 == 0) {
            // Sparks at about chest height, 0.4 blocks toward the wall, because the face vector
            // points out of it.
            Location c = loc.clone().add(0, 1.0, 0).subtract(face.getModX() * 0.4, 0, face.getModZ() * 0.4);
            w.playSound(loc, Sound.BLOCK_CHAIN_STEP, SoundCategory.PLAYERS, 0.4f, 1.2f + (float) Math.random() * 0.2f);
            w.spawnParticle(Particle.CRIT, c, 2, 0.05, 0.05, 0.05, 0.05);
        }
        return 1;
    }

    // Wall jump: push off the face and up.
    private boolean wallJump(Player p, ItemStack tool, Hit hit) {
        // Pushes along the face normal, away from the wall, with the configured forward and upward
        // boosts. The slip cooldown applies too, so tryStart refuses a re-grab until it runs out.
        FileConfiguration cfg = getConfig();
        cooldown(p, tool);
        // Cleared so the jump starts a fresh fall.
        p.setFallDistance(0);
        Vector n = faceVec(hit.face)
                .multiply(cfg.getDouble("wall_jump.forward_boost"))
                .setY(cfg.getDouble("wall_jump.upward_boost"));
        p.setVelocity(n);
        Location at = hit.at.toLocation(p.getWorld());
        p.getWorld().playSound(at, Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, SoundCategory.PLAYERS, 1f, 1.2f);
        p.getWorld().spawnParticle(Particle.CRIT, at, 15, 0.2, 0.2, 0.2, 0.25);
        return true;
    }

    private void slip(Player p, ItemStack tool, Location at) {
        cooldown(p, tool);
        p.getWorld().playSound(at, Sound.ENTITY_ITEM_BREAK, SoundCategory.PLAYERS, 1f, 1.4f);
        p.getWorld().spawnParticle(Particle.CRIT, at, 30, 0.3, 0.3, 0.3, 0.2);
    }

    // Momentum reduces the slip cooldown, never below zero.
    private void cooldown(Player p, ItemStack tool) {
        // Example: a slip_cooldown of 2 s is 40 ticks and a momentum_reduction of 0.5 s is 10
        // ticks per level, so level 3 leaves 10 ticks, and level 4 or more leaves 0 and sets no
        // cooldown.
        FileConfiguration cfg = getConfig();
        int base = (int) (cfg.getDouble("slip_cooldown") * 20);
        int red = (int) (cfg.getDouble("enchantments.momentum_reduction") * 20);
        int cd = Math.max(0, base - enchLevel(tool, "momentum") * red);
        // force overwrites whatever cooldown the held pickaxes already have.
        if (cd > 0) setPickaxeCooldowns(p, cd, true);
    }

    // Short cooldown after letting go; skipped right after a mantle.
    private void releaseCooldown(Player p, Session s) {
        // Example: a release_cooldown of 0.5 is 10 ticks, and 0 or less disables it.
        int ticks = (int) (getConfig().getDouble("release_cooldown") * 20);
        if (ticks <= 0 || hasMantled(p)) return;
        // Without force, a held pickaxe already cooling down, for example from a slip, keeps its
        // current cooldown.
        setPickaxeCooldowns(p, ticks, false);
        // The session's tool may no longer be in hand.
        if (s.toolType != null && !p.hasCooldown(s.toolType)) p.setCooldown(s.toolType, ticks);
    }

    private void setPickaxeCooldowns(Player p, int ticks, boolean force) {
        PlayerInventory inv = p.getInventory();
        // Only the two held stacks are touched, not pickaxes elsewhere in the inventory.
        for (ItemStack it : new ItemStack[] {inv.getItemInMainHand(), inv.getItemInOffHand()})
            if (isPickaxe(it) && (force || !p.hasCooldown(it.getType()))) p.setCooldown(it.getType(), ticks);
    }

    // Crack overlay on the last trail_length gripped blocks, fading with age.
    private void trail(Player p, Session s, Block b) {
        int len = getConfig().getInt("trail_length");
        // Gripping the same block as last time is ignored, so holding one block does not resend
        // the overlays every tick.
        if (len <= 0 || b.equals(s.trail.peekFirst())) return;
        // Blocks past trail_length are evicted oldest first and cleared under their old slot,
        // which equals the size after removal.
        s.trail.addFirst(b);
        while (s.trail.size() > len) crack(p, s.trail.removeLast(), s.trail.size(), 0);
        int slot = 0;
        for (Block t : s.trail) {
            // Example: slot 0 gets (5 + 0.5) / 10 = 0.55, slot 1 gets 0.45 and slot 3 gets 0.25;
            // slot 4 and beyond stay at 0.15.
            crack(p, t, slot, (Math.max(1, 5 - slot) + 0.5f) / 10f);
            slot++;
        }
    }

    private void crack(Player p, Block b, int slot, float progress) {
        // Each player gets a run of 32 negative source ids, one per slot. Example: entity id 7 and
        // slot 2 give -1 - (224 + 2) = -227.
        p.sendBlockDamage(b.getLocation(), progress, -1 - (p.getEntityId() * 32 + slot));
    }

    private void fx(Player p, Session s, Hit hit, Block block, float hardness) {
        trail(p, s, block);
        // The trail updates every tick, but sound and particles only every fifth tick.
        if (now % 5 != 0) return;
        Location at = hit.at.toLocation(p.getWorld());
        Sound snd = block.getBlockData().getSoundGroup().getHitSound();
        if (isHard(block)) {
            p.getWorld().playSound(at, snd, SoundCategory.PLAYERS, 0.6f, 0.6f + (float) Math.random() * 0.2f);
            p.getWorld().spawnParticle(Particle.CRIT, at, 2, 0.05, 0.05, 0.05, 0.05);
            // Block debris a little out from the face and 0.3 above the hit point.
            p.getWorld().spawnParticle(BLOCK_PARTICLE,
                    at.clone().add(hit.face.getModX() * 0.15, 0.3, hit.face.getModZ() * 0.15), 8, 0.05, 0.3, 0.05,
                    0.08, block.getBlockData());
        } else {
            p.getWorld().playSound(at, snd, SoundCategory.PLAYERS, 0.5f, 1.0f);
            p.getWorld().spawnParticle(BLOCK_PARTICLE, at, 6, 0.15, 0.15, 0.15, 0, block.getBlockData());
        }
    }

    // Gravity state is tracked so end() can restore it.
    private void gravity(Player p, Session s, boolean on) {
        // Every call records the state, so end turns gravity back on only when the last call
        // disabled it.
        p.setGravity(on);
        s.noGrav = !on;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // Vertical speed an ongoing hang tolerates; covers the climb speed when climbing is enabled.
    private double hangHold() {
        FileConfiguration c = getConfig();
        // Example: a climbing speed of 0.2 gives 0.3; with climbing disabled or a slower climb the
        // 0.16 floor applies.
        return Math.max(0.16, c.getBoolean("climbing.enabled") ? c.getDouble("climbing.speed") * 1.5 : 0);
    }

    private boolean isPickaxe(ItemStack it) {
        // Membership in the parsed profile map is the only test, so the config decides which items
        // act as pickaxes.
        return it != null && pickaxes.containsKey(it.getType());
    }

    // Dual grip: enabled and a pickaxe in each hand.
    private boolean dualActive(Player p) {
        // Both hands must hold mapped items; one pickaxe leaves dual grip off even when it is
        // enabled.
        var inv = p.getInventory();
        return getConfig().getBoolean("dual_grip_enabled")
                && isPickaxe(inv.getItemInMainHand()) && isPickaxe(inv.getItemInOffHand());
    }

    private ItemStack heldPickaxe(Player p) {
        PlayerInventory inv = p.getInventory();
        // The main hand wins when both hands hold pickaxes, which matches slotOf.
        if (isPickaxe(inv.getItemInMainHand())) return inv.getItemInMainHand();
        return isPickaxe(inv.getItemInOffHand()) ? inv.getItemInOffHand() : null;
    }

    private EquipmentSlot slotOf(Player p) {
        return isPickaxe(p.getInventory().getItemInMainHand()) ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND;
    }

    // Returns false if the item broke.
    private boolean damage(Player p, EquipmentSlot slot, int amount) {
        // Items that take no durability count as unbroken and are left unchanged.
        ItemStack it = p.getInventory().getItem(slot);
        if (!(it.getItemMeta() instanceof Damageable d) || it.getType().getMaxDurability() <= 0) return true;
        // Vanilla unbreaking, in the minecraft namespace, unlike the plugin's own enchantments.
        int unb = enchLevel(it, "minecraft", "unbreaking");
        int dmg = 0;
        // Example: unbreaking 3 lets each point through with chance 1/4, so 8 points cost 2 on
        // average.
        for (int i = 0; i < amount; i++) {
            // Unbreaking: each point applies with chance 1 / (level + 1).
            if (unb == 0 || Math.random() < 1.0 / (unb + 1)) dmg++;
        }
        if (dmg == 0) return true;
        d.setDamage(d.getDamage() + dmg);
        // At or past the item's max durability the stack is removed from the slot instead of being
        // saved.
        if (d.getDamage() >= it.getType().getMaxDurability()) {
            p.getInventory().setItem(slot, null);
            p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, SoundCategory.PLAYERS, 1, 1);
            return false;
        }
        // The meta is written back only when the item survives.
        it.setItemMeta(d);
        return true;
    }

    // Whether any block collision box overlaps the given box.
    private static boolean collides(World w, BoundingBox box) {
        // Visits every block cell the box touches. Collision boxes are relative to their block,
        // hence the shift by the cell coordinates.
        for (int x = (int) Math.floor(box.getMinX()); x <= (int) Math.floor(box.getMaxX()); x++)
            for (int y = (int) Math.floor(box.getMinY()); y <= (int) Math.floor(box.getMaxY()); y++)
                for (int z = (int) Math.floor(box.getMinZ()); z <= (int) Math.floor(box.getMaxZ()); z++) {
                    Block b = w.getBlockAt(x, y, z);
                    for (BoundingBox c : b.getCollisionShape().getBoundingBoxes())
                        if (c.shift(x, y, z).overlaps(box)) return true;
                }
        return false;
    }

    // Periodic durability cost from the pickaxe profile. Returns false on break.
    private boolean drain(Player p, EquipmentSlot slot, ItemStack tool) {
        // The profile's second number is the durability lost per drain; zero or less costs
        // nothing.
        int rate = (int) stats(tool)[1];
        return rate <= 0 || damage(p, slot, rate);
    }

    private double[] stats(ItemStack tool) {
        // Tools missing from the map use the fallback profile.
        return pickaxes.getOrDefault(tool.getType(), fallback);
    }

    private int enchLevel(ItemStack it, String name) {
        // The plugin's own enchantments live in the quarolix namespace; an unregistered one reads as
        // level 0.
        return enchLevel(it, "quarolix", name);
    }

    private static int enchLevel(ItemStack it, String ns, String name) {
        Enchantment e = Registry.ENCHANTMENT.get(new NamespacedKey(ns, name));
        return e == null ? 0 : it.getEnchantmentLevel(e);
    }

    private int hangTicks(ItemStack tool) {
        // Example: a 2.5-second profile is 50 ticks, and a grip_bonus of 0.5 adds 10 ticks per
        // grip level, so level 2 gives 70.
        int base = (int) (stats(tool)[0] * 20);
        int bonus = (int) (getConfig().getDouble("enchantments.grip_bonus") * 20);
        return base + enchLevel(tool, "grip") * bonus;
    }

    private boolean isHard(Block b) {
        // The override map is only consulted when it has entries. Otherwise a block is hard when
        // cling_everything is set or when it needs the correct tool for its drops.
        Boolean o = overrides.isEmpty() ? null : overrides.get(b.getType().getKey().toString());
        if (o != null) return o;
        return getConfig().getBoolean("cling_everything") || b.getBlockData().requiresCorrectToolForDrops();
    }

    // Nothing solid within min blocks below the player.
    private boolean hasClearance(Player p, double min) {
        // Casts a ray straight down from the feet; fluids never stop it and passable blocks are
        // ignored.
        return min <= 0
                || p.getWorld().rayTraceBlocks(p.getLocation(), new Vector(0, -1, 0), min, FluidCollisionMode.NEVER, true)
                        == null;
    }

    // Any collision shape counts as solid.
    private static boolean solid(Block b) {
        // Blocks with a partial collision shape, such as slabs, count as solid too.
        return !b.getCollisionShape().getBoundingBoxes().isEmpty();
    }

    private static boolean canStand(Block b) {
        // Solid with two cells above it that have no collision: room for a player to stand.
        return solid(b) && !solid(b.getRelative(BlockFace.UP)) && !solid(b.getRelative(BlockFace.UP, 2));
    }

    // Top of the block's collision shape, so partial blocks read at their real height.
    private static double ledgeTop(Block b) {
        // A block with no collision shape reads as a full block.
        double max = 1.0;
        var boxes = b.getCollisionShape().getBoundingBoxes();
        if (!boxes.isEmpty()) {
            max = 0.0;
            for (var bb : boxes) max = Math.max(max, bb.getMaxY());
        }
        return b.getY() + max;
    }

    private static Vector center(Block b) {
        return new Vector(b.getX() + 0.5, b.getY() + 0.5, b.getZ() + 0.5);
    }

    private static Vector faceVec(BlockFace f) {
        return new Vector(f.getModX(), f.getModY(), f.getModZ());
    }

    // Distance from the pinned face's plane, positive outward.
    private static double wallDistance(Block pin, BlockFace face, Location at) {
        // Example: a pin at x = 10 with face EAST puts the plane at 11, so a player at x = 11.3 is
        // 0.3 out; with face WEST the plane is 10, and x = 9.7 also gives 0.3.
        boolean x = face.getModX() != 0;
        int step = x ? face.getModX() : face.getModZ();
        double plane = (x ? pin.getX() : pin.getZ()) + 0.5 + step * 0.5;
        return ((x ? at.getX() : at.getZ()) - plane) * step;
    }

    // The ledge a climb heads for in the pinned column: the solid cell at feet
    // level, the one below, or the first solid cell up to three above; then up
    // to four cells up a solid stack.
    private static Block climbLedge(World w, int px, int pz, double feetY) {
        // The 0.01 nudge keeps feet sitting a hair under a block top from flooring into the cell
        // below.
        int y = (int) Math.floor(feetY + 0.01);
        Block cell = w.getBlockAt(px, y, pz);
        if (!solid(cell)) {
            cell = cell.getRelative(BlockFace.DOWN);
            if (!solid(cell)) {
                cell = null;
                for (int up = y + 1; up <= y + 3; up++) {
                    Block b = w.getBlockAt(px, up, pz);
                    if (solid(b)) {
                        cell = b;
                        break;
                    }
                }
                if (cell == null) return null;
            }
        }
        int i = 0;
        // Example: feet at a solid cell with three solid cells stacked above return the top one;
        // the walk stops after four steps even on a taller stack.
        while (i < 4 && solid(cell.getRelative(BlockFace.UP))) {
            cell = cell.getRelative(BlockFace.UP);
            i++;
        }
        return cell;
    }

    // No headroom: only a one-block gap over the ledge, or something solid above
    // the player's head up to the ledge's standing height.
    private static boolean climbCapped(World w, Block ledge, Location at) {
        // A single free cell over the ledge with something solid above leaves no two-high space to
        // stand in.
        if (!solid(ledge.getRelative(BlockFace.UP)) && solid(ledge.getRelative(BlockFace.UP, 2))) return true;
        // Starts just above the player's 1.8-block height, at the cell over the head, and scans up
        // to two cells above the ledge.
        for (int y = (int) Math.floor(at.getY() + 1.81); y <= ledge.getY() + 2; y++)
            if (solid(w.getBlockAt(at.getBlockX(), y, at.getBlockZ()))) return true;
        return false;
    }

    // Trace the look ray first, then the horizontal look direction.
    private Hit raycast(Player p) {
        // The same reach limits both traces; passable blocks and fluids never stop them.
        double reach = getConfig().getDouble("reach");
        Location eye = p.getEyeLocation();
        Vector look = eye.getDirection();
        Hit h = resolve(p, p.getWorld().rayTraceBlocks(eye, look, reach, FluidCollisionMode.NEVER, true));
        if (h != null) return h;
        Vector flat = new Vector(look.getX(), 0, look.getZ());
        if (flat.lengthSquared() < 1e-6) return null; // looking straight up or down
        // The flat trace finds a wall beside a player who looks steeply up or down, which the look
        // ray would pass over.
        return resolve(p, p.getWorld().rayTraceBlocks(eye, flat.normalize(), reach, FluidCollisionMode.NEVER, true));
    }

    private static Hit resolve(Player p, RayTraceResult r) {
        if (r == null || r.getHitBlock() == null || r.getHitBlockFace() == null) return null;
        Block b = r.getHitBlock();
        BlockFace f = r.getHitBlockFace();
        Vector at = r.getHitPosition();
        if (f.getModY() == 0) return new Hit(b, f, at);
        // A top-face hit counts as the side face toward the player; bottom faces don't count.
        if (f != BlockFace.UP) return null;
        // dx and dz point from the player to the block center, and the larger of them picks the
        // face turned toward the player.
        double dx = b.getX() + 0.5 - p.getLocation().getX(), dz = b.getZ() + 0.5 - p.getLocation().getZ();
        if (dx * dx + dz * dz <= 0.05) return null; // standing over it
        BlockFace wall;
        // Example: a block center 2 east of the player (dx = 2) gives WEST, its face toward the
        // player.
        if (Math.abs(dx) > Math.abs(dz)) wall = dx > 0 ? BlockFace.WEST : BlockFace.EAST;
        else wall = dz > 0 ? BlockFace.NORTH : BlockFace.SOUTH;
        return new Hit(b, wall, at);
    }
}
