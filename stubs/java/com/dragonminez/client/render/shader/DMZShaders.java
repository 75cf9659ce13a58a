// Stand-in for DragonMineZ's DMZShaders (the aura and lightning shaders; none are loaded here).
package com.dragonminez.client.render.shader;

import net.minecraft.client.renderer.ShaderInstance;

public final class DMZShaders {
    public static ShaderInstance auraShader;
    public static ShaderInstance lightningShader;

    private DMZShaders() {}
}
