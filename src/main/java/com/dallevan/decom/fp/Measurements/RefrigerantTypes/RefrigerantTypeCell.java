/*
 * Wraps one inflated refrigerant-type row view, looking up its refrigerant_type_txt label once so
 * the adapter can style and fill it.
 */
package com.dallevan.decom.fp.Measurements.RefrigerantTypes;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dallevan.decom.fp.R;

public class RefrigerantTypeCell {
    TextView refrigerant_type_txt = null;
    View refrigerantTypeCell;
    Context context;

    public RefrigerantTypeCell(View view, Context context) {

        this.refrigerantTypeCell = view;
        this.refrigerant_type_txt = (TextView) refrigerantTypeCell.findViewById(R.id.refrigerant_type_txt);
        this.context = context;
    }
}
