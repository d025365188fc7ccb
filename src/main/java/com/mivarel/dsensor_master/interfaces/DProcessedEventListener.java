/*
 * Callback interface that receives a DSensorEvent whenever a processed value changes.
 */
package com.mivarel.dsensor_master.interfaces;

import com.mivarel.dsensor_master.DSensorEvent;

public interface DProcessedEventListener {
    void onProcessedValueChanged(DSensorEvent event);
}
