/*
 * Wraps one inflated refrigerant-type row, looking up its label text view once so the adapter can
 * set the row's text; the context is kept alongside.
 */
package com.dallevan.decom.DataLogging.refrigerantType;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dallevan.decom.R;

public class RefrigerantTypeCell {
    View refrigerantTypeCell = null;
    TextView refrigerant_type_txt = null;
    Context context;
    public RefrigerantTypeCell(View view, Context context){
        refrigerantTypeCell = view;
        refrigerant_type_txt = (TextView) view.findViewById(R.id.refrigerant_type_txt);
        this.context = context;
    }
}
