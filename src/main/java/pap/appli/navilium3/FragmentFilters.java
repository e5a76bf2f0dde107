/*
 * Edits the global search filters: a year range set with two NumberPickers and one checkbox per
 * entry of CONST.CATEGORIES. Every widget starts from SearchParams.global. Reset copies the values
 * of a fresh SearchParams into the widgets only. Apply writes the widget values back into
 * SearchParams.global, returns to the previous screen and calls applyFilters on the parent.
 * Because parent is cast to FragmentMap, this screen must be pushed from that fragment.
 */
package pap.appli.navilium3;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class FragmentFilters extends PushedFragment {

    //region Basics
    @Override
    protected int getLayout() {
        return R.layout.fragment_filters;
    }

    public int getTitle() {
        return R.string.title_filters;
    }
    //endregion

    //region Fields
    LinearLayout cont_scroll;
    NumberPicker pick_year1, pick_year2;
    Button btn_reset, btn_apply;
    CheckBox cb_categories[];
    /**
     * Read once, when the fragment instance is created; it is the upper bound of both pickers.
     */
    int currentYear = DateTime.now().year;
    //endregion

    protected void initViews(Bundle savedInst) {
        super.initViews(savedInst);

        Utils.applyFontToAll(layout, Utils.getFontNavilium(getContext()));

        cont_scroll = layout.findViewById(R.id.cont_scroll);
        pick_year1 = layout.findViewById(R.id.pick_year1);
        pick_year2 = layout.findViewById(R.id.pick_year2);
        btn_reset = layout.findViewById(R.id.btn_reset);
        btn_apply = layout.findViewById(R.id.btn_apply);


        // setup year pickers
        pick_year1.setMinValue(CONST.YEAR_START);
        pick_year1.setMaxValue(currentYear);
        // Without wrapping, scrolling past the current year stops there instead of rolling back to
        // CONST.YEAR_START.
        pick_year1.setWrapSelectorWheel(false);
        pick_year1.setValue(SearchParams.global.year1);

        pick_year2.setMinValue(CONST.YEAR_START);
        pick_year2.setMaxValue(currentYear);
        pick_year2.setWrapSelectorWheel(false);
        pick_year2.setValue(SearchParams.global.year2);

        // setup categories checkboxes
        cb_categories = new CheckBox[CONST.CATEGORIES.length];
        for (int i = 0; i < CONST.CATEGORIES.length; ++i) {
            // Each checkbox gets its own horizontal row, added to the scroll container with the
            // params below.
            LinearLayout layRow = new LinearLayout(getContext());
            layRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A 4 dp bottom margin converted to pixels and truncated, e.g. density 2.0 gives 8 px
            // and density 1.5 gives 6 px.
            params.setMargins(0, 0, 0, (int)(4 * getResources().getDisplayMetrics().density));
            cb_categories[i] = new CheckBox(getContext());
            Utils.applyTextAppearance(cb_categories[i], R.style.lbl_med);
            cb_categories[i].setTypeface(Utils.getFontNavilium(getContext()));
            cb_categories[i].setText(CONST.CATEGORIES[i]);
            cb_categories[i].setChecked(SearchParams.global.categories[i]);
            layRow.addView(cb_categories[i]);
            cont_scroll.addView(layRow, params);
        }


        // handle reset
        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset touches only the widgets, so SearchParams.global keeps its old values
                // until apply is pressed.
                SearchParams defaults = new SearchParams();
                pick_year1.setValue(defaults.year1);
                pick_year2.setValue(defaults.year2);
                for (int i = 0; i < CONST.CATEGORIES.length; ++i) {
                    cb_categories[i].setChecked(defaults.categories[i]);
                }
            }
        });

        // handle apply
        btn_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pickers are not tied to each other, so min and max put them in order:
                // picking 2015 then 2010 stores year1 2010 and year2 2015.
                SearchParams.global.year1 = Math.min(pick_year1.getValue(), pick_year2.getValue());
                SearchParams.global.year2 = Math.max(pick_year1.getValue(), pick_year2.getValue());
                for (int i = 0; i < CONST.CATEGORIES.length; ++i) {
                    // Categories are copied one by one into the existing global array rather than
                    // replacing it.
                    SearchParams.global.categories[i] = cb_categories[i].isChecked();
                }
                goBack();
                ((FragmentMap)parent).applyFilters();
            }
        });

    }
}
