// Stand-in for GeckoLib's GeoModel (model/texture/animation locations and the baked bone tree).
package software.bernie.geckolib.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> BAKED = new HashMap<>();
    private final AnimationProcessor<T> processor = new AnimationProcessor<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    public ResourceLocation[] getAnimationResourceFallbacks(T animatable) {
        return new ResourceLocation[0];
    }

    /** The .geo files are not loaded: a location gives one model whose bone list starts empty. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // An unknown location never throws here, unlike GeckoLib, which throws when no baked model
        // is cached for it.
        BakedGeoModel model = BAKED.computeIfAbsent(location, l -> new BakedGeoModel(new ArrayList<>()));
        if (model != this.currentModel) {
            this.currentModel = model;
            this.processor.setActiveModel(model);
        }
        return model;
    }

    public AnimationProcessor<T> getAnimationProcessor() {
        return this.processor;
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
