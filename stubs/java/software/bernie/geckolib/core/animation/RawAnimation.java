// Stand-in for GeckoLib's RawAnimation (a list of named animation stages).
package software.bernie.geckolib.core.animation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class RawAnimation {
    private final List<Stage> animationList = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        return then(animationName, LoopType.PLAY_ONCE);
    }

    public RawAnimation thenLoop(String animationName) {
        return then(animationName, LoopType.LOOP);
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        return then(animationName, LoopType.HOLD_ON_LAST_FRAME);
    }

    public RawAnimation then(String animationName, LoopType loopType) {
        this.animationList.add(new Stage(animationName, loopType, 1));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return this.animationList;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RawAnimation other && this.animationList.equals(other.animationList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.animationList);
    }

    /**
     * A plain three-value enum here, whereas GeckoLib's LoopType is an interface with a DEFAULT
     * value that also allows custom loop types.
     */
    public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }

    public record Stage(String animationName, LoopType loopType, int additionalTicks) {
    }
}
