/*
 * Shows each Address of a list by its name in the shared list_item row, with that row's icon and
 * check mark hidden. WizardStep3 uses it for house numbers.
 */
package com.velrozo.muell.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.wizard.Address;

import java.util.List;

/**
 * Adapter for the street list in the wizard: each row shows the street name, without icon and
 * check mark.
 */
public class StreetListAdapter extends ArrayAdapter<Address> {
    /**
     * Kept so getView can reach the layout inflater.
     */
    private final Context context;

    public StreetListAdapter(@NonNull Context mContext,
                             int layout_resource,
                             @NonNull List<Address> objects) {
        super(mContext, layout_resource, objects);
        context = mContext;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The icon and check are hidden only when a row is inflated. A recycled row already has
        // them hidden, so each position only needs its title set.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item, null);
            convertView.findViewById(R.id.icon).setVisibility(View.GONE);
            convertView.findViewById(R.id.check).setVisibility(View.GONE);
        }

        ((TextView) convertView.findViewById(R.id.title)).setText(getItem(position).getName());

        return convertView;
    }
}
