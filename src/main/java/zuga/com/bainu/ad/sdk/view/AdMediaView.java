/*
 * A frame layout that holds an image view and a video view for ad media and records where the last
 * touch landed. onTouchEvent stores the touch coordinates and always returns true, so the view
 * consumes each gesture it receives. Before each dispatch, dispatchTouchEvent clears the
 * disallow-intercept request, so ancestor views may still intercept.
 */
package zuga.com.bainu.ad.sdk.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AdMediaView extends FrameLayout {

    public View imageView;
    public View videoView;
    public Point clickedPosition;

    public AdMediaView(@NonNull Context context) {
        super(context);
    }

    public AdMediaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdMediaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public View getImageView() {
        return imageView;
    }

    public AdMediaView setImageView(View imageView) {
        this.imageView = imageView;
        return this;
    }

    public View getVideoView() {
        return videoView;
    }

    public AdMediaView setVideoView(View videoView) {
        this.videoView = videoView;
        return this;
    }

    public Point getClickedPosition() {
        return clickedPosition;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Coordinates are relative to this view and truncated to whole numbers, so x 10.7 becomes
        // 10.
        clickedPosition = new Point((int) ev.getX(), (int) ev.getY());
        super.onTouchEvent(ev);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Clears the flag on this view and up the parent chain on every event, undoing any earlier
        // request made by a child.
        requestDisallowInterceptTouchEvent(false);
        return super.dispatchTouchEvent(ev);
    }
}
