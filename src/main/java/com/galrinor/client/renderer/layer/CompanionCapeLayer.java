package com.galrinor.client.renderer.layer;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.common.init.armor.DbzArmorCapeItem;
import com.dragonminez.common.init.armor.client.render.ArmorCapeRenderer;

import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;

/**
 * Renders a {@link DbzArmorCapeItem} worn in a companion's chest slot on the
 * {@code armorBody} bone through {@link ArmorCapeRenderer}.
 */
public class CompanionCapeLayer extends ItemArmorGeoLayer<CompanionEntity> {

	/**
	 * Workshop cape templates this layer will render. Any unlisted template
	 * renders nothing.
	 */
	private static final Set<String> WORKSHOP_CAPE_TEMPLATES = Set.of(
			"evil_buu",
			"gamma1",
			"gamma2",
			"great_saiyaman",
			"great_saiyaman_2",
			"king_vegeta",
			"majin_buu",
			"piccolo",
			"subaru_natsuki_arc6"
	);

	private final ArmorCapeRenderer capeRenderer = new ArmorCapeRenderer();

	public CompanionCapeLayer(GeoRenderer<CompanionEntity> renderer) {
		super(renderer);
	}

	@Override
	protected ItemStack getArmorItemForBone(GeoBone bone, CompanionEntity animatable) {
		if (!"armorBody".equals(bone.getName())) {
			return null;
		}
		ItemStack stack = animatable.m_6844_(EquipmentSlot.CHEST);
		if (stack.m_41619_() || !(stack.m_41720_() instanceof DbzArmorCapeItem)) {
			return null;
		}
		// Workshop cape allowlist — only render the explicitly listed
		// templates. Plain (non-Workshop) capes always render.
		if (stack.m_41782_() && stack.m_41783_().m_128441_("WorkshopTemplate")) {
			String template = stack.m_41783_().m_128461_("WorkshopTemplate");
			if (!WORKSHOP_CAPE_TEMPLATES.contains(template)) {
				return null;
			}
		}
		return stack;
	}

	@Override
	protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, CompanionEntity animatable) {
		return EquipmentSlot.CHEST;
	}

	@Override
	protected HumanoidModel<?> getModelForItem(GeoBone bone, EquipmentSlot slot, ItemStack stack, CompanionEntity animatable) {
		return capeRenderer;
	}
}
