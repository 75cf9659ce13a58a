// Stand-in for GeckoLib's EntityModelData (head angles and pose handed to model animations).
package software.bernie.geckolib.model.data;

public record EntityModelData(boolean isSitting, boolean isChild, float netHeadYaw, float headPitch) {
}
