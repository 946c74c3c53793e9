/*
 * Turns horizontal drags on RecyclerView rows into swipe actions. A press finds the row under the
 * finger and starts a VelocityTracker. Moves decide whether the gesture becomes a swipe; once it
 * does, they take the touch from the RecyclerView and drag the row's poster_swipe view. A release
 * either slides the row out and reports its adapter position to the callback, or snaps it back.
 * downView, downX/downY, velocityTracker and swipingMode carry one gesture across these calls and
 * are cleared on release. Right-to-left layout and the biDirectional flag change which directions
 * count.
 */
package cz.zenrarex.justtalk.Listener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.R;

public class SwipeLeftListener implements View.OnTouchListener {

    /**
     * Platform short animation duration, shared by the slide, snap-back and height animations.
     */
    private final long animationTime;
    /**
     * Adapter position of the row hit by the latest press; read when a swipe completes.
     */
    private int swipePosition;

    public interface OnSwipeCallback {
        void onSwipe(RecyclerView recyclerView, int swipePosition, boolean leftDirection);
    }

    /**
     * Filled lazily in onTouch from the RecyclerView's width. It serves as the divisor for the
     * drag ratios and the half-width swipe threshold.
     */
    private int viewWidth = 1;
    private int viewHeight = 1;  // 1 and not 0 to prevent dividing by zero
    private final RecyclerView recyclerView;
    private final OnSwipeCallback callback;
    private final boolean biDirectional;

    public SwipeLeftListener(RecyclerView recyclerView, OnSwipeCallback callback, boolean biDirectional) {
        ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
        // Slop and fling limits are density-scaled pixel values from the platform configuration.
        slop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationTime = recyclerView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        this.recyclerView = recyclerView;
        this.callback = callback;
        this.biDirectional = biDirectional;
    }

    private View downView; // Child the user has pressed down
    private float downX; // Position along the X coordinate of the view pressed
    private float downY; // Position along the Y coordinate of the view pressed
    private final int slop; // Touch slop for movement
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    /**
     * Set by motionEventMove once a drag qualifies; cleared by every press and release.
     */
    public boolean swipingMode = false;

    @Override
    public boolean onTouch(View swipeDetectView, MotionEvent event) {
        // A width below 2 means it is still the initial 1 or the RecyclerView was not laid out
        // yet, so it is measured again on each event until real.
        if(viewWidth < 2) {
            viewWidth = recyclerView.getWidth();
        }

        // Other actions, such as ACTION_CANCEL or extra pointers, return false and leave the
        // gesture state as it is.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                return motionEventDown(swipeDetectView, event);
            }

            case MotionEvent.ACTION_UP: {
                return motionEventUp(event);
            }

