// Stand-in for FML's mod loading and Mixin's HEAD injectors: loads <gameDir>/mods for the stand-in mains.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import net.magister.bookofdragons.BookOfDragons;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("FML");
    private static final Map<String, List<Injector>> HEAD_INJECTORS = new ConcurrentHashMap<>();

    private ModLoader() {}

    /**
     * The start both stand-in mains share: reads --key value options, sets the side and the game
     * directory, then loads Book of Dragons and every mod in mods/.
     */
    public static Map<String, String> start(Dist dist, String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(Path.of(options.getOrDefault("gameDir", ".")));
        new BookOfDragons();
        ModList.get().loaded.add(BookOfDragons.MODID);
        Path mods = FMLPaths.GAMEDIR.get().resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> s = Files.list(mods)) {
                // Mods load in file-name order, whereas FML orders them by their declared
                // dependencies.
                for (Path p : s.sorted().toList()) load(p);
            }
        }
        return options;
    }

    /** A jar or folder with META-INF/mods.toml: applies its mixins, constructs its @Mod class, registers its subscribers. */
    private static void load(Path modFile) throws Exception {
        Path root = Files.isDirectory(modFile) ? modFile : FileSystems.newFileSystem(modFile).getPath("/");
        Path toml = root.resolve("META-INF/mods.toml");
        if (!Files.isRegularFile(toml)) return;
        String modId;
        try (Reader r = Files.newBufferedReader(toml)) {
            List<Config> mods = new TomlParser().parse(r).get("mods");
            // Only the first [[mods]] entry is read, so a file that declares several mods gets
            // only that one constructed.
            modId = mods.get(0).get("modId");
        }
        ClassLoader loader = new URLClassLoader(new URL[] {modFile.toUri().toURL()}, ModLoader.class.getClassLoader());
        Path manifest = root.resolve("META-INF/MANIFEST.MF");
        if (Files.isRegularFile(manifest)) {
            try (InputStream in = Files.newInputStream(manifest)) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                for (String c : configs == null ? new String[0] : configs.split(",")) addMixins(root, loader, c.trim());
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : s.filter(p -> p.toString().endsWith(".class")).toList()) {
                String name = root.relativize(p).toString().replace('/', '.').replaceAll("\\.class$", "");
                classes.add(Class.forName(name, false, loader));
            }
        }
        ModList.get().loaded.add(modId);
        List<String> before = List.copyOf(NetworkRegistry.CHANNELS.keySet());
        ModLoadingContext ctx = new ModLoadingContext();
        ModLoadingContext.current = ctx;
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) c.getConstructor().newInstance();
        }
        for (Class<?> c : classes) {
            if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) MinecraftForge.EVENT_BUS.register(c);
        }
        ModLoadingContext.current = null;
        for (var e : ctx.configs.entrySet()) {
            e.getValue().load(FMLPaths.GAMEDIR.get().resolve("config")
                    .resolve(modId + "-" + e.getKey().name().toLowerCase(Locale.ROOT) + ".toml"));
        }
        LOGGER.info("loaded mod {}: configs {}, extension points {}, channels {}", modId, ctx.configs.keySet(),
                ctx.extensionPoints.keySet().stream().map(Class::getSimpleName).toList(),
                NetworkRegistry.CHANNELS.entrySet().stream().filter(e -> !before.contains(e.getKey())).map(Map.Entry::getValue).toList());
    }

    /**
     * Reads a mixins config and keeps each mixin's @Inject(at = @At("HEAD")) handlers by target method;
     * @Mixin is kept in the class file only, so its target is read with ASM.
     */
    private static void addMixins(Path root, ClassLoader loader, String config) throws Exception {
        Map<?, ?> json;
        try (Reader r = Files.newBufferedReader(root.resolve(config))) {
            json = new Gson().fromJson(r, Map.class);
        }
        // Only the common mixins list is read; Mixin also applies the client and server lists on
        // their own side, which are ignored here.
        for (Object mixin : (List<?>) json.get("mixins")) {
            String name = json.get("package") + "." + mixin;
            ClassNode node = new ClassNode();
            new ClassReader(Files.readAllBytes(root.resolve(name.replace('.', '/') + ".class"))).accept(node, ClassReader.SKIP_CODE);
            String target = null;
            for (AnnotationNode a : node.invisibleAnnotations) {
                if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) target = ((Type) ((List<?>) value(a, "value")).get(0)).getClassName();
            }
            for (Method h : Class.forName(name, false, loader).getDeclaredMethods()) {
                Inject inject = h.getAnnotation(Inject.class);
                if (inject == null || !inject.at()[0].value().equals("HEAD")) continue;
                h.setAccessible(true);
                for (String method : inject.method()) {
                    HEAD_INJECTORS.computeIfAbsent(target + "." + method, k -> new ArrayList<>())
                            .add(new Injector(h, inject.cancellable()));
                }
                LOGGER.info("mixin {} injects {} at HEAD of {}", name, h.getName(), target);
            }
        }
    }

    /**
     * Called first by a stand-in target method: runs the HEAD handlers with a real CallbackInfo.
     * True when one cancelled, so the target returns at once.
     */
    public static boolean callHeadInjectors(Class<?> target, String method, Object... args) {
        for (Injector injector : HEAD_INJECTORS.getOrDefault(target.getName() + "." + method, List.of())) {
            Method h = injector.handler();
            CallbackInfo ci = new CallbackInfo(method, injector.cancellable());
            Object[] withCi = Arrays.copyOf(args, args.length + 1);
            withCi[args.length] = ci;
            try {
                // Invoked with a null receiver, so only static handlers can run; Mixin merges
                // handler methods into the target class and calls instance handlers on the target
                // object.
                h.invoke(null, withCi);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(h + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (ci.isCancelled()) return true;
        }
        return false;
    }

    private record Injector(Method handler, boolean cancellable) {}

    private static Object value(AnnotationNode a, String key) {
        for (int i = 0; a.values != null && i < a.values.size(); i += 2) {
            if (a.values.get(i).equals(key)) return a.values.get(i + 1);
        }
        return null;
    }
}
