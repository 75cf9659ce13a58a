// Stand-in for GeckoLib's AnimationController (keeps the animation its handler sets; no playback).
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

public class AnimationController<T extends GeoAnimatable> {
    protected final T animatable;
    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected int transitionLength;
    protected RawAnimation currentRawAnimation;
    protected double animationSpeed = 1;
    protected State animationState = State.STOPPED;
    protected boolean needsAnimationReload;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> animationHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = animationHandler;
    }

    public String getName() {
        return this.name;
    }

    public void setAnimation(RawAnimation rawAnimation) {
        if (rawAnimation == null || rawAnimation.getAnimationStages().isEmpty()) {
            stop();
            return;
        }
        // A new animation goes straight to RUNNING here with no stages queued or played;
        // GeckoLib's controller builds the animation queue and enters TRANSITIONING first.
        if (this.needsAnimationReload || !rawAnimation.equals(this.currentRawAnimation)) {
            this.currentRawAnimation = rawAnimation;
            this.animationState = State.RUNNING;
            this.needsAnimationReload = false;
        }
    }

    public void setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
    }

    public void forceAnimationReset() {
        this.needsAnimationReload = true;
    }

    public State getAnimationState() {
        return this.animationState;
    }

    public void stop() {
        this.animationState = State.STOPPED;
    }

    /** Runs the handler for one frame, as GeckoLib's renderer does; STOP stops the controller. */
    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        PlayState result = this.stateHandler.handle(state);
        if (result == PlayState.STOP) stop();
        return result;
    }

    public enum State { RUNNING, TRANSITIONING, PAUSED, STOPPED }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
