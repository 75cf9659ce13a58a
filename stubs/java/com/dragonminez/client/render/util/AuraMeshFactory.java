// Stand-in for DragonMineZ's AuraMeshFactory (the aura billboard mesh; drawing is plain).
package com.dragonminez.client.render.util;

import com.mojang.blaze3d.vertex.VertexBuffer;

public final class AuraMeshFactory {
    private static final VertexBuffer BILLBOARD = new VertexBuffer();

    private AuraMeshFactory() {}

    public static VertexBuffer getBillboardQuad() { return BILLBOARD; }
}
