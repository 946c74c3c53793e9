package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.Api.ApiResponse;
import cz.zenrarex.justtalk.Api.ApiTaskMethod;
import cz.zenrarex.justtalk.Api.Entity.User;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Helpers shared by the tests of the voice jobs (comments, lists, recording, tags, search, notifications). */
public abstract class VoiceJobsBase extends AppTestBase {

    /** Lays the list out on a 480x4000 area and returns its rows from the top. */
    static List<View> rows(RecyclerView list) {
        // Twice, so views that the first layout animates out are gone.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
        }
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** Waits for the row of the list whose TextView id shows the text, and returns it. */
    static View row(RecyclerView list, int id, String text) {
        View[] found = new View[1];
        waitFor(() -> list.getAdapter() != null && (found[0] = findRow(list, id, text)) != null);
        return found[0];
    }

    private static View findRow(RecyclerView list, int id, String text) {
        for (View row : rows(list)) {
            if (row.findViewById(id) != null && text.equals(text(row, id))) {
                return row;
            }
        }
        return null;
    }

    /** A finger drags the row rightwards over most of the list's width. */
    static void swipe(RecyclerView list, View row) {
        drag(list, row.getTop() + row.getHeight() / 2, 380);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger presses the list y pixels below its top and drags dx pixels rightwards; 0 makes a tap. */
    static void drag(RecyclerView list, int y, int dx) {
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        int x = at[0] + 20;
        y += at[1];
        long t = SystemClock.uptimeMillis();
        View.OnTouchListener touch = shadowOf(list).getOnTouchListener();
        touch.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        touch.onTouch(list, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx * 100 / 380, y, 0));
        touch.onTouch(list, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        touch.onTouch(list, MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    static ApiResponse ok(ApiResponse response) {
        assertTrue(response.message, response.status);
        return response;
    }

    /** Writes a comment on the stand-in as the user and returns its id. */
    static String comment(User user, String code, String text, String reaction) {
        return (String) ok(callAs(user, ApiTaskMethod.WRITE_COMMENT_TO_VOICE,
                params("code", code, "text", text, "reaction", reaction))).data.get("id");
    }

    /** The stand-in's list under the key, as the app would receive it. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(ApiResponse response, String key) {
        Object list = ok(response).data.get(key);
        return list == null ? new ArrayList<>() : (List<Map<String, Object>>) list;
    }
}
