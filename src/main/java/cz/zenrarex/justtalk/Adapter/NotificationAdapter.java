package cz.zenrarex.justtalk.Adapter;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cz.zenrarex.justtalk.Activity.DashboardActivity;
import cz.zenrarex.justtalk.Activity.NotificationsActivity;
import cz.zenrarex.justtalk.Api.Entity.Notification;
import cz.zenrarex.justtalk.Listener.PosterImageListener;
import cz.zenrarex.justtalk.R;
import cz.zenrarex.justtalk.Utils.UiUtils;

import java.util.List;

/**
 * NotificationAdapter class represents the adapter for the RecyclerView that displays notifications.
 */
public class NotificationAdapter extends Adapter<NotificationAdapter.ViewHolder> {

    /**
     * List of notifications to be displayed.
     */
    public List<Notification> notifications;

    /**
     * Constructor for the NotificationAdapter class.
     * @param notifications The list of notifications to be displayed.
     * @param notificationsActivity The activity where the RecyclerView is displayed.
     */
    public NotificationAdapter(List<Notification> notifications, NotificationsActivity notificationsActivity) {
        super(notificationsActivity, false);
        this.notifications = notifications;
    }

    /**
     * Overrides the onCreateViewHolder() method of the parent Adapter class.
     * @param parent The parent ViewGroup that the ViewHolder will be attached to.
     * @param viewType The view type of the new View.
     * @return A new instance of ViewHolder that holds a View for the item.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = error ? activity.getFatalErrorTextView(parent, activity.isConnected() ? R.string.no_notifications : R.string.error_internet) : LayoutInflater.from(activity).inflate(R.layout.item_notification, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.setIsRecyclable(false);
        return viewHolder;
    }

    /**
     * Overrides the updatePosition() method of the Adapter class.
     * It updates the ViewHolder at the given position with the corresponding data.
     * @param holder The ViewHolder to update.
     * @param position The position of the item in the dataset.
     */
    @Override
    protected void updatePosition(ViewHolder holder, int position) {
        holder.update(position, notifications.get(position));
    }

    /**
     * Retrieves the number of notifications in the dataset.
     * @return The number of notifications in the dataset.
     */
    @Override
    protected int getRealItemCount() {
        return notifications.size();
    }

    /**
     * ViewHolder class represents the view holder for each notification item in the RecyclerView.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final View posterLayout;

        private final ImageView posterImage;

        private final TextView posterName;

        private final TextView itemName;

        private final Button followButton;

        /**
         * Constructor for the ViewHolder class.
         * @param posterLayout The View object representing the item view.
         */
        ViewHolder(View posterLayout) {
            super(posterLayout);
            this.posterLayout = posterLayout;
            posterImage = posterLayout.findViewById(R.id.poster_image);
            posterName = posterLayout.findViewById(R.id.poster_name);
            itemName = posterLayout.findViewById(R.id.item_name);
            followButton = posterLayout.findViewById(R.id.follow_button);
        }

        /**
         * Updates the ViewHolder with the corresponding data for a notification.
         * @param position The position of the item in the dataset.
         * @param notification The Notification object representing the notification in the list.
         */
        void update(int position, Notification notification) {
            activity.setProfileImage(posterImage, notification.author.getProfileImage());
            posterName.setText(notification.author.username);
            posterImage.setOnClickListener(new PosterImageListener(activity, notification.author));
            // Only the part of text before the first '[' is used as a string resource name, e.g.
            // "abc[x]" looks up "abc". The author's name, bold and black, is its format argument
            // and the result is parsed as HTML.
            itemName.setText(Html.fromHtml(getStringResourceByName(notification.text.split("\\[")[0], "<span style=\"color: #000000\"><b>" + notification.author.username + "</b></span>")));

            // Only notifications tied to a voice open it. The Dashboard is told to show that
            // voice's comments by its code.
            if (notification.voice != null) {
                posterLayout.setOnClickListener(v -> {
                    Intent intent = new Intent(activity, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.putExtra("resetNavigation", "true");
                    intent.setAction("SHOW_VOICE_COMMENTS");
                    intent.putExtra("code", notification.voice.code);
                    activity.startActivity(intent);
                });
            }

            // A title without the "notification_" prefix is shown literally with the date after a
            // middle dot, and has no follow button.
            if (!notification.title.startsWith("notification_")) {
                posterName.setText(notification.title);
                UiUtils.setDate(date -> posterName.setText(posterName.getText().toString() + "   \u00B7   " + date), notification.datetime);
                followButton.setVisibility(View.GONE);
                return;
            }

            // Here the name field still holds the author's username, so the date is appended to
            // it.
            UiUtils.setDate(date -> posterName.setText(posterName.getText().toString() + "   \u00B7   " + date), notification.datetime);

            if (DashboardActivity.watching.contains(notification.author.username)) {
                followButton.setText(R.string.stop_following);
                followButton.setBackgroundResource(R.drawable.button_shape_longer_red);
            }

            // contains() is read before the set changes, so it reflects the state before the
            // click. The rebind redraws the button from the updated watching set.
            followButton.setOnClickListener(view -> {
                notification.author.toggleWatching(activity);
                if (DashboardActivity.watching.contains(notification.author.username)) {
                    DashboardActivity.watching.remove(notification.author.username);
                } else {
                    DashboardActivity.watching.add(notification.author.username);
                }
                notifications.set(position, notification);
                notifyDataSetChanged();
            });

            followButton.setVisibility(View.VISIBLE);
        }

        /**
         * Gets a string resource by its name, formatted with the given value.
         * @param text The name of the string resource.
         * @param value The value to be passed to the string resource format specifier.
         * @return The formatted string resource, or the name itself if no such resource exists.
         */
        private String getStringResourceByName(String text, String value) {
            // getIdentifier returns 0 when no string resource has that name. The raw name is then
            // shown instead.
            int id = activity.getResources().getIdentifier(text, "string", activity.getPackageName());
            if (id != 0)  {
                return activity.getString(id, value);
            }
            return text;
        }
    }

}
