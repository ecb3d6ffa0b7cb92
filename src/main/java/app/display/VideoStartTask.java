/*
 * Confirms that video playback has started and reports this on the main thread. Action 0, run on
 * the view's executor, polls getCurrentPosition() until it reaches 20 or 200 ms pass, then posts a
 * copy with action 1 to the main looper. Any other action calls onResourceEvent(owner, 1) when an
 * event handler is set.
 */
package app.display;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Date;

public final class VideoStartTask implements Runnable {

    public final int action;
    public final VideoRegionView view;
    public final VideoRegionView owner;

    public VideoStartTask(VideoRegionView view, VideoRegionView owner, int action) {
        this.action = action;
        this.view = view;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch(this.action) {
            case 0:
                // Wait (at most 200 ms) until the video actually started playing, then report on the UI thread.
                long startTime = new Date().getTime();
                while(this.view.getCurrentPosition() < 20 && new Date().getTime() - startTime < 200);
                // Example: if the position reaches 20 after 80 ms, about 80 is logged; if it never
                // does, the loop gives up at 200 ms and still reports.
                Log.d("j", "Time waited until video start = " + (new Date().getTime() - startTime));
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new VideoStartTask(this.view, this.owner, 1));
                break;
            default:
                if (this.view.eventHandler != null) {
                    ((RegionView)this.view.eventHandler).onResourceEvent(this.owner, 1);
                }
                break;
        }
    }
}
