// Stand-in for GeckoLib's GeoEntity (an animatable entity).
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.GeoAnimatable;

public interface GeoEntity extends GeoAnimatable {
}
