// Stand-in for Minecraft's DoubleTag (NBT double).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;
    private DoubleTag(double value) { this.value = value; }
    /**
     * New each call; Minecraft reuses one zero tag.
     */
    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }
    @Override public Number m_7740_() { return value; }
    @Override public byte m_7060_() { return TAG_DOUBLE; }
    @Override public void m_6434_(DataOutput out) throws IOException { out.writeDouble(value); }
}
