/*
 * Shows one User in a profile header and keeps the header, the follow state and an embedded stats
 * chart in step with that user. onCreate may restore the user from saved state. onCreateView finds
 * the views, wires the click handlers and calls bindUser, which falls back to the app's current
 * user when none was restored and fills the texts, buttons and picture. The same user then goes to
 * a child UserStatsFragment. The follow label comes from the running flag and the user's
 * youAreFollower field, which the show*Button methods set together. Taps are passed to
 * profileListener, and a chart tap opens the stats activity.
 */
package app.track.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtania.android.MainApp;
import com.obtania.android.R;
import com.obtania.android.UserStatsActivity;
import com.obtania.android.net.UserRESTClient;
import com.obtania.android.user.User;

import app.tracking.SportMapper;
import app.text.StringUtils;
import app.local.storage.PictureStorage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Profile header for a user: name, state, best sport and picture, plus follow and workouts buttons
 * and an embedded stats chart. Button and picture clicks go to profileListener, and each one is
 * dropped when no listener is set.
 */
public class ProfileInfoFragment extends Fragment {

    /**
     * Key for saving in the instance state the user displayed by this view
     */
    protected static final String USER_KEY = "USER";

    public TextView stateText;

    public TextView sportText;

    public Button followButton;

    public Button workoutsButton;

    public TextView nameText;

    public ImageView registryImage;

    /**
     * The user on screen. It is restored in onCreate, assigned by bindUser, saved in
     * onSaveInstanceState, and handed to the stats fragment and the stats activity.
     */
    public User user;

    /**
     * When true, bindUser shows the running label instead of follow or unfollow. showRunningButton
     * sets it, and showFollowButton and showUnfollowButton clear it.
     */
    public boolean running;

    /**
     * Created on first creation or looked up after recreation in onCreateView; its chart listener
     * is attached there every time.
     */
    public UserStatsFragment statsFragment;

    /**
     * Never assigned in this class, so the host must set it; each handler reads it at tap time, so
     * a listener set after the view is built still gets clicks.
     */
    public ProfileActionListener profileListener;

    /**
     * Bind the passed user data on the profile view
     */
    public void bindUser(User user) {

        // The views are used without null checks, so this may only run after onCreateView has
        // found them. A null user is stored, but the views keep their previous content.
        this.user = user;

        if (user != null) {

            // Follow and workouts buttons are shown only for other users.
            if(user.isCurrentUser()) {
                followButton.setVisibility(View.GONE);
                workoutsButton.setVisibility(View.GONE);
            } else {
                followButton.setVisibility(View.VISIBLE);
                workoutsButton.setVisibility(View.VISIBLE);
            }

            //Show the adequate button label and status
            if(running)
            {
                // The running label takes precedence over the follow state. running lives in the
                // fragment, not on the user.
                showRunningButton();
            }
            else if(user.isYouAreFollower())
            {
                // showFollowButton and showUnfollowButton also write youAreFollower back to the
                // user and clear running.
                showUnfollowButton();
            }
            else
            {
                showFollowButton();
            }

            // The name comes from getFullName and the state text is shown as stored, with no
            // fallback for an empty value.
            nameText.setText(user.getFullName());

            stateText.setText(user.state);

            // The sport line is hidden when the best sport is not a known sport.
            if(SportMapper.isKnownSport(MainApp.instance, user.bestSport))
            {
                sportText.setText(SportMapper.getSportName(user.bestSport));
                sportText.setVisibility(View.VISIBLE);
            }
            else
            {
                sportText.setVisibility(View.GONE);
            }

            //Picture loading
            int placeholderImageId = user.gender ?
                    R.drawable.female_icon : R.drawable.male_icon;

            // Starts from the app-wide display options and overrides only the three placeholder
            // images, so loading, empty and error states all show the same gender icon.
            DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
            optionsBuilder.cloneFrom(MainApp.instance.getImageOptions());
            optionsBuilder.showImageOnLoading(placeholderImageId);
            optionsBuilder.showImageForEmptyUri(placeholderImageId);
            optionsBuilder.showImageOnFail(placeholderImageId);
            DisplayImageOptions displayOptions = optionsBuilder.build();

            // The placeholder chosen above is the female icon when gender is true and the male
            // icon otherwise.
            String userPicUrl;

            if(user.isCurrentUser())
            {
                //The current user's picture is read from the local file
                PictureStorage storage = new PictureStorage();
                String pictPath = storage.getUserPicturePath(user.uuid);

                //Build the file URL for the picture
                userPicUrl = StringUtils.concat("file://", pictPath);

                ImageLoader.getInstance().displayImage(userPicUrl, registryImage, displayOptions);
            }
            else
            {
                // Other users' pictures are loaded from the path built by UserRESTClient.
                userPicUrl = UserRESTClient.getUserPicturePath(user, 1);

                // Both branches use the same display options, so only the source of the URL
                // differs between the current user and other users.
                ImageLoader.getInstance().displayImage(userPicUrl, registryImage, displayOptions);
            }
        }
    }

