// Stand-in for Forge's mod loader and Minecraft's single-player game: loads the GalriNor mod, starts the integrated
// server with one local player, ticks the game and reads the console. Tests drive the same host without the clock.
package net.minecraftforge.host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;

public final class GameHost {
    public static final String MOD_CLASS = "com.galrinor.GalriNor";
    public static final String MOD_PACKAGE = "com.galrinor";
    public static final UUID PLAYER_UUID = UUID.fromString("00000000-0000-4000-8000-000000000001");

    private static boolean modLoaded;
    private static Object mod;

    private final MinecraftServer server;
    private final ServerPlayer player;
    private boolean stopped;

    private GameHost(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Loads the mod once per process (as Forge does), then starts a new single-player world. */
    public static synchronized GameHost boot() {
        loadMod();
        com.dragonminez.common.stats.StatsProvider.clear();
        MinecraftServer server = new MinecraftServer(0L);
        ServerLevel overworld = server.m_129783_();
        ForgeChunkManager.reinstatePersistentChunks(overworld); // the mods' ticket callbacks, as the level loads
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        ServerPlayer player = new ServerPlayer(server, overworld, new GameProfile(PLAYER_UUID, "Player"));
        player.m_6021_(0.5D, 64.0D, 0.5D);
        com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, player)
                .ifPresent(stats -> stats.getStatus().setHasCreatedCharacter(true));
        overworld.m_8845_(player);
        SimpleChannel.setLocalPlayer(() -> player);

        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91073_ = new ClientLevel(overworld);
        minecraft.f_91074_ = new LocalPlayer(minecraft.f_91073_, player.m_36316_());
        minecraft.m_91152_(null);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return new GameHost(server, player);
    }

    private static void loadMod() {
        if (modLoaded) return;
        modLoaded = true;
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // DragonMineZ, which GalriNor loads after
        ModLoadingContext.get().setActiveNamespace("dragonminez");
        com.dragonminez.common.init.MainItems.register(modBus);
        com.dragonminez.common.init.MainEntities.register(modBus);
        com.dragonminez.common.init.MainSounds.register(modBus);
        com.dragonminez.common.init.MainParticles.register(modBus);
        com.dragonminez.common.init.MainEffects.register(modBus);
        ModLoadingContext.get().setActiveNamespace("galrinor");
        try {
            mod = Class.forName(MOD_CLASS).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + MOD_CLASS, e);
        }
        AutomaticEventSubscriber.inject(MOD_PACKAGE, false);
        // Forge posts one RegisterEvent per registry, each naming its registry; this single event
        // names none, so every DeferredRegister on the bus creates all its entries in response.
        modBus.post(new RegisterEvent());
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256869_));
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        modBus.post(new RegisterKeyMappingsEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterParticleProvidersEvent());
        modBus.post(new RegisterGuiOverlaysEvent("galrinor"));
    }

    public MinecraftServer server() { return server; }

    public ServerPlayer player() { return player; }

    /** Runs a command line as the player (with or without the leading '/'); returns what the player was told. */
    public synchronized List<String> command(String line) {
        int before = player.getReceivedMessages().size();
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            // A syntax error reaches the player as its plain message text, and any other exception
            // goes to the caller; vanilla's command runner reports both kinds to the command
            // source instead.
            server.m_129892_().m_82094_().execute(command, player.m_20203_());
        } catch (CommandSyntaxException e) {
            player.m_213846_(Component.m_237113_(e.getMessage()));
        }
        return messagesSince(before);
    }

    /** Says a chat line as the player: the mod's chat handlers see it first and may cancel it. */
    public synchronized List<String> chat(String line) {
        int before = player.getReceivedMessages().size();
        ServerChatEvent event = new ServerChatEvent(player, line, Component.m_237113_(line));
        // A cancelled event (post returns true) stops the broadcast; an uncancelled line goes to
        // every player as a system message, not as player chat as in vanilla.
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            server.m_6846_().m_240416_(Component.m_237113_("<Player> ").m_7220_(event.getMessage()), false);
        }
        return messagesSince(before);
    }

    /** Runs n game ticks: client tick start, the server tick, client tick end. */
    public synchronized void tick(int n) {
        // Client and server ticks run one after the other on the calling thread, under this host's
        // lock, whereas the real integrated server ticks on its own thread.
        for (int i = 0; i < n; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            server.tickServer();
            // the client's copy of the player follows the server's, as the integrated server syncs it
            LocalPlayer local = Minecraft.m_91087_().f_91074_;
            if (local != null) local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
            if (local != null) local.f_19797_ = player.f_19797_; // the client player ticks in step with the server's
            if (Minecraft.m_91087_().f_91080_ != null) Minecraft.m_91087_().f_91080_.m_86600_(); // the open screen ticks, as the client does
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    /** Everything the player has been told so far, as text. */
    public List<String> messages() { return messagesSince(0); }

    private List<String> messagesSince(int from) {
        List<Component> all = player.getReceivedMessages();
        List<String> text = new ArrayList<>();
        for (int i = from; i < all.size(); i++) text.add(all.get(i).getString());
        return text;
    }

    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        // Only each level's data storage is saved; vanilla's shutdown also saves chunks and
        // players.
        for (ServerLevel level : server.m_129785_()) level.m_8895_().m_78151_();
    }

    /** The console game: 20 ticks a second; '/' lines are commands, other lines chat, 'stop' saves and ends. */
    public static void main(String[] args) throws Exception {
        GameHost host = boot();
        System.out.println("GalriNor loaded. Player logged in at " + host.player.m_20185_() + ", "
                + host.player.m_20186_() + ", " + host.player.m_20189_() + ". Type /dmzc, chat, or 'stop'.");
        Thread clock = new Thread(() -> {
            while (!host.stopped) {
                host.tick(1);
                try {
                    // The sleep is a fixed 50 ms after each tick, so time spent ticking lowers the
                    // rate below 20 per second; vanilla's loop schedules ticks against the clock
                    // and catches up.
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        clock.setDaemon(true);
        clock.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("stop")) break;
            if (line.startsWith("/")) host.command(line);
            else host.chat(line);
        }
        host.stop();
        System.out.println("Stopped.");
    }
}
