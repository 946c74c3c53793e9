/*
 * A Robolectric test of TagActivity has an author upload two voices with prefixed tags. It then
 * checks that typing filters the tag list, that tapping a tag selects it and lists its voices,
 * that initTask clears the voice list before reloading it, and that tag_back starts TagActivity.
 * names() reads the tag texts from the laid-out rows.
 */
package cz.zenrarex.justtalk.Activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Api.Entity.User;
import cz.zenrarex.justtalk.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class TagTest extends VoiceJobsBase {

    @Test
    public void listsFiltersAndOpensTheVoicesOfATag() {
        registerAndLogIn(newName("tag"));
        User author = otherUser(newName("aut"));
        // The prefix makes the three tags blues, rock and bop the only ones that match the typed
        // text.
        String prefix = "q" + newName("t").substring(2);
        uploadVoice(author, "Blue train", "[\"" + prefix + "blues\",\"" + prefix + "rock\"]", null);
        uploadVoice(author, "Bebop night", "[\"" + prefix + "bop\"]", null);

        TagActivity screen = Robolectric.buildActivity(TagActivity.class).setup().get();
        RecyclerView tags = screen.findViewById(R.id.search_list);
        EditText field = screen.findViewById(R.id.search_field);
        // Waits for the first tag list before typing, so a late first reply cannot replace
        // filtered results.
        waitFor(() -> !names(tags).isEmpty());
        field.setText(prefix);
        waitFor(() -> names(tags).size() == 3);
        field.setText(prefix + "b");
        // Adding "b" keeps blues and bop and drops rock.
        assertEquals(List.of(prefix + "blues", prefix + "bop"), names(tags));

        row(tags, R.id.voice_tag, prefix + "blues").findViewById(R.id.voice_tag).performClick();
        // The tapped tag appears in selected_tags, and the voice list then holds only the voice
        // with that tag.
        assertEquals(prefix + "blues", text(screen.findViewById(R.id.selected_tags), R.id.voice_tag));
        RecyclerView voices = screen.findViewById(R.id.voice_list);
        row(voices, R.id.item_name, "Blue train");
        assertEquals(1, voices.getAdapter().getItemCount());

        // A reload empties the list on the screen before the answer comes.
        screen.initTask();
        // Measures and lays the list out directly, without idling the looper, so the empty state
        // is seen before the answer arrives.
        voices.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        voices.layout(0, 0, 480, 4000);
        assertEquals(0, voices.getChildCount());
        // row() idles and waits, so the voice comes back once the reload answers.
        row(voices, R.id.item_name, "Blue train");

        screen.findViewById(R.id.tag_back).performClick();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), back.getComponent().getClassName());
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            if (row.findViewById(R.id.voice_tag) != null) {
                names.add(text(row, R.id.voice_tag));
            }
        }
        return names;
    }
}
