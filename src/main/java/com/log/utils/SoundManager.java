/*
 * Builds a fixed catalogue of notification sounds and plays them through one shared MediaPlayer.
 * The eagerly created singleton fills the list in its constructor, so App.getInstance() must
 * already return a context when the class is first loaded. Each entry's key equals its position in
 * the list, which lets playSoundByKey use a key directly as an index. Every play method ends in
 * playSound, which stops and resets the single player before loading the new source, so a new
 * sound cuts off the one playing.
 */
package com.log.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.log.App;
import com.log.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SoundManager {

    /**
     * Built during class initialization, so the first use of SoundManager also runs initItems.
     */
    private static SoundManager instance = new SoundManager();

    private List<SoundItem> soundItemList;
    private String RESOURCE_PATH = "android.resource://";
    /**
     * One player is reused for every sound, so at most one sound plays at a time.
     */
    private MediaPlayer mediaPlayer;

    private SoundManager() {
        this.mediaPlayer = new MediaPlayer();
        this.initItems();
    }

    public static SoundManager getInstance() {
        return instance;
    }

    private void initItems() {
        this.soundItemList = new ArrayList<>();
        Context cxt = App.getInstance();
        // Entry 0 points at the system default notification tone instead of a packaged raw
        // resource.
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_default), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), 0));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_zitalk), getSoundUri(R.raw.zitokvoice), 1));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti1), getSoundUri(R.raw.notify1), 2));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti2), getSoundUri(R.raw.notify2), 3));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti3), getSoundUri(R.raw.notify3), 4));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti4), getSoundUri(R.raw.notify4), 5));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti5), getSoundUri(R.raw.notify5), 6));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti6), getSoundUri(R.raw.notify6), 7));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti7), getSoundUri(R.raw.notify7), 8));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti8), getSoundUri(R.raw.notify8), 9));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti9), getSoundUri(R.raw.notify9), 10));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti10), getSoundUri(R.raw.notify10), 11));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti11), getSoundUri(R.raw.notify11), 12));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti12), getSoundUri(R.raw.notify12), 13));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti13), getSoundUri(R.raw.notify13), 14));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti14), getSoundUri(R.raw.notify14), 15));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti15), getSoundUri(R.raw.notify15), 16));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti16), getSoundUri(R.raw.notify16), 17));
        soundItemList.add(new SoundItem(cxt.getString(R.string.noti_sound_noti17), getSoundUri(R.raw.notify17), 18));
    }

    public static class SoundItem {
        public String name;
        public Uri path;
        public int key;

        public SoundItem(String name, Uri path, int key) {
            this.name = name;
            this.path = path;
            this.key = key;
        }
    }

    public Uri getSoundUri(int rawId){
        Context cxt = App.getInstance();
        return Uri.parse(RESOURCE_PATH + cxt.getPackageName() + File.separator + rawId);
    }

    public SoundItem getSoundItem(int index){
        // An index outside 0 to 18 throws IndexOutOfBoundsException.
        return this.soundItemList.get(index);
    }

    public List<SoundItem> getSoundItemList(){
        // Returns the live list, so a caller that adds or removes items changes what later keys
        // resolve to.
        return this.soundItemList;
    }

    public void playSoundByRawId(int rawId) {
        playSound(getSoundUri(rawId));
    }

    public void playSoundByKey(int key) {
        // A key is used as a list index, which is correct only while each key matches its entry's
        // position.
        playSound(getSoundItem(key).path);
    }

    public void playSound(Uri path){
        if(mediaPlayer.isPlaying()){
            mediaPlayer.stop();
        }
        // reset returns the player to its idle state, where setDataSource is allowed again;
        // skipping it would make every play after the first throw IllegalStateException.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(App.getInstance(), path);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            // prepare blocks the calling thread until the source is ready to play.
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the player is left unprepared; the reset at the start of the next call
            // recovers it.
            return;
        }
        mediaPlayer.start();
    }
}
