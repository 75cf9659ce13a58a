// Stand-in for Forge's automatic @Mod.EventBusSubscriber registration: the host calls inject(...) with the mod's package.
package net.minecraftforge.fml.javafmlmod;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {
    }

    /**
     * Scans the classpath (directories and jars) for classes under packageName carrying @Mod.EventBusSubscriber and
     * registers each class (its static @SubscribeEvent methods) on the FORGE bus or the mod bus, as annotated.
     * skipClientOnly: leave out classes whose value() lacks Dist.DEDICATED_SERVER. Returns the registered classes.
     */
    public static List<Class<?>> inject(String packageName, boolean skipClientOnly) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = AutomaticEventSubscriber.class.getClassLoader();
        List<Class<?>> registered = new ArrayList<>();
        // Classes are found by walking directories and jars here; Forge reads the annotations from
        // its mod scan data and also matches the annotation's modid.
        for (String name : findClassNames(loader, packageName)) {
            Class<?> cls;
            Mod.EventBusSubscriber sub;
            try {
                cls = Class.forName(name, false, loader);
                sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            } catch (Throwable t) {
                continue;
            }
            if (sub == null) continue;
            // Forge filters by the side actually running instead of this fixed server check.
            if (skipClientOnly && !Arrays.asList(sub.value()).contains(Dist.DEDICATED_SERVER)) continue;
            sub.bus().bus().get().register(cls);
            registered.add(cls);
        }
        return registered;
    }

    private static TreeSet<String> findClassNames(ClassLoader loader, String packageName) {
        String path = packageName.replace('.', '/');
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    scanDir(new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8)), packageName, names);
                } else if (url.getProtocol().equals("jar")) {
                    JarURLConnection con = (JarURLConnection) url.openConnection();
                    con.setUseCaches(false);
                    try (JarFile jar = con.getJarFile()) {
                        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            String n = e.nextElement().getName();
                            if (n.startsWith(path + "/") && n.endsWith(".class") && !n.endsWith("module-info.class")) {
                                names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot scan package " + packageName, e);
        }
        return names;
    }

    private static void scanDir(File dir, String pkg, TreeSet<String> names) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                scanDir(f, pkg + "." + f.getName(), names);
            } else if (f.getName().endsWith(".class")) {
                names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }
}
