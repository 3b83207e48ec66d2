/*
 * Binds a list of Town objects to rows of R.layout.list_item, showing each town's name and an icon
 * loaded from a URL built from the town id. getView reuses recycled rows through a ViewHolder kept
 * in the row's tag, so the child views are looked up only when a row is first inflated.
 */
package com.velrozo.muell.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.helper.ContextHelper;

import java.util.List;

public class TownListAdapter extends ArrayAdapter<Town> {
    /**
     * Kept so getView can fetch the LayoutInflater service for new rows.
     */
    private final Context context;

    public TownListAdapter(@NonNull Context mContext,
                           int layout_resource,
                           @NonNull List<Town> objects) {
        super(mContext, layout_resource, objects);
        context = mContext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        final Town item = getItem(position);

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null convertView means there is no recycled row to reuse, so a fresh row is inflated
        // and its child views are cached once.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item, null);

            holder = new ViewHolder();

            holder.txtTitle = convertView.findViewById(R.id.title);
            holder.imageView = convertView.findViewById(R.id.icon);

            // Storing the holder in the tag lets the else branch cast it back, which works because
            // every row passed back in was inflated here.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtTitle.setText(item.getName());

        // Image url
        String image_url = "https://app.binapp.example/img/towns/2/" + item.getId() + ".png";

        ImageLoader imageLoader = ImageLoader.getInstance();
        // The image loads asynchronously into the holder's ImageView, so a recycled row is given
        // the new town's URL on every bind.
        imageLoader.displayImage(image_url, holder.imageView, ContextHelper.userimgoptions);

        // The check mark is hidden on every bind, including recycled rows, so it never shows in
        // this list.
        convertView.findViewById(R.id.check).setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Caches a row's icon and title views so repeated binds skip findViewById.
     */
    private class ViewHolder {
        ImageView imageView;
        TextView txtTitle;
    }
}
