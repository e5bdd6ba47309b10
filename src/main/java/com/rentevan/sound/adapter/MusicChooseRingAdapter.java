/*
 * Lists songs grouped under pinyin initials and narrows them by a title prefix. songArrayList is
 * both the ArrayAdapter's backing list and the visible list, while copySongs holds a full snapshot
 * that the filter searches. publishResults rewrites songArrayList with each result and sets
 * notiyfyByFilter around its own notifyDataSetChanged call, so the override does not copy the
 * filtered rows into the snapshot. Any other notifyDataSetChanged call copies songArrayList into
 * the snapshot.
 */
package com.rentevan.sound.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevan.sound.R;
import com.rentevan.sound.bean.Song;
import com.rentevan.sound.util.BitmapUtils;
import com.rentevan.sound.util.CommonViewHolder;
import com.rentevan.sound.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MusicChooseRingAdapter extends ArrayAdapter {

    private static final String TAG = "MusicChooseRingAdapter";
    private final Context context;
    private final int resource;
    private final ArrayList<Song> songArrayList;
    private final BitmapUtils bitmapUtils;
    /**
     * Full list the filter searches; filled from songArrayList in the constructor and on every
     * notifyDataSetChanged not raised by the filter.
     */
    private List<Song> copySongs;
    /**
     * True only during publishResults' own notifyDataSetChanged call.
     */
    private boolean notiyfyByFilter;

    public MusicChooseRingAdapter(Context context, int resource, ArrayList<Song> songArrayList, BitmapUtils bitmapUtils) {
        super(context, resource, songArrayList);
        this.context = context;
        this.resource = resource;
        this.songArrayList = songArrayList;
        copySongs = new ArrayList<Song>();
        copySongs.addAll(songArrayList);
        this.bitmapUtils = bitmapUtils;
    }

    @Override
    public int getCount() {
        return songArrayList == null ? 0 : songArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return songArrayList == null ? null : songArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CommonViewHolder viewHolder = CommonViewHolder.createCVH(convertView, parent, resource);
        ImageView icon = viewHolder.getIv(R.id.iv_music_icon);
        TextView name = viewHolder.getTv(R.id.tv_music_name);
        TextView abouthName = viewHolder.getTv(R.id.tv_abouth_name);
        TextView duration = viewHolder.getTv(R.id.tv_music_duration);
        TextView pinyin = viewHolder.getTv(R.id.tv_pinyin);

        Song song = songArrayList.get(position);
        bitmapUtils.loadImageFileToImageView(icon, song.getFileUrl());
        // The first pinyin character is the group letter; an empty pinyin throws
        // StringIndexOutOfBoundsException.
        String currentStr = song.getPinyin().charAt(0) + "";
        // A letter header shows on the first row and wherever the letter changes: pinyin "ai",
        // "an", "bo" shows "a" on row 0, none on row 1 and "b" on row 2, so groups form only when
        // the list is sorted by pinyin.
        if (position == 0) {
            pinyin.setVisibility(View.VISIBLE);
            pinyin.setText(currentStr);
        } else {
            String previewStr = (songArrayList.get(position - 1)).getPinyin().charAt(0) + "";
            if (TextUtils.equals(previewStr, currentStr)) {
                pinyin.setVisibility(View.GONE);
            } else {
                pinyin.setVisibility(View.VISIBLE);
                pinyin.setText(currentStr);
            }
        }

        name.setText(song.getTitle());
        abouthName.setText(song.getSinger());
        duration.setText(Utils.formatDurationForHMS(song.getDuration()));

        return viewHolder.convertView;
    }

    @Override
    public Filter getFilter() {
        if (mMyFilter == null) {
            // The filter is created once. It reads from the full snapshot, not songArrayList,
            // which publishResults overwrites.
            mMyFilter = new MyFilter((ArrayList<Song>) copySongs);
        }
        return mMyFilter;
    }

    /**
     * Created lazily by getFilter and reused for every query.
     */
    private MyFilter mMyFilter;

    private class MyFilter extends Filter {

        /**
         * Same list object as copySongs, passed in by getFilter.
         */
        List<Song> mOriginaSongs = null;

        public MyFilter(ArrayList<Song> myList) {
            this.mOriginaSongs = myList;
        }

        @Override
        synchronized protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (mOriginaSongs == null) {
                mOriginaSongs = new ArrayList<Song>();
            }
            Log.d(TAG, "contacts original size: " + mOriginaSongs.size());
            Log.d(TAG, "contacts copy size: " + copySongs.size());

            // An empty prefix restores the full snapshot. A non-empty prefix is matched against
            // the snapshot too, so a wider or different prefix finds every matching song.
            if (prefix == null || prefix.length() == 0) {
                results.values = copySongs;
                results.count = copySongs.size();
            } else {
                String prefixString = prefix.toString();

                final int count = mOriginaSongs.size();

                final ArrayList<Song> newValues = new ArrayList<Song>();

                for (int i = 0; i < count; i++) {
                    final Song song = mOriginaSongs.get(i);
                    final String songTitle = song.getTitle();
                    // Matching is case-sensitive: prefix "Lo" keeps "Love Story" by its title and
                    // "My Love" by its second word, but not "my love".
                    if (songTitle.startsWith(prefixString)) {
                        // reference is stored into array list
                        newValues.add(song);
                    } else {
                        final String[] words = songTitle.split(" ");
                        final int wordCount = words.length;
                        for (int k = 0; k < wordCount; k++) {
                            final String word = words[k];
                            if (word.startsWith(prefixString)) {
                                newValues.add(song);
                                break;
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            Log.d(TAG, "contacts filter results size: " + results.count);
            return results;
        }

        @Override
        synchronized protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the UI thread; the results replace the contents of the backing list in place
            // and leave copySongs untouched.
            songArrayList.clear();
            songArrayList.addAll((ArrayList<Song>) results.values);
            Log.d(TAG, "publish contacts filter results size: " + results.count);
            // An empty result invalidates the data set instead, which does not pass through the
            // overridden notifyDataSetChanged.
            if (results.count > 0) {
                notiyfyByFilter = true;
                notifyDataSetChanged();
                notiyfyByFilter = false;
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Calls from outside the filter treat songArrayList as the new full list, so a call made
        // while a filter is applied makes the filtered rows the snapshot.
        if (!notiyfyByFilter) {
            copySongs.clear();
            copySongs.addAll(songArrayList);
        }
    }

}
