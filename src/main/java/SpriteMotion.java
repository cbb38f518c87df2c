/**
 * Holds per-sprite motion and animation state, advanced one tick by each update call. Position
 * steps toward a target by stepX and stepY without overshooting. The frame cycles either through
 * an inclusive range or through an explicit sequence. A one-dimensional offset adds velocity while
 * acceleration changes the velocity, and all three are zeroed when the offset goes negative. reset
 * restores the defaults, and each setter configures one of these parts; the track fields are only
 * stored here.
 */
class SpriteMotion {

    public boolean enabled;
    public boolean locked;
    public int drawMode;
    public int currentX;
    public int currentY;
    public int targetX;
    public int targetY;
    public int frame;
    public int imageSlot;
    public int stepX;
    public int stepY;
    public int frameStart;
    public int frameEnd;
    public int sequenceIndex;
    public int offset;
    public int velocity;
    public int acceleration;
    public int extraHeight;
    public int align;
    public int[] frameSequence;
    public int trackRepeats = 0;
    public int trackPeriod = 0;
    public int trackStart = 0;
    public short[] track;

    public SpriteMotion() {
        reset(-1);
    }

    public void reset(int imageSlotValue) {
        enabled = true;
        locked = false;
        imageSlot = imageSlotValue;
        stepX = 10;
        stepY = 10;
        frameStart = -1;
        frameEnd = -1;
        sequenceIndex = -1;
        frameSequence = null;
        drawMode = 1;
        align = 0;
        offset = 0;
        velocity = 0;
        acceleration = 0;
        extraHeight = 0;
        trackRepeats = 0;
        trackPeriod = 0;
        trackStart = 0;
        track = null;
    }

    public void setAnimation(int trackStartValue,
            int trackPeriodValue,
            int trackRepeatsValue,
            short[] trackValue) {
        trackRepeats = trackRepeatsValue;
        trackPeriod = trackPeriodValue;
        trackStart = trackStartValue;
        track = trackValue;
    }

    public void setFrameRange(int startFrame, int endFrame) {
        frameStart = startFrame;
        frameEnd = endFrame;
        frame = frameStart;
    }

    public void setFrameSequence(int[] sequence) {
        // update checks frameStart before frameSequence, so clearing frameStart here is what makes
        // the sequence take effect.
        frameStart = -1;
        frame = 0;
        sequenceIndex = 0;
        frameSequence = sequence;
    }

    /**
     * Clearing both the range and the sequence means update leaves frame unchanged.
     */
    public void setFrame(int currentFrame) {
        frame = currentFrame;
        frameStart = -1;
        frameEnd = -1;
        frameSequence = null;
        sequenceIndex = -1;
    }

    public void setVelocity(int velocityValue, int accelerationValue) {
        offset = 0;
        velocity = velocityValue;
        acceleration = accelerationValue;
    }

    public void setPosition(int currentXValue, int currentYValue) {
        currentX = currentXValue;
        currentY = currentYValue;
        // Setting the target to the new position stops any movement that was in progress.
        targetX = currentX;
        targetY = currentY;
    }

    public void setStep(int stepValue) {
        stepX = stepValue;
        stepY = stepValue;
    }

    public void setStepXY(int stepXValue, int stepYValue) {
        stepX = stepXValue;
        stepY = stepYValue;
    }

    public void setTarget(int targetXValue, int targetYValue) {
        targetX = targetXValue;
        targetY = targetYValue;
    }

    public void update() {
        if (!enabled) {
            return;
        }
        // Example: currentX 0, targetX 25 and stepX 10 give 10, 20, then 25 after clamping. After
        // clamping, the opposite test sees equal values and does nothing.
        if (targetX > currentX) {
            currentX += stepX;
            if (targetX < currentX) {
                currentX = targetX;
            }
        }
        if (targetX < currentX) {
            currentX -= stepX;
            if (targetX > currentX) {
                currentX = targetX;
            }
        }
        if (targetY > currentY) {
            currentY += stepY;
            if (targetY < currentY) {
                currentY = targetY;
            }
        }
        if (targetY < currentY) {
            currentY -= stepY;
            if (targetY > currentY) {
                currentY = targetY;
            }
        }
        // frameEnd is inclusive; for a range of 2 to 4, frame 4 wraps to 2. A frame below the
        // start snaps up to the start.
        if (frameStart != -1) {
            frame++;
            if (frame > frameEnd) {
                frame = frameStart;
            }
            if (frame < frameStart) {
                frame = frameStart;
            }
        } else if (frameSequence != null) {
            // The frame is read before the index advances, so the first update after
            // setFrameSequence shows sequence[0]; the index wraps to 0 after the last entry.
            frame = frameSequence[sequenceIndex];
            sequenceIndex++;
            if (sequenceIndex >= frameSequence.length) {
                sequenceIndex = 0;
            }
        }
        // Velocity is applied before acceleration changes it. Example: velocity 6 and acceleration
        // -2 give offsets 6, 10, 12, 12, 10, 6, 0; the eighth update would give -8, so offset,
        // velocity and acceleration are all zeroed.
        offset += velocity;
        velocity += acceleration;
        if (offset < 0) {
            offset = 0;
            velocity = 0;
            acceleration = 0;
        }
    }
}
