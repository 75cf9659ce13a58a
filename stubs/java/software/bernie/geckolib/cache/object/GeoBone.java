// Stand-in for GeckoLib's GeoBone (a named bone of a baked model with its children).
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class GeoBone implements CoreGeoBone {
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private boolean hidden;
    private float rotX, rotY, rotZ, posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;

    public GeoBone(GeoBone parent, String name) {
        this.name = name;
        if (parent != null) parent.children.add(this);
    }

    @Override public String getName() { return this.name; }
    @Override public List<GeoBone> getChildBones() { return this.children; }
    @Override public float getRotX() { return this.rotX; }
    @Override public float getRotY() { return this.rotY; }
    @Override public float getRotZ() { return this.rotZ; }
    @Override public float getPosX() { return this.posX; }
    @Override public float getPosY() { return this.posY; }
    @Override public float getPosZ() { return this.posZ; }
    @Override public float getScaleX() { return this.scaleX; }
    @Override public float getScaleY() { return this.scaleY; }
    @Override public float getScaleZ() { return this.scaleZ; }
    /**
     * Each setter here only stores the value; GeckoLib's GeoBone also marks the rotation, position
     * or scale as changed, and this stub keeps no such flags.
     */
    @Override public void setRotX(float value) { this.rotX = value; }
    @Override public void setRotY(float value) { this.rotY = value; }
    @Override public void setRotZ(float value) { this.rotZ = value; }
    @Override public void setPosX(float value) { this.posX = value; }
    @Override public void setPosY(float value) { this.posY = value; }
    @Override public void setPosZ(float value) { this.posZ = value; }
    @Override public void setScaleX(float value) { this.scaleX = value; }
    @Override public void setScaleY(float value) { this.scaleY = value; }
    @Override public void setScaleZ(float value) { this.scaleZ = value; }
    @Override public boolean isHidden() { return this.hidden; }
    @Override public void setHidden(boolean hidden) { this.hidden = hidden; }
}
