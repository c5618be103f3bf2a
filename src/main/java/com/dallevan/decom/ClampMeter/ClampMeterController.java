/*
 * Callback that takes clamp meter tags as a single string.
 */
package com.dallevan.decom.ClampMeter;

import java.io.Serializable;

/**
 * Receives clamp meter tags.
 */
public interface ClampMeterController extends Serializable {
	public void onClampMeterTagsReceived(String tags);
}
