/*
 * A maintenance service that has Guava's Service start and stop lifecycle.
 */
package com.selleza.services;

import com.google.common.util.concurrent.Service;

public interface MaintenanceService extends Service {
}
