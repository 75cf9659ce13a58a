// Stand-in for GeckoLib's AnimationProcessor (bones of the active model by name; no playback).
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/**
 * Keeps only a name-to-bone map rebuilt per model; unlike GeckoLib's processor, it runs no
 * animation controllers or keyframes.
 */
public class AnimationProcessor<T extends GeoAnimatable> {
    private final Map<String, CoreGeoBone> bones = new HashMap<>();

    public void setActiveModel(BakedGeoModel model) {
        this.bones.clear();
        for (GeoBone bone : model.topLevelBones()) registerBone(bone);
    }

    public void registerBone(CoreGeoBone bone) {
        this.bones.put(bone.getName(), bone);
        for (CoreGeoBone child : bone.getChildBones()) registerBone(child);
    }

    public CoreGeoBone getBone(String boneName) {
        return this.bones.get(boneName);
    }

}
