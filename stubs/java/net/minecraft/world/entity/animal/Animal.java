// Stand-in for Minecraft's Animal (age, food, love mode and breeding of two animals of a kind in love nearby).
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class Animal extends PathfinderMob {
    private int age;
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public int m_146764_() { return age; }
    public void m_146762_(int age) { this.age = age; }
    public boolean m_6162_() { return age < 0; }
    public boolean m_6898_(ItemStack stack) { return stack.m_150930_(Items.f_42405_); }
    public boolean m_27593_() { return inLove > 0; }
    public void m_27595_(Player player) { this.inLove = 600; }
    public void m_27594_() { this.inLove = 0; }

    @Override
    public void m_8107_() {
        super.m_8107_();
        if (age < 0) age++;
        else if (age > 0) age--;
        if (inLove > 0) inLove--;
        // Breeding happens right here once two animals in love are near, with no goal walking them
        // together and no experience dropped, unlike Minecraft.
        if (inLove > 0 && age == 0 && !m_9236_().f_46443_) breedWithPartnerNearby();
    }

    private void breedWithPartnerNearby() {
        for (Animal partner : m_9236_().m_45976_(getClass(), m_20191_().m_82400_(8.0))) {
            if (partner == this || !partner.m_27593_() || partner.m_146764_() != 0) continue;
            @SuppressWarnings("unchecked")
            Entity baby = ((EntityType<? extends Entity>) m_6095_()).m_20615_(m_9236_());
            if (baby instanceof Animal child) {
                child.m_146762_(-24000);
                child.m_7678_(m_20185_(), m_20186_(), m_20189_(), 0.0F, 0.0F);
                m_9236_().m_7967_(child);
            }
            m_146762_(6000);
            partner.m_146762_(6000);
            m_27594_();
            partner.m_27594_();
            return;
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Age", age);
        tag.m_128405_("InLove", inLove);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        age = tag.m_128451_("Age");
        inLove = tag.m_128451_("InLove");
    }
}
