package net.teltera.genosync;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.teltera.genosync.bridge.BodSyncBridge;
import net.teltera.genosync.client.ClientSetup;
import net.teltera.genosync.network.GSNetwork;

import org.slf4j.Logger;

/**
 * GenoSync — keep players' genetics packs in sync with the server's.
 *
 * Runs on server and client. The packs live in {@code <gameDir>/BODGeneticsPacks/};
 * a private working area lives in {@code <gameDir>/genosync/}.
 */
@Mod(GenoSync.MODID)
public class GenoSync {
    public static final String MODID = "genosync";
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Folder (inside the game directory) holding the genetics packs. */
    public static final String PACKS_FOLDER = "BODGeneticsPacks";

    /** Private working area (e.g. removed/ for removed/replaced packs). */
    public static final String WORK_FOLDER = "genosync";

    /**
     * Runs once at mod construction on both sides. The client config is registered only on the
     * client dist, so a dedicated server never gets a client file.
     */
    public GenoSync() {
        ModLoadingContext ctx = ModLoadingContext.get();
        ctx.registerConfig(ModConfig.Type.COMMON, SyncConfig.COMMON_SPEC);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ctx.registerConfig(ModConfig.Type.CLIENT, SyncConfig.CLIENT_SPEC);
        }

        // Soft dependency: never show the red "mismatched mods" X when isolated.
        ctx.registerExtensionPoint(IExtensionPoint.DisplayTest.class,
                () -> new IExtensionPoint.DisplayTest(() -> "OHNOES\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31",
                        (remote, isServer) -> true));

        // Both sides register the same channels here, so each end can detect the other's.
        GSNetwork.register();
        // The Book of Dragons bridge ships with GenoSync. It backs off if another mod
        // already registered the bodsync channel.
        BodSyncBridge.register();

        // ClientSetup.init runs only on the client dist.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientSetup.init();
        }

        LOGGER.info("[GenoSync] loaded; packs folder = {}", packsDir());
    }

    /**
     * Resolved from the game directory on every call and never cached, e.g.
     * <gameDir>/BODGeneticsPacks.
     */
    public static Path packsDir() {
        return FMLPaths.GAMEDIR.get().resolve(PACKS_FOLDER);
    }

    public static Path workDir() {
        return FMLPaths.GAMEDIR.get().resolve(WORK_FOLDER);
    }
}
