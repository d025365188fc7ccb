package com.mivarel.dsensor_master.interfaces;

import com.mivarel.dsensor_master.DProcessedSensorEvent;

/**
 * Listener interface to deliver {@link DProcessedSensorEvent}.
 */
public interface DSensorEventListener {

    /**
     * This method is invoked when the sensor value has changed. The new value of the sensor is
     * represented by the {@link DProcessedSensorEvent} of that particular sensor type.
     * @param dSensorType The type of sensor that has changed.
     * @param event {@link DProcessedSensorEvent} object that represents the processed sensor output.
     */
    void onDSensorChanged(int dSensorType, final DProcessedSensorEvent event);
}
