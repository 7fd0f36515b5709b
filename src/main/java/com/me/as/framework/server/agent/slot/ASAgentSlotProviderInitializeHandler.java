/*
 * Lets a configured class decide how the shared slot provider is created.
 */
package com.me.as.framework.server.agent.slot;

/**
 * Builds the shared ASAgentSlotProvider. The implementation is chosen by the
 * AS_AGENTSLOT_INIT_HANDLER key through ASApiFactoryProvider.getAgentSlotInitHandler.
 */
public interface ASAgentSlotProviderInitializeHandler {
	ASAgentSlotProvider initializationHandler(ASAgentSlotProvider slotProvider);
}
