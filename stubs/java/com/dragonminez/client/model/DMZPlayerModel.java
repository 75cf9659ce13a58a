// Stand-in for DragonMineZ's DMZPlayerModel (only its chest-scale helper is used).
package com.dragonminez.client.model;

public class DMZPlayerModel {
    /** Per-axis scale {x, y, z} of the chest bone for a boob scale (1 = none). */
    public static float[] computeBoobAxisScale(float boobScale) {
        float s = Math.max(0.0F, boobScale);
        return new float[]{1.0F + (s - 1.0F) * 0.5F, s, 1.0F + (s - 1.0F) * 0.75F};
    }
}
