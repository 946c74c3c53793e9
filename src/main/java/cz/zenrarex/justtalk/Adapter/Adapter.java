/*
 * Shared base for the app's RecyclerView adapters. Subclasses supply the real row count and the
 * binding of one row. This class adds an error row, extra rows, optional reversed order,
 * page-by-page loading and date labels. Binding runs through onBindViewHolder, which maps the
 * position, may ask the owning activity for the next page, and then calls updatePosition unless
 * the row is the error row. The public fields error and extra are read by getItemCount on every
 * call, so changing them changes the row count at once.
 */
package cz.zenrarex.justtalk.Adapter;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class Adapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * When true, all real rows are replaced by one error row; the subclasses build that row in
     * onCreateViewHolder.
     */
    public boolean error = false;
    public int extra = 0;
    protected Activity activity;
    private static final int PAGE_SIZE = 30;
    /**
     * Highest page number requested so far; pages count from 1 and each holds PAGE_SIZE rows.
     */
    private int lastPageLoaded = 1;
    private final boolean reversed;

    Adapter(Activity activity, boolean reversed) {
        this.activity = activity;
        this.reversed = reversed;
    }

    protected abstract int getRealItemCount();

    @Override
    public int getItemCount() {
        // With error set, the count is 1 plus extra whatever the list holds: 45 items with extra 1
        // give 46 rows, or 2 rows in error.
        return (error ? 1 : getRealItemCount()) + extra;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder made for one position is never handed to
        // another.
        return position;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (reversed) {
            // Turns the adapter position into a list index: with 30 rows, position 0 binds index
            // 29.
            position = getItemCount() - (position + 1);
        }

        // Asks for the next page ten rows before a full page ends: position 20 gives (30 / 30) + 1
        // = 2. It fires only when the list holds exactly lastPageLoaded full pages, so a short
        // last page stops further requests, and raising lastPageLoaded keeps the same page from
        // being asked for twice.
        int targetPage = ((position + 10) / PAGE_SIZE) + 1;
        if (targetPage > lastPageLoaded && getRealItemCount() == lastPageLoaded * PAGE_SIZE) {
            activity.initTask(targetPage);
            lastPageLoaded = targetPage;
        }
        // The error row has no item behind it, so it is left as it was built.
        if (error && position == extra) {
            return;
        }
        updatePosition(holder, position);
    }

    protected abstract void updatePosition(VH holder, int position);

    /**
     * Turns a time in seconds into "today", "yesterday", dd.MM for this year, or dd.MM.yyyy for
     * other years, each followed by HH:mm; a time from an earlier year gives "dd.MM.yyyy HH:mm".
     */
    String getDateText(long time) {
        SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy"),
                formatDateShort = new SimpleDateFormat("dd.MM"),
                formatYear = new SimpleDateFormat("yyyy"),
                formatTime = new SimpleDateFormat("HH:mm");
        Date date = new Date(time * 1000L);
        String time_text = formatDate.format(date);

        if (formatDate.format(new Date()).equals(time_text)) {
            time_text = activity.getString(R.string.time_today);
        } else if (formatDate.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000)).equals(time_text)) {
            time_text = activity.getString(R.string.time_yesterday);
        } else if (formatYear.format(new Date()).equals(formatYear.format(date))) {
            time_text = formatDateShort.format(date);
        }
        return time_text + " " + formatTime.format(date);
    }

    /**
     * Works like getDateText but adds no clock time, and names the weekday for recent dates.
     */
    String getDayText(long time) {
        SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy"),
                formatDateShort = new SimpleDateFormat("dd.MM"),
                formatYear = new SimpleDateFormat("yyyy"),
                formatTime = new SimpleDateFormat("u");
        Date date = new Date(time * 1000L);
        String time_text = formatDate.format(date);

        if (formatDate.format(new Date()).equals(time_text)) {
            time_text = activity.getString(R.string.time_today);
        } else if (formatDate.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000)).equals(time_text)) {
            time_text = activity.getString(R.string.time_yesterday);
        } else if (System.currentTimeMillis() - 6 * 24 * 60 * 60 * 1000 < time * 1000) {
            switch (formatTime.format(date)) {
                case "1":
                    time_text = activity.getString(R.string.monday);
                    break;
                case "2":
                    time_text = activity.getString(R.string.tuesday);
                    break;
                case "3":
                    time_text = activity.getString(R.string.wednesday);
                    break;
                case "4":
                    time_text = activity.getString(R.string.thursday);
                    break;
                case "5":
                    time_text = activity.getString(R.string.friday);
                    break;
                case "6":
                    time_text = activity.getString(R.string.saturday);
                    break;
                case "7":
                    time_text = activity.getString(R.string.sunday);
                    break;
            }
        } else if (formatYear.format(new Date()).equals(formatYear.format(date))) {
            time_text = formatDateShort.format(date);
        }
        return time_text;
    }
}
