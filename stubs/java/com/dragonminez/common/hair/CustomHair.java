// Stand-in for DragonMineZ's CustomHair (a hair style: strands on each face of the head).
package com.dragonminez.common.hair;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import java.util.EnumMap;

public class CustomHair {
    public static final int STRANDS_PER_FACE = 6;

    public enum HairFace { FRONT, BACK, LEFT, RIGHT, TOP }

    private final EnumMap<HairFace, HairStrand[]> strands = new EnumMap<>(HairFace.class);

    public CustomHair() {
        for (HairFace face : HairFace.values()) {
            HairStrand[] row = new HairStrand[STRANDS_PER_FACE];
            for (int i = 0; i < row.length; i++) row[i] = new HairStrand();
            strands.put(face, row);
        }
    }

    public HairStrand[] getStrands(HairFace face) { return strands.get(face); }

    public boolean isEmpty() {
        for (HairStrand[] row : strands.values())
            for (HairStrand s : row) if (s != null && s.isVisible()) return false;
        return true;
    }

    public CustomHair copy() {
        CustomHair copy = new CustomHair();
        strands.forEach((face, row) -> {
            HairStrand[] target = copy.strands.get(face);
            for (int i = 0; i < row.length; i++) target[i].copyFrom(row[i]);
        });
        return copy;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        strands.forEach((face, row) -> {
            ListTag list = new ListTag();
            for (HairStrand s : row) list.add(s.save());
            tag.m_128365_(face.name(), list);
        });
        return tag;
    }

    public void load(CompoundTag tag) {
        for (HairFace face : HairFace.values()) {
            ListTag list = tag.m_128437_(face.name(), 10);
            HairStrand[] row = strands.get(face);
            for (int i = 0; i < row.length && i < list.size(); i++) row[i].load(list.m_128728_(i));
        }
    }
}
