// Stand-in for Forge 47's FMLPaths: GAMEDIR is the --gameDir of the stand-in main.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of("").toAbsolutePath();

    public Path get() {
        return path;
    }

    public static void setGameDir(Path dir) {
        GAMEDIR.path = dir.toAbsolutePath().normalize();
    }
}
