/*
 * Robolectric tests of the sound dialog opened from MainActivity's menu. The dialog lists the
 * sounds with one check mark. Tapping a row moves the check and plays that sound through
 * SoundManager's player, even when the sound cannot be opened. The positive button saves the row's
 * position in PRE_SOUND_NAME, and the negative button saves nothing.
 */
package com.log.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.log.MainActivity;
import com.log.MainActivityTest;
import com.log.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SoundPickerTest {

    private MainActivity activity;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        activity = MainActivityTest.launch(null);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The device's part: the player knows each sound.
        for (SoundManager.SoundItem item : SoundManager.getInstance().getSoundItemList())
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, item.path), new ShadowMediaPlayer.MediaInfo(250, 0));
    }

    /**
     * Goes through the activity's own menu callbacks, as a real menu tap would.
     */
    private AlertDialog openFromMenu() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(activity.getString(R.string.setting_sound), menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        // Lets the dialog that the selection posted appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static CompoundButton check(AlertDialog dialog, int position) {
        RecyclerView list = dialog.findViewById(R.id.alert_sound_list);
        // Only rows that are laid out have a view holder, so the positions the tests use must be
        // visible.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sound_item_check);
    }

    private static void tapRow(AlertDialog dialog, int position) {
        RecyclerView list = dialog.findViewById(R.id.alert_sound_list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs the work that the tap posted, so the check state and the player are up to date.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tappedSoundIsCheckedPlayedAndSavedOnApply() {
        AlertDialog dialog = openFromMenu();
        // The list shows 19 sounds, and with nothing saved row 0 starts checked.
        assertEquals(19, ((RecyclerView) dialog.findViewById(R.id.alert_sound_list)).getAdapter().getItemCount());
        assertTrue(check(dialog, 0).isChecked());

        tapRow(dialog, 3);
        assertTrue(check(dialog, 3).isChecked());
        // Checking one row clears the check on the previous one.
        assertFalse(check(dialog, 0).isChecked());
        // Reads SoundManager's private player, to see which source the tap gave it.
        MediaPlayer player = ReflectionHelpers.getField(SoundManager.getInstance(), "mediaPlayer");
        assertEquals(DataSource.toDataSource(activity, SoundManager.getInstance().getSoundItem(3).path), shadowOf(player).getDataSource());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved value is the row position, 3, not a file name.
        assertEquals(3, preferences.getInt(SettingConfig.PRE_SOUND_NAME, 0));
        // Reopening the dialog reads the saved position back.
        assertTrue(check(openFromMenu(), 3).isChecked());
    }

    @Test
    public void soundThatCannotBeOpenedIsStillChecked() {
        // Opening sound 4's source now throws an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(activity, SoundManager.getInstance().getSoundItem(4).path), new IOException("unreadable"));
        // As on a device, a call in the wrong state throws.
        MediaPlayer player = ReflectionHelpers.getField(SoundManager.getInstance(), "mediaPlayer");
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        AlertDialog dialog = openFromMenu();
        tapRow(dialog, 4);
        // The row is checked even though its sound could not be played.
        assertTrue(check(dialog, 4).isChecked());
    }

    @Test
    public void cancelSavesNothing() {
        AlertDialog dialog = openFromMenu();
        tapRow(dialog, 2);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After a cancel the key is not present at all, not even as a default value.
        assertFalse(preferences.contains(SettingConfig.PRE_SOUND_NAME));
    }
}
