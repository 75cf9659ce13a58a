// Stand-in for DragonMineZ's HairStrand (one strand of a custom hair style).
package com.dragonminez.common.hair;

import net.minecraft.nbt.CompoundTag;

public class HairStrand {
    private boolean visible;
    private float length;
    private float lengthRatio = 1.0F;
    private float rotX, rotY, rotZ;
    private String color = "#101010";

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public float getLength() { return length; }
    public void setLength(float length) { this.length = length; }
    public float getLengthRatio() { return lengthRatio; }
    public void setLengthRatio(float lengthRatio) { this.lengthRatio = lengthRatio; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotation(float x, float y, float z) { rotX = x; rotY = y; rotZ = z; }
    public void setColor(String color) { this.color = color; }

    public void copyFrom(HairStrand other) {
        if (other == null) return;
        visible = other.visible;
        length = other.length;
        lengthRatio = other.lengthRatio;
        rotX = other.rotX;
        rotY = other.rotY;
        rotZ = other.rotZ;
        color = other.color;
    }

    CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128379_("Visible", visible);
        t.m_128350_("Length", length);
        t.m_128350_("LengthRatio", lengthRatio);
        t.m_128350_("RotX", rotX);
        t.m_128350_("RotY", rotY);
        t.m_128350_("RotZ", rotZ);
        t.m_128359_("Color", color == null ? "" : color);
        return t;
    }

    void load(CompoundTag t) {
        visible = t.m_128471_("Visible");
        length = t.m_128457_("Length");
        lengthRatio = t.m_128457_("LengthRatio");
        rotX = t.m_128457_("RotX");
        rotY = t.m_128457_("RotY");
        rotZ = t.m_128457_("RotZ");
        color = t.m_128461_("Color");
    }
}
