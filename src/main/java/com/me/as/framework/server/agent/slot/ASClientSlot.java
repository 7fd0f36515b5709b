/*
 * Mutable value holder whose fields are public and set directly.
 */
package com.me.as.framework.server.agent.slot;

/**
 * The slot picked for a resource: the minute slot's unique id, the second slot's id, and the
 * second slot's previous and new sub-second offsets in ms.
 */
public class ASClientSlot {
	public long minuteSlot;
	public long secondSlot;
	public long lastOfset;
	public long currOfset;
	public long resourceId;

	@Override
	public String toString() {
		// lastOfset is left out of the text.
		return "minuteSlot=" + minuteSlot + ";secondSlot=" + secondSlot + ";currOfset=" + currOfset + ";resourceId=" + resourceId;
	}
}
