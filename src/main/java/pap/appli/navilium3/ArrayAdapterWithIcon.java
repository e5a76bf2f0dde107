/*
 * Adapter for a dialog list in which each label from items is drawn in the platform's
 * select_dialog_item row, with icons[position] as its left drawable.
 */
package pap.appli.navilium3;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * A list of labels, each with its icon on the left (icons[i] goes with items[i]).
 */
class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private final Integer[] icons;

    ArrayAdapterWithIcon(Context context, String[] items, Integer[] icons) {
        super(context, android.R.layout.select_dialog_item, items);
        this.icons = icons;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text = view.findViewById(android.R.id.text1);
        // icons must be at least as long as items, since each row indexes it by its position.
        text.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
        // Gap of 12 density-independent pixels between icon and text: on a screen of density 2
        // this is 24 px.
        text.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
        return view;
    }
}
