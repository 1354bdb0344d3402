/*
 * Eases a float value towards a target over time and tells a callback, by id, when the target is
 * reached; update must be called repeatedly, for example once per frame, for getValue to move.
 */
package org.valrevo.app.untangle;

public class UiAnimation {

    UiAnimation(UiAnimationCallback callback, int id, float speed) {
        this.callback=callback;
        this.id=id;
        this.animation = 0f;
        this.animation_tmp=0f;
        this.animationProcess=false;
        this.speed=speed;
    }

    public float getValue()
    {
        return animation_tmp;
    }

    /**
     * Returns whether the animation is still running after this step.
     */
    public boolean update() {

        if (animationProcess) {
             // Within 0.01 of the target, the value snaps to it and the callback gets the target
             // cut to an int, so 1.7 gives 1.
             if (Math.abs(animation_tmp - animation)<0.01f) {
                 animation_tmp = animation;
                 animationProcess = false;

                 if (callback!=null)
                     callback.state(id, (int)animation);

             } else {

                 long newTime = System.nanoTime();
                 // Counts the milliseconds since the last step, capped at 2000 after a long pause;
                 // the loop then runs that count plus one steps, each closing the fraction speed
                 // of the remaining gap, so with speed 0.1, value 0 and target 1, one step gives
                 // 0.1 and two give 0.19.
                 int interval=(int) ((newTime - time)/1000000.0f);
                 time=newTime;

                 if (interval>2000) interval=2000;

                 // one easing step per elapsed millisecond
                 for (int i=-1; i<interval; i++)
                    animation_tmp-= (animation_tmp - animation)*speed;

             }
        }

        return animationProcess;
    }

    /**
     * The current value stays as the start, so a new target set mid-animation continues from where
     * the value is; setting the same target again is ignored.
     */
    public void startAnimation(float value) {
        if (animation!=value)
        {
            time=System.nanoTime();
            animation=value;
            animationProcess=true;
        }
    }

    /**
     * Jumps to start first and always restarts, even when value equals the current target.
     */
    public void startAnimation(float start, float value) {
        animation_tmp=start;
        animation=value;
        time=System.nanoTime();
        animationProcess=true;
    }

    public boolean isActive() {return animationProcess;}

    static final public int StateEnd=1000;
    static final public int StateHideEnd=1001;
    static final public int StateShowEnd=1002;

    private UiAnimationCallback callback;

    private int id;

    private float animation, animation_tmp, speed;
    private boolean animationProcess;
    private long time;



}
