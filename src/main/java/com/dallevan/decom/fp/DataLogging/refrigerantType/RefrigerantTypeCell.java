/*
 * Wraps one inflated refrigerant row, looking up its text view once so the adapter can style it
 * and set its text.
 */
package com.dallevan.decom.fp.DataLogging.refrigerantType;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dallevan.decom.fp.R;

public class RefrigerantTypeCell {

    Context context = null;
    View refrigerantTypeCell = null;
    TextView refrigerant_type_txt = null;

    public RefrigerantTypeCell(View refrigerantTypeCell, Context context){
        this.refrigerantTypeCell = refrigerantTypeCell;
        this.refrigerant_type_txt = this.refrigerantTypeCell.findViewById(R.id.refrigerant_type_txt);
        this.context = context;
    }


}
