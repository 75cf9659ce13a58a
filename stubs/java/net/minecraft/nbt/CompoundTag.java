// Stand-in for Minecraft's CompoundTag (NBT compound): named tags in insertion order.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order for iteration, writing and printing; Minecraft's compound uses a hash
     * map with no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /**
     * A null tag is stored as is; Minecraft rejects it with an IllegalArgumentException.
     */
    public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); }
    public void m_128344_(String key, byte v) { tags.put(key, ByteTag.m_128266_(v)); }
    public void m_128376_(String key, short v) { tags.put(key, ShortTag.m_129258_(v)); }
    public void m_128405_(String key, int v) { tags.put(key, IntTag.m_128679_(v)); }
    public void m_128356_(String key, long v) { tags.put(key, LongTag.m_128882_(v)); }
    public void m_128350_(String key, float v) { tags.put(key, FloatTag.m_128566_(v)); }
    public void m_128347_(String key, double v) { tags.put(key, DoubleTag.m_128500_(v)); }
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }
    public void m_128379_(String key, boolean v) { m_128344_(key, (byte) (v ? 1 : 0)); }
    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        m_128385_(key, new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag t && t.m_128648_().length == 4;
    }

    public UUID m_128342_(String key) {
        int[] a = m_128465_(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    private byte type(String key) { Tag t = tags.get(key); return t == null ? 0 : t.m_7060_(); }
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    public boolean m_128425_(String key, int type) {
        int id = type(key);
        return id == type || (type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE);
    }

    private NumericTag num(String key) {
        return m_128425_(key, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(key) : null;
    }

    public byte m_128445_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7063_(); }
    public short m_128448_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7053_(); }
    public int m_128451_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7047_(); }
    public long m_128454_(String key) { NumericTag n = num(key); return n == null ? 0L : n.m_7046_(); }
    public float m_128457_(String key) { NumericTag n = num(key); return n == null ? 0F : n.m_7057_(); }
    public double m_128459_(String key) { NumericTag n = num(key); return n == null ? 0D : n.m_7061_(); }
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }
    public String m_128461_(String key) { return m_128425_(key, TAG_STRING) ? tags.get(key).m_7916_() : ""; }
    public int[] m_128465_(String key) { return m_128425_(key, TAG_INT_ARRAY) ? ((IntArrayTag) tags.get(key)).m_128648_() : new int[0]; }
    public long[] m_128467_(String key) { return m_128425_(key, TAG_LONG_ARRAY) ? ((LongArrayTag) tags.get(key)).m_128851_() : new long[0]; }
    public CompoundTag m_128469_(String key) { return m_128425_(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag(); }

    public ListTag m_128437_(String key, int type) {
        if (m_128425_(key, TAG_LIST)) {
            ListTag list = (ListTag) tags.get(key);
            if (list.isEmpty() || list.m_7264_() == type) return list;
        }
        return new ListTag();
    }

    public void m_128473_(String key) { tags.remove(key); }
    public Set<String> m_128431_() { return tags.keySet(); }
    public boolean m_128456_() { return tags.isEmpty(); }

    @Override public byte m_7060_() { return TAG_COMPOUND; }

    @Override public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override public String m_7916_() { return toString(); }

    @Override public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().m_6434_(out);
        }
        out.writeByte(TAG_END);
    }

    /**
     * Keys are printed unquoted in insertion order; Minecraft sorts the keys and quotes any that
     * need it.
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
}
