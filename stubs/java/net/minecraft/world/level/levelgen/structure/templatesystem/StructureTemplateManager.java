// Stand-in for Minecraft's StructureTemplateManager (templates by id, read from data/<ns>/structures/<path>.nbt on the classpath).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    /**
     * Only the classpath is searched; Minecraft's manager also looks first for generated templates
     * saved in the world folder.
     */
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) { return cache.computeIfAbsent(id, StructureTemplateManager::load); }

    @SuppressWarnings("unchecked")
    private static Optional<StructureTemplate> load(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream raw = StructureTemplateManager.class.getClassLoader().getResourceAsStream(path)) {
            if (raw == null) return Optional.empty();
            DataInputStream in = new DataInputStream(new GZIPInputStream(raw));
            if (in.readByte() != 10) return Optional.empty();
            in.readUTF();
            Map<String, Object> root = (Map<String, Object>) read(in, 10);
            List<Object> s = (List<Object>) root.get("size");
            Vec3i size = new Vec3i((Integer) s.get(0), (Integer) s.get(1), (Integer) s.get(2));
            List<String> palette = new ArrayList<>();
            // Only each palette entry's Name is kept; block-state properties, a "palettes" list,
            // entities and per-block nbt, which Minecraft's template loading reads, are dropped.
            for (Object p : (List<Object>) root.getOrDefault("palette", List.of())) palette.add((String) ((Map<String, Object>) p).get("Name"));
            List<int[]> blocks = new ArrayList<>();
            for (Object o : (List<Object>) root.getOrDefault("blocks", List.of())) {
                Map<String, Object> b = (Map<String, Object>) o;
                List<Object> pos = (List<Object>) b.get("pos");
                blocks.add(new int[]{(Integer) pos.get(0), (Integer) pos.get(1), (Integer) pos.get(2), (Integer) b.get("state")});
            }
            return Optional.of(new StructureTemplate(size, palette, blocks));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Reads one NBT payload of the given type id into plain Java values (Map, List, numbers, String, arrays). */
    private static Object read(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: { byte[] a = new byte[in.readInt()]; in.readFully(a); return a; }
            case 8: return in.readUTF();
            case 9: {
                int elem = in.readByte(), n = in.readInt();
                List<Object> list = new ArrayList<>(Math.max(n, 0));
                for (int i = 0; i < n; i++) list.add(read(in, elem));
                return list;
            }
            case 10: {
                Map<String, Object> map = new HashMap<>();
                for (int t; (t = in.readByte()) != 0; ) { String key = in.readUTF(); map.put(key, read(in, t)); }
                return map;
            }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            default: throw new IOException("bad NBT tag type " + type);
        }
    }
}
