/*
 * Serializable callback that receives clamp meter tag strings.
 */
package com.dallevan.decom.fp.ClampMeter;

import java.io.Serializable;

public interface ClampMeterController extends Serializable{
   void onClampMeterTagsReceived(String _tag);
}