            case MotionEvent.ACTION_MOVE: {
                return motionEventMove(event);
            }
        }

        return false;
    }

    private boolean motionEventDown(View swipeDetectView, MotionEvent event) {
        Rect childRect = new Rect();
        int childCount = recyclerView.getChildCount();
        int[] listviewCoordinates = new int[2];
        recyclerView.getLocationOnScreen(listviewCoordinates);
        // Raw screen coordinates minus the RecyclerView's screen origin give parent-relative
        // points, matching getHitRect; e.g. raw X 300 with the list at screen X 20 gives 280.
        int x = (int) event.getRawX() - listviewCoordinates[0];
        int y = (int) event.getRawY() - listviewCoordinates[1];

        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            child.getHitRect(childRect);

            if (childRect.contains(x, y)) {
                // The callback receives the pressed row's adapter position.
                swipePosition = recyclerView.getChildAdapterPosition(child);
                this.downView = child;
                break;
            }
        }

        // If no row contains the point, downView keeps its prior value, which is null after any
        // release, and no tracker is started.
        if (downView != null) {
            downX = event.getRawX();
            downY = event.getRawY();
            // A gesture that ended without a release leaves its tracker behind.
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);

            if(viewHeight < 2) {
                // one time is simply enough
                viewHeight = downView.getHeight();
            }

        }

        // Passing the press on to the view lets its own handling begin. Returning true keeps the
        // rest of the gesture coming here.
        swipeDetectView.onTouchEvent(event);
        swipingMode = false;
        return true;
    }

    private boolean motionEventUp(MotionEvent event) {
        // Only a gesture that motionEventMove switched into swiping mode is judged; a plain tap
        // goes to the else branch.
        if (velocityTracker != null && swipingMode) {
            float deltaX = event.getRawX() - downX;
            boolean swiped;
            boolean swipeLeft;
            float xVelocity = 0;
            float yVelocity = 0;
            velocityTracker.addMovement(event);
            // Units of 500 give pixels per half second, so a fling needs a per-second speed of at
            // least twice minFlingVelocity.
            velocityTracker.computeCurrentVelocity(500);
            xVelocity = Math.abs(velocityTracker.getXVelocity());
            yVelocity = Math.abs(velocityTracker.getYVelocity());

             // Distance rule with integer division: for a width of 1080, |deltaX| must exceed 540.
             // swipeLeft is true when the finger moved toward positive X.
             if (Math.abs(deltaX) > viewWidth / 2) {
                swiped = true;
                swipeLeft = deltaX > 0;
            } else if (minFlingVelocity <= xVelocity && xVelocity <= maxFlingVelocity
                     && yVelocity < xVelocity) {
                // Fling rule: the horizontal speed lies within the platform limits and exceeds the
                // vertical speed; the direction comes from the sign of the X velocity.
                swiped = true;
                swipeLeft = velocityTracker.getXVelocity() > 0;
            } else {
                 swiped = false;
                swipeLeft = false;
            }

            if(downView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL && !biDirectional) {
                swipeLeft = !swipeLeft;
            }
            // Completes only when swipeLeft is true, or for any swipe in RTL with biDirectional.
            // For example, in LTR a 600 px move right on a 1080 px row slides out, while 600 px
            // left snaps back.
            if (swiped && (swipeLeft || biDirectional && downView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)) {
                // Animate the swiped view into its final position
                View dismissView = downView;
                // The callback receives the inverse of swipeLeft.
                boolean finalSwipeLeft = !swipeLeft;
                // Kept per swipe, as a press during the animations sets swipePosition anew.
                int dismissPosition = swipePosition;

                // Slides poster_swipe a full row width, toward positive X when swipeLeft is true,
                // fading it to transparent.
                downView.findViewById(R.id.poster_swipe).animate()
                        .translationX(swipeLeft ? viewWidth : -viewWidth)
                        .alpha(0)
                        .setDuration(animationTime)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Turn off swipe icon
                                if (dismissView.findViewById(R.id.icon_swipe) != null) {
                                    dismissView.findViewById(R.id.icon_swipe).setVisibility(View.GONE);
                                }

                                // After the slide ends, the height animation runs, and only then
                                // is the callback invoked.
                                performSwipeAction(dismissView.findViewById(R.id.poster_swipe), finalSwipeLeft, dismissPosition);
                            }
                        });
            } else {
                // Turn off swipe icon
                if (downView.findViewById(R.id.icon_swipe) != null) {
                    downView.findViewById(R.id.icon_swipe).setVisibility(View.GONE);
                }

                // Cancel
                downView.findViewById(R.id.poster_swipe).animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animationTime)
                        .setListener(null);
            }

            // Clearing the gesture state makes the next press start fresh.
            velocityTracker.recycle();
            velocityTracker = null;
            downX = 0;
            downY = 0;
            downView = null;
            swipingMode = false;
        } else {
            // A tap ends its gesture too, so a later press beside the rows drags none of them.
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = null;
            downView = null;
            swipingMode = false;
        }

        // Releases are never consumed here.
        return false;
    }

    private boolean motionEventMove(MotionEvent event) {
        // No tracker means the press missed every row or the gesture already ended.
        if (velocityTracker == null) {
            return false;
        }
        velocityTracker.addMovement(event);
        float deltaX = event.getRawX() - downX;
        float deltaY = event.getRawY() - downY;

        // Direction-aware delta: negated in RTL, and made absolute in RTL with biDirectional. With
        // slop 16 in LTR, deltaX -40 gives -40 and is ignored, while in RTL it gives 40 and
        // passes.
        float directionalDeltaX = deltaX;
        if(downView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            directionalDeltaX = -directionalDeltaX;
        }
        if(biDirectional && downView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            directionalDeltaX = Math.abs(directionalDeltaX);
        }

        if (directionalDeltaX > slop) {
            // Becomes a swipe when the drag is mostly horizontal, at least 5% of the width and at
            // most half the row height vertically; e.g. 1080×200 needs |deltaX| ≥ 54 and |deltaY|
            // ≤ 100. Once set, swipingMode stays on for the gesture.
            if (Math.abs(deltaX) > Math.abs(deltaY)
                        && Math.abs(deltaX / viewWidth) >= 0.05f
                        && Math.abs(deltaY / viewHeight) <= 0.5f) {
                swipingMode = true;
            }
            if(!swipingMode) {
                return false;
            }

            // Cancel the RecyclerView's touch (un-highlighting the item)
            recyclerView.requestDisallowInterceptTouchEvent(true);

            // Send a cancel event to the RecyclerView
            MotionEvent cancelEvent = MotionEvent.obtain(event);
            // The copied event keeps its pointer index bits but becomes ACTION_CANCEL.
            cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                    (event.getActionIndex()
                            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
            recyclerView.onTouchEvent(cancelEvent);

            // Move the view horizontally behind the finger
            downView.findViewById(R.id.poster_swipe).setTranslationX(deltaX);
            // Alpha falls linearly to 0 at half the width: for a width of 1080, deltaX 270 gives
            // 0.5 and 540 gives 0, clamped to 0..1.
            downView.findViewById(R.id.poster_swipe).setAlpha(Math.max(0f, Math.min(1f,
                    1f - 2f * Math.abs(deltaX) / viewWidth)));


            // Show the swipe icon
            if (downView.findViewById(R.id.icon_swipe) != null) {
                downView.findViewById(R.id.icon_swipe).setVisibility(View.VISIBLE);
                // The icon's alpha is the complement of the poster's, so it appears as the poster
                // fades.
                downView.findViewById(R.id.icon_swipe).setAlpha(1 - downView.findViewById(R.id.poster_swipe).getAlpha());
            }

            // True consumes the move, so the drag is not handled elsewhere.
            return true;
        }

        return false;
    }

    /**
     * Animates the row's layout height from its measured height to one pixel less over
     * animationTime, then reports the swipe. Afterward it restores alpha, translation and height
     * so the view shows normally again.
     */
    private void performSwipeAction(View dismissView, boolean swipeLeft, int position) {
        // Setup layout params dynamically
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, originalHeight - 1).setDuration(animationTime);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onSwipe(recyclerView, position, swipeLeft);

                // This swipe's own view: another swipe may have started meanwhile.
                dismissView.setAlpha(1);
                dismissView.setTranslationX(0);
                ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
                lp.height = originalHeight;
                dismissView.setLayoutParams(lp);
            }
        });

        animator.addUpdateListener(valueAnimator -> {
            // Each frame writes the animated height into the shared params and reapplies them to
            // trigger layout.
            lp.height = (Integer) valueAnimator.getAnimatedValue();
            dismissView.setLayoutParams(lp);
        });

        animator.start();
    }
}
