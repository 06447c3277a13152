/*
 * Binds User objects to user_row views. Each row shows the full name, the best sport when
 * SportMapper knows it, and city and state on two lines. The picture is loaded with Universal
 * Image Loader, falling back to a gender icon. Row views are cached in a UserHolder tag, and
 * replaceUsers swaps the whole list in place.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.net.UserRESTClient;
import com.obtania.android.user.User;

import app.tracking.SportMapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UserAdapter extends ArrayAdapter<User> {
    public LayoutInflater inflater;

    public class UserHolder {
        public ImageView userPicture;
        public TextView userName;
        public TextView userSport;
        public TextView userCountry;
    }


    public UserAdapter(Context context, List<User> args) {
        super(context, R.layout.user_row, args);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Clears, then adds each user, so the adapter ends with exactly the given list in its order.
     * An empty list leaves it empty.
     */
    public void replaceUsers(List<User> users) {
        clear();
        for(User u : users) {
            add(u);
        }
    }

    public View getView(int position, View convertView, ViewGroup parentView) {
        UserHolder holder;

        if (convertView != null) {
            holder = (UserHolder) convertView.getTag();
        } else {
            holder = new UserHolder();
            convertView = inflater.inflate(R.layout.user_row, null);
            holder.userPicture = (ImageView) convertView.findViewById(R.id.UserRowImage);
            holder.userName = (TextView) convertView.findViewById(R.id.UserRowName);
            holder.userSport = (TextView) convertView.findViewById(R.id.UserRowSport);
            holder.userCountry = (TextView) convertView.findViewById(R.id.UserRowCountry);
            convertView.setTag(holder);
        }

        holder.userName.setText(getItem(position).getFullName());
        // The sport text is cleared for unknown sports so a recycled row does not keep another
        // user's sport.
        if(SportMapper.isKnownSport(getContext(), getItem(position).bestSport)) {
            holder.userSport.setText(SportMapper.getSportName(getItem(position).bestSport));
        }
        else {
            holder.userSport.setText("");
        }

        String city = getItem(position).city;
        String state = getItem(position).state;

        // Null or blank parts become empty, so a user with city "Turin" and no state shows "Turin"
        // followed by an empty second line.
        if (city == null || city.trim().length() == 0)
            city = "";
        if (state == null || state.trim().length() == 0)
            state = "";
        holder.userCountry.setText(city + "\n" + state);


        // Load the user picture with Universal Image Loader
        int genderRes = (getItem(position).gender) ? R.drawable.female_icon : R.drawable.male_icon;


        // Only users with an image edit get a picture from the UserRESTClient path built with
        // argument 2. The gender icon covers loading, failure and an empty path.
        if(getItem(position).hasLastImageEdit()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnFail(genderRes)
                    .showImageForEmptyUri(genderRes)
                    .showImageOnLoading(genderRes)
                    .displayer(MainApp.instance.getImageOptions().getDisplayer())
                    .build();
            ImageLoader.getInstance().displayImage(UserRESTClient.getUserPicturePath(getItem(position), 2), holder.userPicture, options);
        }
        else {
            // Users without an image edit get the gender icon through ImageLoader as well, which
            // also replaces a picture left on a recycled row.
            ImageLoader.getInstance().displayImage("drawable://" + genderRes, holder.userPicture);
        }

        return convertView;
    }
}
