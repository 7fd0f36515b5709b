/*
 * Default creation strategy: builds a provider only when none is passed in.
 */
package com.me.as.framework.server.agent.slot;

public class ASAgentSlotProviderInitializeHandlerImpl implements ASAgentSlotProviderInitializeHandler {

	/**
	 * Given null, creates the provider and initializes it; a provider given is returned as it is.
	 */
	@Override
	public ASAgentSlotProvider initializationHandler(ASAgentSlotProvider slotProvider) {
		if (slotProvider == null) {
			slotProvider = new ASAgentSlotProvider();
			// Initialization happens only on this path, so a provider passed in is never
			// initialized again.
			slotProvider.initialize();
		}
		return slotProvider;
	}
}
