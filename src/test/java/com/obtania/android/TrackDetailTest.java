package com.obtania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;

import com.obtania.android.net.UploadReport;
import com.obtania.android.track.Track;

import app.format.SessionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackDetailTest {

    @Test
    public void showsFiguresSharesAndNavigates() {
        TrackData.login(7);
        Track track = TrackData.store("Ridge", "20250101100000", 7);
        new UploadReport(TrackData.app()).setTrackUploadDate(track, track.lastEdit);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "org.mail";
        mail.activityInfo.name = "org.mail.Send";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "org.mail";
        shadowOf(TrackData.app().getPackageManager()).addResolveInfoForIntent(send, mail);

        TrackDetailActivity activity = Robolectric.buildActivity(TrackDetailActivity.class,
                new Intent(TrackData.app(), TrackDetailActivity.class).putExtra("track", track)).setup().get();
        assertEquals("Ridge", activity.detailFragment.nameText.getText().toString());
        assertEquals(SessionInfo.formatDistance(1500), activity.detailFragment.lengthText.getText().toString());
        assertEquals("Easy", activity.detailFragment.difficultyText.getText().toString());

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.menu_item_share);
        assertTrue(share.isVisible());
        SubMenu targets = menu.addSubMenu("share");
        ((ShareActionProvider) MenuItemCompat.getActionProvider(share)).onPrepareSubMenu(targets);
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/track/" + track.uuid));

        shadowOf(activity).clickMenuItem(R.id.track_detail_activity_navigate);
        Intent navigate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals(Uri.parse("google.navigation:q=45.0,9.0"), navigate.getData());

        // Another user's track offers neither share nor edit
        Track foreign = TrackData.store("Foreign", "20250101100000", 8);
        TrackDetailActivity other = Robolectric.buildActivity(TrackDetailActivity.class,
                new Intent(TrackData.app(), TrackDetailActivity.class).putExtra("track", foreign)).setup().get();
        MenuBuilder otherMenu = new MenuBuilder(other);
        other.onCreateOptionsMenu(otherMenu);
        assertFalse(otherMenu.findItem(R.id.menu_item_share).isVisible());
        assertFalse(otherMenu.findItem(R.id.track_detail_activity_edit).isVisible());
    }
}
