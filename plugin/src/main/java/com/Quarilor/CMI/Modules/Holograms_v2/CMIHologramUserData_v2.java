/*
 * Keeps one player's state for a hologram: a page that never drops below 1, a skip flag, a batch
 * object and a pair of fade-in and fade-out animations. The initialize methods replace the
 * animations with three-step value changers. startFadeAnimation then drives them with an async
 * timer that steps the active animation each run, reports progress to a consumer and asks the
 * hologram base for a Billboard update. stopFadeAnimation and cancelFadeAnimation end the timer
 * and report Canceled to any remaining consumer.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Holograms.Animations.CMIHologramAnimationCycle;
import com.Quarilor.CMI.Modules.Holograms.Animations.CMIHologramAnimationType;
import com.Quarilor.CMI.Modules.Holograms.Animations.CMIHologramFadeInAnimation;
import com.Quarilor.CMI.Modules.Holograms.Animations.CMIHologramValueChanger;

import java.util.UUID;
import java.util.function.Consumer;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Schedulers.CMITask;

public class CMIHologramUserData_v2 {

    /**
     * setPage clamps to at least 1, so 0 or -5 become 1.
     */
    private int page = 1;
    private boolean skipPageChange = false;
    private CMIHologramBatch_v2 batch = new CMIHologramBatch_v2();
    /**
     * Receives Running on each step, then either Finished or Canceled once, after which it is
     * cleared.
     */
    private Consumer<CMIHologramAnimationCycle> consumer = null;
    /**
     * Both defaults are non-null, so isFadeAnimationActive stays true until stopFadeAnimation or
     * the setters clear them.
     */
    private CMIHologramFadeInAnimation fadeInAnimation = new CMIHologramFadeInAnimation(
	new CMIHologramValueChanger().increment(0.03),
	new CMIHologramValueChanger().increment(0.03),
	new CMIHologramValueChanger().increment(0.03));

    private CMIHologramFadeInAnimation fadeOutAnimation = new CMIHologramFadeInAnimation(
	new CMIHologramValueChanger().increment(-0.03),
	new CMIHologramValueChanger().increment(-0.03),
	new CMIHologramValueChanger().increment(-0.03));

    public int getPage() {
	return page;
    }

    public CMIHologramUserData_v2 setPage(int page) {
	this.page = CMINumber.clamp(page, 1, Integer.MAX_VALUE);
	return this;
    }

    public boolean isSkipPageChange() {
	return skipPageChange;
    }

    public CMIHologramUserData_v2 setSkipPageChange(boolean skipPageChange) {
	this.skipPageChange = skipPageChange;
	return this;
    }

    /**
     * True while either animation exists and has not finished.
     */
    public boolean isFadeAnimationRunning() {
	if (((fadeInAnimation != null && !fadeInAnimation.finished()) || (fadeOutAnimation != null && !fadeOutAnimation.finished())))
	    return true;
	return false;
    }

    /**
     * Unlike isFadeAnimationRunning, this counts animations that have already finished.
     */
    public boolean isFadeAnimationActive() {
	if (fadeInAnimation == null && fadeOutAnimation == null)
	    return false;
	return true;
    }

    public CMIHologramFadeInAnimation getFadeInAnimation() {
	return fadeInAnimation;
    }

    public void setFadeInAnimation(CMIHologramFadeInAnimation fadeAnimation) {
	this.fadeInAnimation = fadeAnimation;
    }

    public CMIHologramFadeInAnimation getFadeOutAnimation() {
	return fadeOutAnimation;
    }

    public void setFadeOutAnimation(CMIHologramFadeInAnimation fadeOutAnimation) {
	this.fadeOutAnimation = fadeOutAnimation;
    }

    /**
     * stopFadeAnimation also clears any fade-out, so only the fade-in remains. Red starts at 0.0,
     * and green and blue start at 0.1. Each third argument is the distance divided by 3: red 0.9
     * gives 0.3, and green 0.7 gives (0.7 - 0.1) / 3 = 0.2.
     */
    public void initializeFadeInAnimation(double red, double green, double blue) {
	stopFadeAnimation();
	double steps = 3.0;
	fadeInAnimation = new CMIHologramFadeInAnimation(
	    new CMIHologramValueChanger(0.0, red, (red) / steps),
	    new CMIHologramValueChanger(0.1, green, (green - 0.1D) / steps),
	    new CMIHologramValueChanger(0.1, blue, (blue - 0.1D) / steps));
    }

    /**
     * Mirrors the fade-in with negated steps: red 0.9 goes toward 0.0 with -0.3, and green 0.7
     * goes toward 0.1 with -0.2.
     */
    public void initializeFadeOutAnimation(double red, double green, double blue) {
	stopFadeAnimation();
	double steps = 3.0;
	fadeOutAnimation = new CMIHologramFadeInAnimation(
	    new CMIHologramValueChanger(red, 0.0, -(red / steps)),
	    new CMIHologramValueChanger(green, 0.1, -((green - 0.1D) / steps)),
	    new CMIHologramValueChanger(blue, 0.1, -((blue - 0.1D) / steps)));
    }

    /**
     * Fade-in wins when both are set. With neither set, the full value 1 is returned.
     */
    public double getAnimationCurrentValue(CMIHologramAnimationType type) {

	if (getFadeInAnimation() != null) {
	    return getFadeInAnimation().get(type).getCurrent();
	} else if (getFadeOutAnimation() != null) {
	    return getFadeOutAnimation().get(type).getCurrent();
	}

	return 1;
    }

    /**
     * Null when no timer is running; startFadeAnimation refuses to start a second one while it is
     * set.
     */
    CMITask animationTasker = null;

    /**
     * Cancels first, so the consumer is told Canceled before the animations are dropped.
     */
    public void stopFadeAnimation() {
	cancelFadeAnimation();
	setFadeInAnimation(null);
	setFadeOutAnimation(null);
    }

    /**
     * Keeps both animations, so a later startFadeAnimation can resume them.
     */
    public void cancelFadeAnimation() {
	if (animationTasker != null) {
	    animationTasker.cancel();
	    animationTasker = null;
	}

	if (consumer != null) {
	    consumer.accept(CMIHologramAnimationCycle.Canceled);
	    consumer = null;
	}
    }

    /**
     * The consumer is replaced even when this returns early, so a timer that is already running
     * reports to the new consumer.
     */
    public void startFadeAnimation(CMIHologramBase_v2 base, UUID uuid, Consumer<CMIHologramAnimationCycle> consumer) {
	this.consumer = consumer;
	if (animationTasker != null || (getFadeInAnimation() == null && getFadeOutAnimation() == null))
	    return;
	// The timer is started with the arguments 1, 1 and runs off the main thread.
	animationTasker = CMIScheduler.runTimerAsync(CMI.getInstance(), () -> {
	    if (getFadeInAnimation() != null) {
		// The fade-in also ends when the player leaves the hologram's visibility range.
		if (getFadeInAnimation().finished() || !base.getPlayersFromVisibilityRange().contains(uuid)) {
		    if (this.consumer != null) {
			this.consumer.accept(CMIHologramAnimationCycle.Finished);
			this.consumer = null;
		    }
		    // The consumer was cleared just above, so this cancel does not report Canceled after
		    // Finished.
		    cancelFadeAnimation();
		    // A final Billboard update pushes the finished state.
		    base.requestUpdate(uuid, CMIHologramUpdateType.Billboard);
		    return;
		}
		getFadeInAnimation().update();
		if (this.consumer != null) {
		    this.consumer.accept(CMIHologramAnimationCycle.Running);
		}
		base.requestUpdate(uuid, CMIHologramUpdateType.Billboard);
	    } else if (getFadeOutAnimation() != null) {
		// The fade-out ends only when it finishes; visibility range is not checked.
		if (getFadeOutAnimation().finished()) {
		    if (this.consumer != null) {
			this.consumer.accept(CMIHologramAnimationCycle.Finished);
			this.consumer = null;
		    }
		    // Unlike the fade-in branch, this sends no final Billboard update.
		    cancelFadeAnimation();
		    return;
		}
		getFadeOutAnimation().update();
		if (this.consumer != null) {
		    this.consumer.accept(CMIHologramAnimationCycle.Running);
		}
		base.requestUpdate(uuid, CMIHologramUpdateType.Billboard);
	    }
	}, 1, 1);

    }

    public CMIHologramBatch_v2 getHologramBatch() {
	return batch;
    }
}
