/*
 * Supplies a dropdown with at most five ringtone suggestions fetched from RingtoneRepository for
 * the typed text, showing each by name in the app typeface. Android's Filter runs performFiltering
 * on a worker thread and publishResults on the UI thread. The two share suggestions and
 * searchQuery, which holds the last text fetched; setSearchQuery can preset it to mark a text as
 * already fetched.
 */
package com.nortalia.ringtone.forwhatsapp.list;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionAdapter extends BaseAdapter implements Filterable {
    private List<Ringtone> suggestions = new ArrayList<>();
    private Context context;
    private String searchQuery = "";
    private Typeface typeface;

    @Override
    public Ringtone getItem(int position) {
        return suggestions.get(position);
    }

    public SearchSuggestionAdapter(Context context) {
        this.context = context;
        typeface = AppUtils.getTypeface(context);
    }

    private List<Ringtone> searchRingtones(String query) {
        return RingtoneRepository.getSuggestions(query, 5);
    }

    /**
     * Presetting the query makes the next filter of the same text skip the fetch.
     */
    public void setSearchQuery(String query) {
        this.searchQuery = query;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence chars) {
                FilterResults filterResults = new FilterResults();
                // A repeat of the last fetched text fetches nothing and clears searchQuery: typing
                // ab fetches, filtering ab again returns empty results, and a third ab fetches
                // again.
                if (chars != null && chars.length() > 0 && !searchQuery.equals(chars.toString())) {
                    searchQuery = chars.toString();
                    List<Ringtone> result = searchRingtones(chars.toString());
                    filterResults.values = result;
                    filterResults.count = result.size();
                } else {
                    searchQuery = "";
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Empty results invalidate the dropdown but leave the previous suggestions list in
                // place.
                if (results != null && results.count > 0) {
                    suggestions = (List<Ringtone>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Reuses a recycled row when one is given and sets the name and typeface on every call.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View row = view;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.dropdown_item, viewGroup, false);
        }

        TextView tv = row.findViewById(R.id.item_name);
        Ringtone ring = getItem(position);
        tv.setText(ring.name());
        tv.setTypeface(typeface);
        return row;
    }
}
