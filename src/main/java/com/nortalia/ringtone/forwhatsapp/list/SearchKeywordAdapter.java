/*
 * Lists search keywords in a RecyclerView: row 0 shows its keyword in bold capitals, and rows 1 to
 * 3 show fixed labels. Binding rows 1 and 2 also records their keywords in the static
 * AppUtils.KEY_LATEST and AppUtils.KEY_TOP fields. Those fields are therefore set only once those
 * rows have been bound. A click tags the row view with the keyword at the holder's current
 * position, then passes the position and view to the registered OnKeywordClickListener.
 */
package com.nortalia.ringtone.forwhatsapp.list;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.ui.MyTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class SearchKeywordAdapter extends RecyclerView.Adapter<SearchKeywordAdapter.KeywordViewHolder> {

    /**
     * The list is held by reference; setKeywords swaps it and redraws every row.
     */
    private List<String> keywords;

    public SearchKeywordAdapter(List<String> keywords){
        this.keywords = keywords;
    }

    /**
     * Must be set before any row is clicked, because the click handler calls it without a null
     * check.
     */
    private OnKeywordClickListener listener;

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
        notifyDataSetChanged();
    }

    private String getKeyword(int location) {
        return keywords.get(location);
    }


    @Override
    public void onBindViewHolder(KeywordViewHolder holder, int position) {
        String keyword = getKeyword(position);
        boolean bold = false;
        // Label rows return early, so a recycled holder is first reset to the normal style.
        holder.nameView.setAllCaps(false);
        holder.nameView.setTypeface(null, Typeface.NORMAL);
        // Positions 1 to 3 show fixed labels instead of the keyword itself
        if( position == 0 ){
            bold = true;
        }else if( position == 1 ){
            holder.nameView.setText(R.string.top_new);
            // Binding publishes the keyword behind the "new" label through a static field, so its
            // value follows whichever list was bound last.
            AppUtils.KEY_LATEST = keyword;
            return;
        }else if( position == 2 ){
            AppUtils.KEY_TOP = keyword;
            holder.nameView.setText(R.string.top_downloads);
            return;
        }else if( position == 3 ){
            holder.nameView.setText(R.string.top_new_in_world);
            return;
        }
        // Only position 0 (bold, capitals) and positions 4 and above (normal style) reach this
        // point.
        holder.nameView.setAllCaps(bold);
        holder.nameView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        holder.nameView.setText(keyword);
    }

    @Override
    public KeywordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sigle_search_row, parent,false);
        return new KeywordViewHolder(v,this);
    }

    public void setOnKeywordClickListener(OnKeywordClickListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the adapter position and the clicked view, whose tag holds the keyword for that
     * position.
     */
    public interface OnKeywordClickListener {
        void onItemClick(int position, View v);
    }

    @Override
    public int getItemCount() {
        return keywords.size();
    }

    static class KeywordViewHolder extends RecyclerView.ViewHolder {
        private SearchKeywordAdapter adapter;

        private WeakReference<SearchKeywordAdapter> adapterRef;
        private MyTextView nameView;

        KeywordViewHolder(final View itemView, SearchKeywordAdapter adapter){
            super(itemView);
            adapterRef = new WeakReference<>(adapter);
            this.adapter = adapterRef.get();
            nameView = itemView.findViewById(R.id.search_name_keywork);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyword reaches the listener as the view's tag, alongside the position
                    // passed on the next line.
                    v.setTag(KeywordViewHolder.this.adapter.getKeyword(getAdapterPosition()));
                    KeywordViewHolder.this.adapter.listener.onItemClick(getAdapterPosition(), v);
                }
            });
        }
    }
}
