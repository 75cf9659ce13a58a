// Stand-in for Minecraft's IntTag (NBT int).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;
    private IntTag(int value) { this.value = value; }
    /**
     * New each call; Minecraft caches -128 to 1024.
     */
    public static IntTag m_128679_(int value) { return new IntTag(value); }
    @Override public Number m_7740_() { return value; }
    @Override public byte m_7060_() { return TAG_INT; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeInt(value); }
}
