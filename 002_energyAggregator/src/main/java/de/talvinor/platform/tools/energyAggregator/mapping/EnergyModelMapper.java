/*
 * Defines the contract for turning one source measurement into one update for the served model.
 */
package de.talvinor.platform.tools.energyAggregator.mapping;

import de.talvinor.platform.tools.energyAggregator.model.MachineEnergyMeasurement;
import de.talvinor.platform.tools.energyAggregator.model.MappedModelUpdate;

public interface EnergyModelMapper {
	MappedModelUpdate map(MachineEnergyMeasurement measurement);
}