    /**
     * Runs before onCreateView, so a user read from the bundle here is the one bound when the view
     * is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The options menu is off, so onCreateOptionsMenu runs only if a caller enables it.
        setHasOptionsMenu(false);

        if (savedInstanceState != null) {
            // A restored user takes precedence over the current user fallback in onCreateView.
            user = savedInstanceState.getParcelable(USER_KEY);
        } 
    }

    /**
     * The views are looked up before bindUser runs, because bindUser uses them with no null
     * checks. The handlers read user and profileListener when tapped, not when they are wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {


        // With no container no view is built, and every view field stays null.
        if (container == null) {

            return null;
        }
        
        // attachToRoot is false, because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.main_profile_fragment, container, false);

        followButton = (Button) rootView.findViewById(R.id.main_info_layout_follow_button);

        //Create the action listener which forwards the click to the analog parent listener
        
        followButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if(profileListener != null) {
                    
                    profileListener.onFollowClick();
                }
            }
        });

        workoutsButton = (Button) rootView.findViewById(R.id.main_info_layout_workouts_button);
        
        workoutsButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                if(profileListener != null) {
                    
                    profileListener.onWorkoutsClick();
                }
            }
        });

        nameText = (TextView) rootView.findViewById(R.id.main_info_layout_registry_name);

        stateText = (TextView) rootView
                .findViewById(R.id.main_info_layout_state_text);

        sportText = (TextView) rootView.findViewById(R.id.main_info_layout_sport_text);

        registryImage = (ImageView) rootView
                .findViewById(R.id.main_info_layout_registry_image);
        
        registryImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The tap handler calls user.isCurrentUser directly, so it relies on bindUser
                // having set a user earlier in this method.
                if(profileListener!=null) {
                    
                    // The current user's picture opens profile editing. For other users, a tap
                    // reports onPictureClick only when hasLastImageEdit is true.
                    if(user.isCurrentUser()) 
                    {
                        profileListener.onProfileEdit();
                    }
                    else {
                        
                        if(user.hasLastImageEdit()) {
                            
                            profileListener.onPictureClick();
                        }
                    }
                }
            }
        });
        
        // bindUser also assigns this.user, so after this block user holds the fallback current
        // user when none was restored.
        if (user != null) {
            bindUser(user);
        }
        else {
            
            bindUser(MainApp.instance.getCurrentUser());
        }

        // setUser must run after bindUser so that user is already assigned. After recreation, the
        // child fragment manager restores the stats fragment, and it is found by its container id
        // instead of being created again.
        if (savedInstanceState == null) {
            UserStatsFragment userStats = new UserStatsFragment();

            userStats.setUser(user);

            // The embedded chart hides its switch button and legend. UserStatsFragment saves both
            // flags, so they survive recreation.
            userStats.controlDisabled = true;
            userStats.legendDisabled = true;

            // The field holds the new fragment so the chart listener below can be set before the
            // fragment is attached.
            statsFragment = userStats;

            //Place it in the layout
            FragmentManager fManager = getChildFragmentManager();

            FragmentTransaction ft = fManager.beginTransaction();
            ft.add(R.id.ProfileStatsFragment, statsFragment);
            // commit only schedules the add, so the child is attached after this method returns.
            // The listener below is set on the object and does not need it to be attached.
            ft.commit();
        }
        else {
            
            // The cast expects the fragment restored in that container to be a UserStatsFragment.
            statsFragment = (UserStatsFragment) getChildFragmentManager().findFragmentById(R.id.ProfileStatsFragment);
        }
        
        //Listen for stats chart click
        statsFragment.chartListener = new UserStatsFragment.StatsChartListener() {
          
            // The chart listener is not saved with the child fragment, so it is set again on every
            // view creation.
            @Override
            public void onStatsChartClick() {

                // The chart tap opens a separate activity rather than expanding the embedded
                // chart.
                openUserStats();
            }
        };

        return rootView;
    }

    /**
     * running is read by bindUser to choose the label. Before the view exists, only the flag
     * changes.
     */
    public void showRunningButton() {
        
        running = true;
        
        if(followButton!=null)
        {
            followButton.setText(getString(R.string.profile_follow_button_running));
        }
    }

    /**
     * Records on the user that it is not followed, clears running and sets the follow label if the
     * view exists. user must already be set, because youAreFollower is written without a check.
     */
    public void showFollowButton() {
        
        running = false;
        user.youAreFollower = false;
        
        if(followButton!=null)
        {
            followButton.setText(getString(R.string.profile_follow_button));
        }
    }

    /**
     * Same as showFollowButton, but youAreFollower becomes true and the unfollow label is shown.
     */
    public void showUnfollowButton() {

        running = false;
        user.youAreFollower = true;

        if(followButton!=null)
        {
            followButton.setText(getString(R.string.profile_unfollow_button));
        }
    }

    /**
     * Runs only if the options menu is turned on. A null user hides the edit item just as another
     * user does.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.main_profile, menu);

        MenuItem editMenu = menu.findItem(R.id.menu_edit_profile);

        //Show menu for current user only
        editMenu.setVisible(user != null && user.isCurrentUser());

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // A null user is not saved, so after recreation onCreateView falls back to the current
        // user.
        if (user != null) {
            savedInstanceState.putParcelable(USER_KEY, user);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_edit_profile:
            // Edit profile requested

            if(profileListener!=null && user.isCurrentUser()) 
            {
                profileListener.onProfileEdit();
            }

            // The edit item is consumed even when no listener is set or the user is not the
            // current user.
            return true;
        default:
            break;
        }

        // Any other item goes to the Fragment default, which does not consume it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * final, so subclasses cannot change what a chart tap opens. The user field is passed as it is
     * at tap time.
     */
    public final void openUserStats() {

        // The user is passed under the "user" extra.
        Intent intent = new Intent(getActivity(), UserStatsActivity.class);

        //Build a user object for the stats activity
        intent.putExtra("user", user);

        startActivity(intent);
    }

    /**
     * This interface may be implemented by containers in order to
     * react to user actions on the profile view
     */
    public interface ProfileActionListener {

        /**
         * Called when the current user asks to edit the profile
         */
        void onProfileEdit();

        /**
         * Called when the follow button is tapped.
         */
        void onFollowClick();

        /**
         * Called when the workouts button is tapped.
         */
        void onWorkoutsClick();

        /**
         * Called when another user's picture is tapped and that user has a last image edit.
         */
        void onPictureClick();
    }
}
