// Stand-in for Forge's RegisterGuiOverlaysEvent (keeps HUD overlays by id, in drawing order).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final String namespace;
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();

    public RegisterGuiOverlaysEvent(String namespace) {
        this.namespace = namespace;
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        this.overlays.add(named(id, overlay));
    }

    public List<NamedGuiOverlay> getOverlays() {
        return this.overlays;
    }

    private NamedGuiOverlay named(String id, IGuiOverlay overlay) {
        // The namespace comes from the constructor here, where Forge takes the id of the mod being
        // loaded.
        return new NamedGuiOverlay(new ResourceLocation(this.namespace, id), overlay);
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < this.overlays.size(); i++) if (this.overlays.get(i).id().equals(id)) return i;
        return -1;
    }
}
