/*
 * A full-screen swipe-up control. A ripple animation view sits centred and a 130dp arrow animation
 * view, turned by -90 degrees, sits at the bottom. One touch listener drives everything:
 * ACTION_DOWN records where the arrow starts and where the ripple's centre is, and checks whether
 * the finger landed on the arrow. ACTION_MOVE moves the arrow and reports a 0 to 1 progress.
 * ACTION_UP snaps the arrow back unless the swipe finished. The swipe finishes once the arrow's
 * centre reaches the view's vertical middle; both views are then hidden and onSwipeComplete fires.
 */
package com.pellania.reminder.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.pellania.reminder.R;

public class AlarmView extends RelativeLayout {

    /**
     * Receives progress clamped to 0..1 while dragging, 0 again after an unfinished release, and a
     * single onSwipeComplete because completed is never cleared.
     */
    public interface SwipeListener {
        void onSwipeProgress(float progress);
        void onSwipeComplete();
    }

    private LottieAnimationView rippleView;
    private LottieAnimationView arrowView;

    /**
     * Resting top edge of the arrow, captured on every ACTION_DOWN; drags are accepted only
     * between 0 and this value, so the arrow can never go below where it started.
     */
    float dragLimit = -1;
    float arrowRight;
    float arrowLeft;

    /**
     * Last touch-down point, compared against the cached arrow edges below to decide whether a
     * drag begins.
     */
    float touchX;
    float touchY;
    float arrowBottom;
    float arrowTop;

    float centerOffset;
    /**
     * Once true, moves are ignored and release no longer resets the arrow.
     */
    boolean completed = false;
    /**
     * Gap between the finger and the arrow's top at touch-down, subtracted on each move so the
     * arrow keeps the point that was grabbed instead of jumping its top edge to the finger.
     */
    float dragOffset = 0;
    /**
     * Arrow Y at which its centre lines up with the ripple's centre; progress runs from
     * arrowStartY toward this value.
     */
    float startY = -1;
    float arrowStartY = -1;
    private boolean dragging = false;
    private AlarmView.SwipeListener listener;

    public void setListener(AlarmView.SwipeListener listener) {
        this.listener = listener;
    }

    public AlarmView(Context context) {
        super(context);
        init(context);
    }

    public AlarmView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlarmView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AlarmView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context) {
        // Ripple background
        rippleView = new LottieAnimationView(context);
        rippleView.setAnimation(R.raw.ripple);
        rippleView.playAnimation();
        rippleView.setRepeatCount(LottieDrawable.INFINITE);
        RelativeLayout.LayoutParams rippleParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        rippleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rippleView.setLayoutParams(rippleParams);
        addView(rippleView);

        // Arrow foreground
        arrowView = new LottieAnimationView(context);
        arrowView.setAnimation(R.raw.arrow);
        arrowView.playAnimation();
        arrowView.setRepeatCount(LottieDrawable.INFINITE);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(
                dpToPx(130),
                dpToPx(130)
        );
        arrowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        arrowParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        arrowParams.bottomMargin = dpToPx(16);
        arrowView.setLayoutParams(arrowParams);
        // Rotation only changes how the arrow is drawn; getX, getWidth and getHeight still
        // describe the unrotated square used for hit-testing.
        arrowView.setRotation(-90);

        // Set initial position
        arrowView.post(this::updateArrowBounds);
        addView(arrowView);

        // Set touch listener
        setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchX = event.getX();
                    touchY = event.getY();
                    updateArrowBounds();
                    float rippleH = rippleView.getHeight();
                    float rippleCenterY = rippleView.getY() + (rippleH / 2);
                    float arrowCenterY = arrowView.getHeight() / 2f;
                    // For example, a 400px ripple at Y 600 has its centre at 800; with a 130px
                    // arrow (half 65), startY is 735.
                    startY = rippleCenterY - arrowCenterY;
                    arrowStartY = arrowView.getY();
                    // Touches outside the arrow still return true, so later events keep arriving,
                    // but dragging stays false and moves do nothing.
                    boolean insideArrow = touchX >= arrowLeft && touchX <= arrowRight &&
                                touchY >= arrowTop && touchY <= arrowBottom;
                    if (insideArrow) {
                        dragOffset = event.getY() - arrowView.getY();
                        dragging = true;
                    }
                    dragLimit = arrowTop;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragging && !completed) {
                        float newY = event.getY() - dragOffset;
                        // Positions above the view or below the resting point are ignored rather
                        // than clamped, so the arrow stays at its last accepted Y.
                        if (newY >= 0 && newY <= dragLimit) {
                            arrowView.setY(newY);
                            updateArrowBounds();
                            // In a 1600px-tall view with a 130px arrow, this triggers once the
                            // arrow's Y is 735 or less.
                            if (arrowView.getY() + arrowView.getHeight() / 2f <= getHeight() / 2f) {
                                completed = true;
                                rippleView.setVisibility(GONE);
                                arrowView.setVisibility(GONE);
                                if (listener != null) {
                                    listener.onSwipeComplete();
                                }
                            }
                        }
                        if (!completed) {
                            // With arrowStartY 1400 and startY 735, an arrow at 1067.5 gives 1 -
                            // 332.5/665 = 0.5. Values past either end occur when the view's middle
                            // and the ripple's centre differ, and are clamped below.
                            float progress = 1 - (arrowView.getY() - startY) / (arrowStartY - startY);
                            if (progress < 0) progress = 0;
                            if (progress > 1) progress = 1;
                            if (listener != null) {
                                listener.onSwipeProgress(progress);
                            }
                            // Opacity falls as progress rises; at 0.5 the arrow is drawn at half
                            // alpha, and each move replaces the previous animation.
                            AlphaAnimation alpha = new AlphaAnimation(1 - progress, 1 - progress);
                            alpha.setDuration(0); // Make animation instant
                            alpha.setFillAfter(true); // Tell it to persist after the animation ends
                            arrowView.startAnimation(alpha);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    if (!completed) {
                        // Reset arrow position
                        arrowView.setY(dragLimit);
                        // Listeners see progress 0 and the arrow returns to full opacity, so an
                        // abandoned drag leaves no visible trace.
                        if (listener != null) {
                            listener.onSwipeProgress(0f);
                        }
                        AlphaAnimation alpha = new AlphaAnimation(1, 1);
                        alpha.setDuration(0); // Make animation instant
                        alpha.setFillAfter(true); // Tell it to persist after the animation ends
                        arrowView.startAnimation(alpha);
                        updateArrowBounds();
                    }
                    return true;
            }
            return false;
        });
    }

    /**
     * Caches the arrow's edges in parent coordinates for the ACTION_DOWN hit test and for
     * dragLimit; call it after every setY so the cache matches what is drawn.
     */
    private void updateArrowBounds() {
        arrowLeft = arrowView.getX();
        arrowRight = arrowView.getX() + arrowView.getWidth();
        arrowView.getWidth();
        arrowBottom = arrowView.getY() + arrowView.getWidth();
        arrowTop = arrowView.getY();
        centerOffset += arrowView.getHeight() / 2f;
    }

    /**
     * Uses the system display density and truncates. For example, 130dp at density 2.75 is 357.5,
     * giving 357px.
     */
    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }
}
