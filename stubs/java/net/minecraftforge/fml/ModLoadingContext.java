// Stand-in for Forge's ModLoadingContext: keeps the configs the mod registers so the host can load them.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    /**
     * Preset mod id until set; Forge uses the active mod container.
     */
    private String activeNamespace = "galrinor";

    public static ModLoadingContext get() { return INSTANCE; }

    /** Host hook: the mod id the following registrations belong to (the stand-in host loads one mod). */
    public void setActiveNamespace(String modId) { this.activeNamespace = modId; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec, activeNamespace));
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, activeNamespace, fileName));
    }

    /** The configs registered so far; their values hold the spec defaults until set. */
    public List<ModConfig> getConfigs() { return Collections.unmodifiableList(configs); }
}
