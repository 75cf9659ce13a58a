// Stand-in for Minecraft's VoxelShape (a block shape as a list of boxes in block-local coordinates).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean m_83281_() { return boxes.isEmpty(); }

    /**
     * Returns an unmodifiable list, unlike Minecraft's, which builds a new mutable list on each
     * call.
     */
    public List<AABB> m_83299_() { return boxes; }
}
