// Stand-in for Forge's VanillaGuiOverlay (ids of the vanilla HUD elements).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    HOTBAR("hotbar");

    private final ResourceLocation id;
    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id) {
        this.id = new ResourceLocation("minecraft", id);
        // Draws nothing here; Forge's HOTBAR overlay renders the hotbar.
        this.type = new NamedGuiOverlay(this.id, (gui, graphics, partialTick, width, height) -> {
        });
    }

    public ResourceLocation id() {
        return this.id;
    }

    public NamedGuiOverlay type() {
        return this.type;
    }
}
