/*
 * Binds feed items to rows. Each row shows the author's name and picture, a relative date, the
 * item name and a length or length-and-time summary, plus a detail button and a download button.
 * getView builds or reuses a row, caching its child views in a ViewHolder kept in the row's tag,
 * then fills it from the item at that position. Button taps go to the listener field, which
 * callers assign after construction; while it is null, taps are ignored. getTracks reads the Track
 * entries back out of the list given to the constructor.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.net.UserRESTClient;
import com.obtania.android.track.Track;
import com.obtania.android.track.Training;

import app.local.storage.LocalDatabase;
import app.util.DateUtils;
import app.workout.model.FeedItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ExternalWorkoutAdapter extends ArrayAdapter<FeedItem> {

	public static final String TAG = ExternalWorkoutAdapter.class.getName();
	public LayoutInflater inflater;
	public List<FeedItem> items;
	public LocalDatabase store;
	/*
	 * This interface specifies how to observe user actions
	 */
	public interface ExternalWorkoutListener {
		public void onDownloadRequested(String key);
		public void onTrackDetail(Track track);
	}
	public ExternalWorkoutListener listener;

	public ExternalWorkoutAdapter(Context context, List<FeedItem> items) {
		super(context, R.layout.external_workout_row, items);
		inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.store = LocalDatabase.getInstance(MainApp.instance);
	}

	public class ViewHolder {
		public ImageView authorImage;
		public TextView authorText;
		public TextView dateText;
		public TextView nameText;
		public TextView descriptionText;
		public Button detailButton;
		public Button downloadButton;
	}
	
	/**
	 * Both branches set the label as well as the enabled flag, so a reused button never keeps the
	 * other state's text.
	 */
	public final void setDownloadButtonState(Button button, boolean disabled) {
	    if (disabled) {
	        button.setEnabled(false);
            button.setText(getContext().getString(R.string.ExternalTrackLayoutDownloadButtonDisabled));
	    } else {
	        button.setEnabled(true);
            button.setText(getContext().getString(R.string.ExternalTrackLayoutDownloadButtonEnabled));
	    }
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	    
		ViewHolder viewHolder = null;
		// A new row is inflated without being attached to the parent. Its child views are looked
		// up once and cached in the tag, so later reuses skip the lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.external_workout_row, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.authorImage = (ImageView)convertView.findViewById(R.id.ExternalWorkoutAuthorImageView);
			viewHolder.authorText = (TextView)convertView.findViewById(R.id.ExternalWorkoutAuthorTextView);
			viewHolder.dateText = (TextView) convertView.findViewById(R.id.TrackTrainingRowDateText);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.TrackTrainingRowNameText);
			viewHolder.descriptionText = (TextView) convertView.findViewById(R.id.TrackTrainingRowDescriptionText);
			viewHolder.detailButton = (Button) convertView.findViewById(R.id.ExternalWorkoutDetailButton);
			viewHolder.downloadButton = (Button) convertView.findViewById(R.id.ExternalWorkoutDownloadButton);
		    convertView.setTag(viewHolder);
		} else {
			// A reused row is reset to a disabled download button and a hidden detail panel, so it
			// does not keep the state its previous item left. The panel is not cached in the
			// holder, so it is looked up on each reuse.
			viewHolder = (ViewHolder) convertView.getTag();
			setDownloadButtonState(viewHolder.downloadButton, true);
			convertView.findViewById(R.id.ExternalWorkoutDetailPanel).setVisibility(View.GONE);
		}
		final FeedItem item = getItem(position);
		// Listeners are replaced on every bind, so a reused row reports the item now at this
		// position rather than the one it showed before.
		viewHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if (listener != null) {
			        listener.onDownloadRequested(item.getKey());
			    }
			}
		});
		viewHolder.detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    if (listener != null) {
			        listener.onTrackDetail((Track)item);
			    }
			}
		});
		
		viewHolder.nameText.setText(item.getName());
		viewHolder.dateText.setText(DateUtils.formatRelativeTime(item.getDate(), getContext(), true));
		if (item.getUserProxy() != null) {
			viewHolder.authorText.setText(item.getUserProxy().getName() + " " + item.getUserProxy().getSurname());
			// A true gender flag selects the female icon. This icon also serves as the
			// placeholder, the empty-URI image and the failure image for the remote picture.
			int icon = item.getUserProxy().isGender() ? R.drawable.female_icon : R.drawable.male_icon;	
			if (item.getUserProxy().isHasImage()) {
				// The app's shared image options are copied and only the three fallback images are
				// overridden, so the shared options object is not changed.
				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder.cloneFrom(MainApp.instance.getImageOptions());
				builder.showImageOnLoading(icon);
				builder.showImageForEmptyUri(icon);
				builder.showImageOnFail(icon);
				DisplayImageOptions options = builder.build();
				ImageLoader.getInstance().displayImage(
						UserRESTClient.getUserPicturePath(item.getUserProxy().toUser(), 2), 
						viewHolder.authorImage, 
						options);
			} else {
				// With no remote picture, the icon still goes through the image loader using its
				// drawable URI scheme.
				ImageLoader.getInstance().displayImage("drawable://" + icon, viewHolder.authorImage);
			}
		} else {
			// No author: a recycled row must not keep the previous item's name and picture.
			viewHolder.authorText.setText("");
			ImageLoader.getInstance().displayImage(null, viewHolder.authorImage);
		}
		// Training is tested before Track, so an item that is both gets the length-and-time text.
		// Lengths above 1000 are shown in kilometres with one decimal in the default locale,
		// otherwise in metres: 1500 gives 1.5 km, while 1000 gives 1000 m.
		if (item instanceof Training) {
			Training train = (Training)item;
			viewHolder.descriptionText.setText(
					"{distance} in {time}".
						replace("{distance}",(train.totalLength>1000)?
								String.format("%.1f",((double)train.totalLength)/1000.0)+" km":
									train.totalLength+" m").
						replace("{time}",DateUtils.formatMillisDuration(train.totalTime)));
		} else if (item instanceof Track) {
			Track track = (Track)item;
			viewHolder.descriptionText.setText((track.length>1000)?
				String.format("%.1f",((double)track.length)/1000.0)+" km":
					track.length+" m");
		}
		
		return convertView;
	}
	
	/**
	 * Each item goes through ArrayAdapter.add, which by default notifies the list after every
	 * addition.
	 */
	public void addTracks(List<Track> tracks) {
		for (Track item : tracks){
			add(item);
		}
	}
	
	/**
	 * Keeps only Track instances, in list order; the result is empty when there are none.
	 */
	public ArrayList<Track> getTracks() {
	    ArrayList<Track> tracks = new ArrayList<>();
	    for (FeedItem item : items) {
	        if (item instanceof Track) {
	            tracks.add((Track)item);
	        }
	    }
	    return tracks;
	}

}
