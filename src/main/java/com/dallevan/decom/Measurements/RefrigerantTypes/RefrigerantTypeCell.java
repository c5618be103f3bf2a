/*
 * Holds one inflated refrigerant-type row view, its text view (found by id once in the
 * constructor) and the context it was built with.
 */
package com.dallevan.decom.Measurements.RefrigerantTypes;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dallevan.decom.R;

public class RefrigerantTypeCell {
    View refrigerantTypeCell = null;
    TextView refrigerant_type_txt = null;
    Context context;

    public RefrigerantTypeCell(View view, Context context)
    {
        this.refrigerantTypeCell = view;
        refrigerant_type_txt = (TextView)view.findViewById(R.id.refrigerant_type_txt);
        this.context = context;
    }
}
