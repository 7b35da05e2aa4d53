/*
 * Builds two Forge config specs in the static initializer, each from its own builder: a common
 * spec with server sync policy under a "server" section and a client spec under a "client"
 * section. The mod constructor registers the common spec on every side and the client spec only on
 * the client dist, and the value fields are filled as each key is defined.
 */
package net.teltera.genosync;

import net.minecraftforge.common.ForgeConfigSpec;

/** Forge TOML config. Common = server-side policy, Client = client-side behaviour. */
public final class SyncConfig {

    public static final ForgeConfigSpec COMMON_SPEC;
    public static final ForgeConfigSpec.BooleanValue SERVER_ENABLED;
    public static final ForgeConfigSpec.BooleanValue SERVER_REMOVE_EXTRAS;
    /**
     * Held in whole megabytes, limited to 1 to 4096, with a default of 512.
     */
    public static final ForgeConfigSpec.IntValue SERVER_MAX_PACK_MB;

    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final ForgeConfigSpec.BooleanValue CLIENT_ENABLED;
    public static final ForgeConfigSpec.BooleanValue CLIENT_ALLOW_REMOVAL;
    public static final ForgeConfigSpec.BooleanValue CLIENT_BACKUP_REMOVED;
    public static final ForgeConfigSpec.BooleanValue CLIENT_QUIET_WHEN_SYNCED;
    /**
     * Held in seconds, limited to 5 to 600, with a default of 45.
     */
    public static final ForgeConfigSpec.IntValue CLIENT_TIMEOUT_SECONDS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        // The push must be matched by the pop before build, or the keys defined after it would
        // stay nested in this section.
        b.comment("GenoSync server settings (only used by dedicated servers)").push("server");
        SERVER_ENABLED = b.comment("Send the genetics pack manifest to joining clients that have GenoSync.")
                .define("enabled", true);
        SERVER_REMOVE_EXTRAS = b.comment("Tell clients to remove (move aside) genetics packs the server does not have.")
                .define("removeExtraPacks", true);
        SERVER_MAX_PACK_MB = b.comment("Packs larger than this (in MB) are not offered for sync.")
                .defineInRange("maxPackSizeMB", 512, 1, 4096);
        b.pop();
        COMMON_SPEC = b.build();

        // A second builder keeps the client keys out of the common spec, so each registered file
        // holds only its own section.
        ForgeConfigSpec.Builder c = new ForgeConfigSpec.Builder();
        c.comment("GenoSync client settings").push("client");
        CLIENT_ENABLED = c.comment("Sync genetics packs from servers that run GenoSync.")
                .define("enabled", true);
        CLIENT_ALLOW_REMOVAL = c.comment("Allow the server to remove local packs it does not have (they are moved to genosync/removed, not deleted).")
                .define("allowRemoval", true);
        CLIENT_BACKUP_REMOVED = c.comment("Keep removed/replaced packs in genosync/removed instead of deleting them.")
                .define("backupRemoved", true);
        CLIENT_QUIET_WHEN_SYNCED = c.comment("Do not print a chat line when the packs are already up to date.")
                .define("quietWhenSynced", false);
        CLIENT_TIMEOUT_SECONDS = c.comment("Abort a sync if no data arrives for this many seconds.")
                .defineInRange("timeoutSeconds", 45, 5, 600);
        c.pop();
        CLIENT_SPEC = c.build();
    }

    private SyncConfig() {}
}
