/*
 * Callback for the slot settings: one call when registered, then one per settings update.
 */
package com.me.as.framework.server.agent.slot;

import com.me.as.framework.server.agent.slot.bean.ASAgentSlotInfoBean;

/**
 * Told of the slot settings when it is added and whenever they change.
 */
public interface ASAgentSlotMetaInfoModifiedListener {
	void metadataInfoModified(ASAgentSlotInfoBean agentSlotInfoBean) throws Exception;
}
