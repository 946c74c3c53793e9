/*
 * Builds a group ConversationActivity for the user "reader", swaps in a MessageAdapter holding
 * messages at chosen epoch-second times, and lays out its rows to check the time labels, the
 * new-messages divider and getDateText's wording. The conversation's datetime acts as the read
 * mark: messages after it count as unread. Rows come from ConversationsTest.row, which returns the
 * laid-out view at an adapter position.
 */
package cz.zenrarex.justtalk.Adapter;

import static cz.zenrarex.justtalk.Activity.ConversationsTest.row;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Activity.ConversationActivity;
import cz.zenrarex.justtalk.Activity.MainActivity;
import cz.zenrarex.justtalk.AppTestBase;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Api.Entity.Message;
import cz.zenrarex.justtalk.Api.Entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** MessageAdapter's time labels and new-messages divider. */
public class MessageAdapterTest extends AppTestBase {

    /** The rows of messages at the given times in a group read up to the given time. */
    static RecyclerView rows(int read, long... times) {
        MainActivity.user = new User(new HashMap<>(Map.of("username", "reader")));
        ConversationActivity.SHALL_CLOSE = false;
        Intent intent = new Intent(app(), ConversationActivity.class)
                .putExtra("conversationJson", "{\"id\":\"none\",\"group\":true,\"title\":\"Rules\",\"datetime\":" + read + "}");
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        // Waits until the activity's own adapter sets its error flag before replacing that
        // adapter, so the list then holds only the messages added below.
        waitFor(() -> chat.adapter.error);
        chat.adapter = new MessageAdapter(chat, new ArrayList<>());
        for (long time : times) {
            // Every message is by "writer", never the reader, and its code is built from its time,
            // so codes differ as long as the times do.
            Map<String, Object> map = new HashMap<>(Map.of("author", Map.of("username", "writer"), "code", "m" + time,
                    "datetime", (double) time, "length", 5.0, "boxed", false));
            chat.adapter.messages.add(new Message(map, chat.conversation));
        }
        RecyclerView list = chat.findViewById(R.id.conversation_list);
        list.setAdapter(chat.adapter);
        return list;
    }

    static int shown(RecyclerView list, int position, int id) {
        return row(list, position).findViewById(id).getVisibility();
    }

    @Test
    public void timeLabelsMarkGapsOfTenMinutesAndTheDividerTheFirstUnreadMessage() {
        long now = System.currentTimeMillis() / 1000;
        // Read mark is now-50; the gaps between messages are 599, 600 and 101 seconds, and only
        // the last message (now) is newer than the mark.
        RecyclerView list = rows((int) now - 50, now - 1300, now - 701, now - 101, now);
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();
        assertEquals(adapter.getDateText(now - 1300), text(row(list, 0), R.id.item_time));
        // Row 1 follows row 0 by 599 seconds, under ten minutes, so it has no label; row 2 follows
        // by exactly 600 and gets one.
        assertEquals(View.GONE, shown(list, 1, R.id.item_time));
        assertEquals(View.VISIBLE, shown(list, 2, R.id.item_time));
        // Row 3 is the first message after the read mark, so its label reads new_messages, its
        // divider shows, and the adapter records position 3 as the newest.
        assertEquals(app().getString(R.string.new_messages), text(row(list, 3), R.id.item_time));
        assertEquals(View.VISIBLE, shown(list, 3, R.id.divider_new));
        assertEquals(3, adapter.newestMessageAdapterId);

        // Everything unread: no divider, not even on the first row.
        list = rows((int) now - 30, now - 20, now - 10);
        assertEquals(adapter.getDateText(now - 20), text(row(list, 0), R.id.item_time));
        assertEquals(View.GONE, shown(list, 0, R.id.divider_new));
        assertEquals(View.GONE, shown(list, 1, R.id.divider_new));
    }

    @Test
    public void datesReadTodayYesterdayOrTheDate() {
        MessageAdapter adapter = (MessageAdapter) rows(0).getAdapter();
        long now = System.currentTimeMillis() / 1000;
        // now gets the today word and now minus 86400 seconds the yesterday word; only the text
        // before the first space is compared.
        assertEquals(app().getString(R.string.time_today), adapter.getDateText(now).split(" ")[0]);
        assertEquals(app().getString(R.string.time_yesterday), adapter.getDateText(now - 24 * 60 * 60).split(" ")[0]);
        Calendar old = Calendar.getInstance();
        // Older times use the zero-padded day.month.year hours:minutes form; Calendar.set keeps
        // the current seconds, which the minute-level label ignores.
        old.set(2019, Calendar.MARCH, 7, 9, 5);
        assertEquals("07.03.2019 09:05", adapter.getDateText(old.getTimeInMillis() / 1000));
    }
}
