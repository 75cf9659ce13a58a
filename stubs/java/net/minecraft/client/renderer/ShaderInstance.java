// Stand-in for Minecraft's ShaderInstance (uniforms by name; applying does nothing).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.util.HashMap;
import java.util.Map;

public class ShaderInstance {
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public Uniform m_173356_(String name) {
        return this.uniforms.computeIfAbsent(name, Uniform::new);
    }

    public void m_173363_() {
    }

    public void m_173362_() {
    }
}
