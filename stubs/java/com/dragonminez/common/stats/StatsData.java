// Stand-in for DragonMineZ's StatsData (a player's DMZ data: stats, status, resources, skills, character).
package com.dragonminez.common.stats;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Stats;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public class StatsData {
    private final Player player;
    private final Stats stats = new Stats();
    private final Status status = new Status();
    private final Resources resources = new Resources(this);
    private final Skills skills = new Skills();
    private final TrainingStats trainingStats = new TrainingStats(this);
    private final Character character = new Character();
    private final PlayerQuestData playerQuestData = new PlayerQuestData();

    public StatsData(Player player) {
        this.player = player;
        applyBaseStats();
        resources.setCurrentEnergy(getMaxEnergy());
        resources.setCurrentStamina(getMaxStamina());
    }

    public Player getPlayer() { return player; }
    public Stats getStats() { return stats; }
    public Status getStatus() { return status; }
    public Resources getResources() { return resources; }
    public Skills getSkills() { return skills; }
    public TrainingStats getTrainingStats() { return trainingStats; }
    public Character getCharacter() { return character; }
    public PlayerQuestData getPlayerQuestData() { return playerQuestData; }

    private RaceStatsConfig.ClassStats classStats() {
        RaceStatsConfig race = ConfigManager.getRaceStats(character.getRace());
        return race == null ? null : race.getClassStats(character.getCharacterClass());
    }

    /** Sets the six stats to the base stats of the character's race and class. */
    public void applyBaseStats() {
        RaceStatsConfig.ClassStats cs = classStats();
        if (cs == null || cs.getBaseStats() == null) return;
        RaceStatsConfig.BaseStats b = cs.getBaseStats();
        stats.setStrength(b.getStrength());
        stats.setStrikePower(b.getStrikePower());
        stats.setResistance(b.getResistance());
        stats.setVitality(b.getVitality());
        stats.setKiPower(b.getKiPower());
        stats.setEnergy(b.getEnergy());
    }

    private double scaling(String stat) {
        RaceStatsConfig.ClassStats cs = classStats();
        RaceStatsConfig.StatScaling s = cs == null ? null : cs.getStatScaling();
        if (s == null) return 1.0;
        return switch (stat) {
            case "STR" -> s.getStrengthScaling();
            case "SKP" -> s.getStrikePowerScaling();
            case "RES" -> s.getDefenseScaling();
            case "VIT" -> s.getVitalityScaling();
            case "PWR" -> s.getKiPowerScaling();
            case "ENE" -> s.getEnergyScaling();
            case "STM" -> s.getStaminaScaling();
            default -> 1.0;
        };
    }

    /** Product of the active form's and the active stack form's multiplier for a stat. */
    public double getFormMultiplier(String stat) {
        return formMultiplier(character.getActiveFormData(), stat) * formMultiplier(character.getActiveStackFormData(), stat);
    }

    private static double formMultiplier(FormConfig.FormData fd, String stat) {
        if (fd == null) return 1.0;
        return switch (stat) {
            case "STR" -> fd.getStrMultiplier();
            case "SKP" -> fd.getSkpMultiplier();
            case "RES" -> fd.getDefMultiplier();
            case "VIT" -> fd.getVitMultiplier();
            case "PWR" -> fd.getPwrMultiplier();
            case "ENE" -> fd.getEneMultiplier();
            case "STM" -> fd.getStmMultiplier();
            default -> 1.0;
        };
    }

    private double effective(int value, String stat) { return value * scaling(stat) * getFormMultiplier(stat); }

    public double getMeleeDamage() { return 1.0 + effective(stats.getStrength(), "STR"); }
    public int getMaxEnergy() { return (int) Math.round(100.0 + effective(stats.getEnergy(), "ENE") * 5.0); }
    public int getMaxStamina() { return (int) Math.round(100.0 + effective(stats.getResistance(), "STM") * 3.0); }

    /** Battle power from every stat, its race/class scaling and the active form multipliers. */
    public double getBattlePowerExact() {
        double offense = effective(stats.getStrength(), "STR") + effective(stats.getStrikePower(), "SKP")
                + effective(stats.getKiPower(), "PWR");
        double defense = effective(stats.getResistance(), "RES") + effective(stats.getVitality(), "VIT")
                + effective(stats.getEnergy(), "ENE");
        return Math.max(1.0, (offense * 2.0 + defense) * 10.0);
    }


    /** TP after the source's boost and the global TP gain multiplier. */
    public int applyTpBoosts(TpSource source, int amount) {
        if (amount <= 0) return amount;
        GeneralServerConfig cfg = ConfigManager.getServerConfig();
        double global = cfg == null || cfg.getGameplay() == null ? 1.0 : cfg.getGameplay().getTpGainMultiplier();
        double boosted = amount * ConfigManager.getTpBoost(source) * global;
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, Math.round(boosted)));
    }

    /** Fractions {health, ki, stamina} of their maxima, to keep across a change of form. */
    public float[] snapshotMultiplierResources() {
        float health = player == null || player.m_21233_() <= 0 ? 1F : player.m_21223_() / player.m_21233_();
        float ki = getMaxEnergy() <= 0 ? 1F : (float) resources.getCurrentEnergy() / getMaxEnergy();
        float stamina = getMaxStamina() <= 0 ? 1F : (float) resources.getCurrentStamina() / getMaxStamina();
        return new float[]{health, ki, stamina};
    }

    /** Re-applies the fractions taken by snapshotMultiplierResources to the (new) maxima. */
    public void restoreMultiplierGains(Player target, float[] snapshot) {
        if (snapshot == null || snapshot.length < 3) return;
        if (target != null && target.m_21233_() > 0) target.m_21153_(Math.max(0.5F, snapshot[0] * target.m_21233_()));
        resources.setCurrentEnergy(Math.round(snapshot[1] * getMaxEnergy()));
        resources.setCurrentStamina(Math.round(snapshot[2] * getMaxStamina()));
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128365_("Stats", stats.save());
        t.m_128365_("Status", status.save());
        t.m_128365_("Resources", resources.save());
        t.m_128365_("Skills", skills.save());
        t.m_128365_("Character", character.save());
        return t;
    }

    public void load(CompoundTag t) {
        stats.load(t.m_128469_("Stats"));
        status.load(t.m_128469_("Status"));
        resources.load(t.m_128469_("Resources"));
        skills.load(t.m_128469_("Skills"));
        character.load(t.m_128469_("Character"));
    }
}
