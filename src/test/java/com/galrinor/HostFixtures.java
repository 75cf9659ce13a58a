package com.galrinor;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;

import java.util.List;

import net.minecraftforge.host.GameHost;

/** What several tests start from: a companion made the way the creator screens make one. */
public final class HostFixtures {
    private HostFixtures() {
    }

    public static List<CompanionEntity> companions(GameHost host) {
        return host.player().m_284548_().m_45976_(CompanionEntity.class, host.player().m_20191_().m_82400_(64.0D));
    }

    public static CompanionEntity createCompanion(GameHost host, String name, String race, String personality) {
        com.dragonminez.common.stats.character.Character character = new com.dragonminez.common.stats.character.Character();
        character.setRace(race);
        CompanionNetwork.sendCreateCompanion(character, name, personality);
        host.tick(1);
        return companions(host).stream().filter(c -> name.equals(c.getCompanionDisplayName())).findFirst()
                .orElseThrow(() -> new AssertionError("no companion named " + name + " in " + host.messages()));
    }
}
