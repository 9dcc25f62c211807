/*
 * Shows a dialog for picking the notification sound from SoundManager's list and saves the choice
 * under PRE_SOUND_NAME. Each SoundManager item is wrapped in an adapter item; the adapter keeps
 * one selected item, and binding marks only that item checked. A checkbox change makes the new
 * item the selection, rebinds the old and new rows and plays the sound, so the list acts like a
 * radio group. Pressing apply stores the selected item's key; cancel or dismiss stores nothing,
 * and the caller's dismiss listener runs either way.
 */
package com.log.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.log.R;

import java.util.ArrayList;
import java.util.List;

public class AlertManager {

    public static void showSoundDialog(Context context, DialogInterface.OnDismissListener onDismissListener) {

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_sound_list, null);

        List<SoundManager.SoundItem> soundItemList = SoundManager.getInstance().getSoundItemList();
        final List<SoundAdapter.SoundItem> items = new ArrayList<>();
        for (SoundManager.SoundItem item : soundItemList)
            items.add(new SoundAdapter.SoundItem(item.name, false, item));

        RecyclerView listView = v.findViewById(R.id.alert_sound_list);
        final SoundAdapter soundAdapter = new SoundAdapter(items);
        // The saved value is used as a position into items, so it must be between 0 and the list
        // size minus one or get throws; with nothing saved, the first sound is preselected.
        int soundIndex = preferences.getInt(SettingConfig.PRE_SOUND_NAME, 0);
        soundAdapter.setCheckItem(items.get(soundIndex));

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(layoutManager);

        listView.setAdapter(soundAdapter);
        // With no item animator, notifyItemChanged rebinds rows in place without a change
        // animation.
        listView.setItemAnimator(null);

        new AlertDialog.Builder(context, R.style.DefaultAlert)
                .setTitle(R.string.setting_sound)
                .setView(v)
                .setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the selection at the moment apply is pressed and saves the key of
                        // its SoundManager item.
                        int i = soundAdapter.getCheckItem().item.key;
                        preferences.edit().putInt(SettingConfig.PRE_SOUND_NAME, i).apply();
                    }
                })
                .setOnDismissListener(onDismissListener)
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * 사운드 목록 어댑터
     */
    static class SoundAdapter extends RecyclerView.Adapter<SoundAdapter.ViewHolder> {

        private List<SoundItem> items;
        private SoundItem checkItem;
        /**
         * True only while onBindViewHolder runs; the listener checks it so it never calls
         * notifyItemChanged during a bind.
         */
        private boolean isOnBind = false;

        public SoundAdapter(List<SoundItem> items) {
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sound, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            isOnBind = true;
            final SoundItem item = items.get(position);
            // A recycled holder still carries the listener for its previous item; removing it
            // first keeps setChecked below from firing for the wrong item.
            holder.checkBox.setOnCheckedChangeListener(null);
            if (item != null) {
                // SoundItem does not override equals, so this is an identity test and only the one
                // selected object is checked.
                if (item.equals(checkItem)) item.checked = true;
                else item.checked = false;
                holder.textView.setText(item.title);

                // 실제 체크 박스의 체크되어있는 값과 데이터의 값이 다를 때만 변경한다.
                if (holder.checkBox.isChecked() != item.checked) {
                    holder.checkBox.setChecked(item.checked);
                }
            }
            holder.checkBox.setOnCheckedChangeListener(new OnSoundClickListener(this, item));
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row toggles the checkbox, which runs the listener
                    // just like a direct tap.
                    holder.checkBox.performClick();
                }
            });
            isOnBind = false;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public List<SoundItem> getItems() {
            return items;
        }

        public SoundItem getCheckItem() {
            return checkItem;
        }

        public void setCheckItem(SoundItem item) {
            checkItem = item;
        }

        public boolean isOnBind() {
            return isOnBind;
        }

        private static class OnSoundClickListener implements CompoundButton.OnCheckedChangeListener {


            private SoundAdapter adapter;
            private SoundItem item;

            public OnSoundClickListener(SoundAdapter adapter, SoundItem item) {
                this.adapter = adapter;
                this.item = item;
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both positions are taken before the selection changes. Example: with row 2
                // selected, tapping row 5 gives old 2 and new 5; row 5 becomes the selection and
                // both rows rebind, which unchecks row 2. Tapping the checked row unchecks it, but
                // the selection stays the same and the rebind checks it again.
                int oldPosition = adapter.getItems().indexOf(adapter.getCheckItem());
                int newPosition = adapter.getItems().indexOf(item);

                // 선택된 경우 체크 아이템을 바꾸고, 바인딩 중이 아니면 이전/현재 항목을 갱신한 뒤 소리를 재생한다.
                if (isChecked) {
                    adapter.setCheckItem(item);
                }
                if (!adapter.isOnBind()) {
                    adapter.notifyItemChanged(oldPosition);
                    adapter.notifyItemChanged(newPosition);
                }
                // The sound plays on every change, including an uncheck that the rebind reverses.
                SoundManager.getInstance().playSoundByKey(item.item.key);
            }
        }

        public static class SoundItem {

            public String title;
            public boolean checked;
            public SoundManager.SoundItem item;

            public SoundItem(String title, boolean checked, SoundManager.SoundItem item) {
                this.title = title;
                this.checked = checked;
                this.item = item;
            }
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            public TextView textView;
            public CompoundButton checkBox;
            public View rootView;

            public ViewHolder(View v) {
                super(v);

                textView = v.findViewById(R.id.sound_item_title);
                checkBox = v.findViewById(R.id.sound_item_check);
                rootView = v;
            }
        }
    }
}
