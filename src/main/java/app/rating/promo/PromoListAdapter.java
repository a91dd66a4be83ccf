/*
 * Feeds promoted-app entries to a grid. Each cell is inflated once and its views are cached in a
 * holder stored as a view tag. On every bind the cell gets the entry's title, the configured text
 * color and an icon loaded asynchronously from the base URL plus the entry's image path. The bound
 * entry is also stored as a tag so that RateDialog's click handler can read it back.
 */
package app.rating.promo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.ImageLoadTask;
import app.image.ImageRequest;
import com.nortalia.ringtone.forwhatsapp.model.ModelMoreApp;
import app.model.RequestBuilder;

import java.util.List;

public class PromoListAdapter extends BaseAdapter {
    private RequestBuilder config;
    private List<ModelMoreApp> items;
    private String baseUrl;

    public PromoListAdapter(RequestBuilder requestBuilder, List<ModelMoreApp> infoList, String imageBaseUrl) {
        this.config = requestBuilder;
        this.items = infoList;
        this.baseUrl = imageBaseUrl;
    }

    /**
     * Leaves the layout's own color in place when the config holds the UNSET marker.
     */
    private void applyTextColor(TextView textView) {
        if (config.getTextColor() != RequestBuilder.UNSET) {
            textView.setTextColor(config.getTextColor());
        }
    }

    @Override
    public ModelMoreApp getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0; clicks are resolved through the entry tag instead.
        return 0;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        ItemHolder holder;
        // A recycled view already carries its holder under holderTag, so inflation and view
        // lookups happen only for new cells.
        if (itemView == null) {
            holder = new ItemHolder();
            itemView = LayoutInflater.from(config.getContext()).inflate(LayoutRes.layoutItem, parent, false);
            holder.icon = itemView.findViewById(IdRes.itemIcon);
            holder.title = itemView.findViewById(IdRes.itemTitle);
            itemView.setTag(IdRes.holderTag, holder);
        } else {
            holder = (ItemHolder) itemView.getTag(IdRes.holderTag);
        }
        // Retagged on every bind because a recycled cell may have shown another entry; onItemClick
        // reads this tag.
        itemView.setTag(IdRes.itemTag, getItem(position));
        holder.title.setText(getItem(position).getmTilte());
        applyTextColor(holder.title);
        final String url = baseUrl + getItem(position).getmLinkImage();
        ImageRequest request = ImageRequest.create(config.getContext(), holder.icon);
        request.setLabel(config.getClass().getPackage().getName());
        ImageLoadTask.create(request).execute(url);
        return itemView;
    }

    private class ItemHolder {
        private ImageView icon;
        private TextView title;
    }
}
