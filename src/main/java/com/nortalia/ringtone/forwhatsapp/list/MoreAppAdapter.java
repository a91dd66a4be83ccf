/*
 * Binds each ModelMoreApp to a grid cell holding an icon and a title. getView reuses recycled
 * views through a ViewHolder stored under one tag key. It stores the bound model under a second
 * tag key, which the hosting fragment's click handler reads back. Each bind starts an
 * ImageLoadTask for the icon on the thread pool.
 */
package com.nortalia.ringtone.forwhatsapp.list;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.model.ModelMoreApp;
import com.nortalia.ringtone.forwhatsapp.network.ImageLoadTask;
import com.nortalia.ringtone.forwhatsapp.network.RequestConfig;

import java.util.List;

public class MoreAppAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The list is held by reference, so notifyDataSetChanged shows changes made to the caller's
     * list.
     */
    private List<ModelMoreApp> models;

    public MoreAppAdapter(Activity activity, List<ModelMoreApp> models) {
        this.activity = activity;
        this.models = models;
    }

    @Override
    public ModelMoreApp getItem(int position) {
        return models.get(position);
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; clicks find their item through the view tag instead of the id.
        return 0;
    }

    private class ViewHolder {
        private ImageView icon;
        private TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.signle_more_app, parent, false);
            holder.icon = convertView.findViewById(R.id.icon_more_app);
            holder.title = convertView.findViewById(R.id.title_more_app);
            convertView.setTag(R.id.id_setvewholder, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.id_setvewholder);
        }
        // This is set on every bind, not only on inflation, because a recycled view must carry the
        // model of its new position.
        convertView.setTag(R.id.id_set_itemmodel, getItem(position));
        holder.title.setTypeface(AppUtils.getTypeface(activity));
        holder.title.setText(getItem(position).getmTilte());
        // The storage prefix is joined directly to the item's image path: a prefix "base/" and a
        // path "a.png" give "base/a.png".
        String iconUrl = RequestConfig.getInstance().getStorage() + getItem(position).getmLinkImage();
        // A new load starts on every bind, including rebinds of recycled views.
        new ImageLoadTask(activity, holder.icon).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconUrl);

        return convertView;
    }

}
