package com.dallevan.decom.FPD;

/**
 * Some calls take boxed Integer or Float values while updateClampMeterValue takes its id as a
 * String.
 */
public interface LiveMeasurementController {

	/**
	 * Gets a string representation of the value for given measurement.
	 */
	String getValueForMeasurement(String measurement);

	/**
	 * Sets up all important information for a measurement, given its protection code (start and end)
	 * and connected probes.
	 *
	 * @param startProtC Lowest valid measurement value
	 * @param endProtC Highest valid measurement value
	 * @param probes Number of connected probes
	 */
	void enterMicronMode(Float startProtC, Float endProtC, Integer probes);

	/**
	 * Called when the controller should be translated to its original state.
	 */
	void leaveMicronMode(Integer id);

	/**
	 * Called when the state of the tool (connected vs. disconnected) changes and
	 * settings need to be made.
	 */
	boolean isToolConnected(int product, boolean connected, Integer id);

	/**
	 * Called to update calculated clampmeter values based on previous data.
	 */
	void updateClampMeterValue(String id);

	/**
	 * Updates a calculated value.
	 */
	void updateCalculatedValue(String type, String calculatedValue, String measure, Integer id);

	/**
	 * Function that processes possibly erroneous data.
	 */
	void errorMessageHandler(boolean linRegErrorBool, String linRegErrorStr, int probePairId);


}
