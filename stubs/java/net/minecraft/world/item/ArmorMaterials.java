// Stand-in for Minecraft's ArmorMaterials (vanilla armor materials).
package net.minecraft.world.item;

public enum ArmorMaterials implements ArmorMaterial {
    /**
     * Only leather is defined, unlike Minecraft's full set.
     */
    LEATHER("leather");

    private final String name;

    ArmorMaterials(String name) { this.name = name; }

    @Override
    public String m_6082_() { return name; }
}
