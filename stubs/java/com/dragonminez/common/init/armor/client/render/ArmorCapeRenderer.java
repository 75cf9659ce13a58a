// Stand-in for DragonMineZ's ArmorCapeRenderer (the humanoid model a cape is drawn with; drawing is plain).
package com.dragonminez.common.init.armor.client.render;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ArmorCapeRenderer extends HumanoidModel<LivingEntity> {
    public ArmorCapeRenderer() {
        super(root());
    }

    private static ModelPart root() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : new String[]{"head", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            parts.put(name, new ModelPart(List.of(), Map.of()));
        }
        return new ModelPart(List.of(), parts);
    }
}
