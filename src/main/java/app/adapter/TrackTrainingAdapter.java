/*
 * Shows a mixed feed of Training and Track items in one list. The mode picks one of two layouts: 0
 * gives a local list with a visibility icon, any other value a remote one, and mode 1 also shows
 * the owner's name and picture and marks running trainings as live. Rows come from the list given
 * to the super constructor, while the separate items list holds selected entries: rows whose item
 * it contains are drawn checked, and getTracks and getTrainings filter it by type. Each row caches
 * its child views in a TrackTrainingHolder tag.
 */
package app.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.logic.Mode;
import com.obtania.android.net.UserRESTClient;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;
import com.obtania.android.user.User;

import app.util.DateUtils;
import app.workout.model.FeedItem;
import app.format.SessionInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TrackTrainingAdapter extends ArrayAdapter<FeedItem> {
    /**
     * Selection list, separate from the rows shown. It starts empty and is filled from outside,
     * and membership is tested with contains, so it relies on FeedItem equality.
     */
    public ArrayList<FeedItem> items;
    public LayoutInflater inflater;
    /**
     * Layout and behaviour switch: 0 selects the local layout, and 1 enables the live marker and
     * the owner's name and picture.
     */
    public int mode;
    /**
     * Both arrays are indexed by Mode.indexOf, so their entries must follow the same mode order.
     */
    public TypedArray colorsArray;
    public TypedArray drawablesArray;

    /**
     * Caches one row's child views so a recycled row skips findViewById.
     */
    public class TrackTrainingHolder {
        public ImageView userPicture;
        public TextView userName;
        public ImageView sportImage;
        public ImageView sportLabel;
        public TextView dateText;
        public TextView nameText;
        public TextView timeText;
        public TextView distanceText;
        public ImageView visibilityIcon;
        public View timeLayout;
        public View distanceLayout;

    }

    public TrackTrainingAdapter(Context context) {
        this(context, new ArrayList<FeedItem>(), 0);
    }

    /**
     * Returns only the Track entries of the selection, in selection order, as a new list. An empty
     * selection gives an empty list.
     */
    public ArrayList<Track> getTracks() {
        ArrayList<Track> trackList = new ArrayList<>();
        for(FeedItem item : items) {
            if(item instanceof Track) {
                trackList.add((Track)item);
            }
        }
        return trackList;
    }

    /**
     * The args list backs the rows through ArrayAdapter, and the selection list starts empty and
     * independent of it.
     */
    public TrackTrainingAdapter(Context context, List<FeedItem> args, int mode) {
        super(context, R.layout.track_training_local_row, args);
        this.mode = mode;
        items = new ArrayList<>();
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        colorsArray = context.getResources().obtainTypedArray(R.array.modes_colors);
        drawablesArray = context.getResources().obtainTypedArray(R.array.modes_drawable);
    }
    public ArrayList<Training> getTrainings() {
        ArrayList<Training> trainingList = new ArrayList<>();

        for(FeedItem item: items) {
            if(item instanceof Training) {
                trainingList.add((Training)item);
            }
        }
        return trainingList;
    }

    /**
     * Each item goes through add one at a time, so ArrayAdapter's change handling runs for every
     * addition.
     */
    public void addAll(Collection<? extends FeedItem> args) {
        for (FeedItem t: args) {
            add(t);
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TrackTrainingHolder holder;
        FeedItem currentItem;

        // A holder is built only for fresh views, with the mode deciding which row layout is
        // inflated. A recycled view reuses the holder stored in its tag.
        if (convertView == null) {

            // mode 0: local list, otherwise remote list
            if (mode == 0) {
                convertView = inflater.inflate(R.layout.track_training_local_row, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.track_training_remote_row, parent, false);

            }
            holder = new TrackTrainingHolder();
            holder.userPicture = (ImageView) convertView.findViewById(R.id.TrackTrainingRowUserPicture);
            holder.userName = (TextView) convertView.findViewById(R.id.TrackTrainingRowUserNameText);
            holder.sportImage = (ImageView) convertView.findViewById(R.id.TrackTrainingRowSportImage);
            holder.sportLabel = (ImageView) convertView.findViewById(R.id.TrackTrainingRowSportLabel);
            holder.visibilityIcon = (ImageView) convertView.findViewById(R.id.TrackTrainingRowVisibility);
            holder.dateText = (TextView) convertView.findViewById(R.id.TrackTrainingRowDateText);
            holder.nameText = (TextView) convertView.findViewById(R.id.TrackTrainingRowNameText);
            holder.timeLayout = convertView.findViewById(R.id.TrackTrainingRowTimeLayout);
            holder.distanceLayout = convertView.findViewById(R.id.TrackTrainingRowDistanceLayout);
            holder.timeText = (TextView) convertView.findViewById(R.id.TrackTrainingRowTimeText);
            holder.distanceText = (TextView) convertView.findViewById(R.id.TrackTrainingRowDistanceText);
            convertView.setTag(holder);

        } else {
            holder = (TrackTrainingHolder) convertView.getTag();
        }

        //CHECKBOX
        currentItem = getItem(position);

        // The row root must implement Checkable, as the cast assumes. The state is set both ways
        // so a recycled row does not keep an earlier check.
        if (items.contains(currentItem)) {
            ((Checkable) convertView).setChecked(true);
        } else {
            ((Checkable) convertView).setChecked(false);
        }

        holder.nameText.setText(currentItem.getName());
        // Set for every item. For a running training in mode 1 it is overwritten with LIVE!
        // further down, so this line must stay before that branch.
        holder.dateText.setText(DateUtils.formatRelativeTime(currentItem.getDate(), getContext(), true));

        // Only mode 0 touches the visibility icon, and an item with no visibility data counts as
        // public.
        if (mode == 0) {
            if (currentItem.getVisibility() == null || currentItem.getVisibility().everyone) {
                holder.visibilityIcon.setImageResource( R.drawable.visibility_public );
            }
            else {
                holder.visibilityIcon.setImageResource(R.drawable.visibility_private);
            }


        }

        // If the item's mode sits at index 2, drawable 2 and colour 2 are used and the icon is
        // tinted with MULTIPLY. An index with no entry makes getResourceId return -1 and getColor
        // return 0.
        int modeIndex = Mode.indexOf(currentItem.getMode().id);

        holder.sportImage.setImageResource(drawablesArray.getResourceId(modeIndex, -1));
        holder.sportImage.setColorFilter(colorsArray.getColor(modeIndex, 0), PorterDuff.Mode.MULTIPLY);

        if (currentItem instanceof Training) {
            Training currentTraining = (Training) currentItem;

            // status 2 marks a training that is still running
            if (mode == 1 && currentTraining.status == 2) {
                holder.dateText.setText("LIVE!");
                holder.dateText.setTextColor(Color.RED);
            } else {
                // Resets the colour for every non-live training, so a row that earlier showed
                // LIVE! in red turns back.
                holder.dateText.setTextColor(getContext().getResources().getColor(R.color.obtania_contrast));
            }

            // A zero or negative total hides the time block instead of showing a zero duration.
            if (currentTraining.totalTime > 0) {
                holder.timeLayout.setVisibility(View.VISIBLE);
                holder.timeText.setText(DateUtils.formatMillisDuration(currentTraining.totalTime));
            } else {
                holder.timeLayout.setVisibility(View.GONE);
            }

            if (currentTraining.totalLength > 0) {
                holder.distanceLayout.setVisibility(View.VISIBLE);
                holder.distanceText.setText(SessionInfo.formatDistance(currentTraining.totalLength, true, 1));
            } else {
                holder.distanceLayout.setVisibility(View.GONE);
            }

            // kind 2 is a chrono training
            if (currentTraining.kind == 2) {
                holder.sportLabel.setImageResource(R.drawable.training_chrono_label);
                holder.sportLabel.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the label's space and clears a label left on a recycled row.
                holder.sportLabel.setVisibility(View.INVISIBLE);
            }

        } else if (currentItem instanceof Track) {
            Track currentTrack = (Track) currentItem;
            // A recycled row may still be red from a live training.
            holder.dateText.setTextColor(getContext().getResources().getColor(R.color.obtania_contrast));
            // Tracks carry no duration here, so the time block is hidden for them.
            holder.timeLayout.setVisibility(View.GONE);
            if (currentTrack.length > 0) {
                holder.distanceLayout.setVisibility(View.VISIBLE);
                holder.distanceText.setText(SessionInfo.formatDistance((double) currentTrack.length));
            } else {
                holder.distanceLayout.setVisibility(View.GONE);
            }
            holder.sportLabel.setImageResource(R.drawable.track_label);
            holder.sportLabel.setVisibility(View.VISIBLE);
        }


        // Only mode 1 fills the owner's name and picture. A null user proxy means the item belongs
        // to the signed-in user from MainApp.
        if (mode == 1) {
            int genderIcon;
            if (currentItem.getUserProxy() != null) {
                holder.userName.setText(currentItem.getUserProxy().toUser().getFullName());
                // A true gender flag selects the female icon. This icon also stands in while the
                // picture loads, when loading fails and when the path is empty.
                genderIcon = (currentItem.getUserProxy().isGender()) ? R.drawable.female_icon : R.drawable.male_icon;

                if (currentItem.getUserProxy().isHasImage()) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnFail(genderIcon)
                            .showImageForEmptyUri(genderIcon)
                            .showImageOnLoading(genderIcon)
                            .displayer( MainApp.instance.getImageOptions().getDisplayer() )
                            .build();
                    ImageLoader.getInstance().displayImage(UserRESTClient.getUserPicturePath(currentItem.getUserProxy().toUser(), 2), holder.userPicture, options);

                } else {
                    ImageLoader.getInstance().displayImage("drawable://" + genderIcon, holder.userPicture);
                }
            } else {
                //mine
                User user = MainApp.instance.getCurrentUser();

                holder.userName.setText(user.getFullName());
                genderIcon = (user.gender) ? R.drawable.female_icon : R.drawable.male_icon;
                // The signed-in user's picture is read from a local file path, not from the
                // server.
                if (user.hasLastImageEdit()) {
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageOnFail(genderIcon)
                            .showImageForEmptyUri(genderIcon)
                            .showImageOnLoading(genderIcon)
                            .displayer( MainApp.instance.getImageOptions().getDisplayer() )
                            .build();

                    ImageLoader.getInstance().displayImage("file://" + user.getPicturePath(), holder.userPicture, options);

                } else {
                    // As for other users, so a recycled row does not keep a previous picture.
                    ImageLoader.getInstance().displayImage("drawable://" + genderIcon, holder.userPicture);
                }
            }
        }

        return convertView;
    }
}
