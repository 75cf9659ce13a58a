// Stand-in for Minecraft's AttributeMap (an entity's attribute instances).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeMap {
    private final AttributeSupplier supplier;
    private final Map<Attribute, AttributeInstance> instances = new HashMap<>();

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public AttributeInstance m_22146_(Attribute attribute) {
        return instances.computeIfAbsent(attribute, supplier::m_22250_);
    }
    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = m_22146_(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute.m_22087_());
        return instance.m_22135_();
    }
}
