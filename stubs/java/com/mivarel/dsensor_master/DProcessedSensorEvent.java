// Stand-in for the DSensor library's processed event type, which no registry serves: the project's
// copy of the library's listener interfaces names it, and nothing calls a member of it.
package com.mivarel.dsensor_master;

public class DProcessedSensorEvent {
}
