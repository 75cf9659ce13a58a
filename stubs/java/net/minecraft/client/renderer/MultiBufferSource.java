// Stand-in for Minecraft's MultiBufferSource (vertex buffers per render type; plain).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        /**
         * Every render type shares this one do-nothing consumer.
         */
        private static final VertexConsumer PLAIN = new VertexConsumer() {
        };

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return PLAIN;
        }

        public void m_109911_() {
        }

        public void m_109912_(RenderType renderType) {
        }
    }
}
