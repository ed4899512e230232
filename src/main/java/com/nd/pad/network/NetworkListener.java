/*
 * Contract to reset state and apply added and dropped subscription names.
 */
package com.nd.pad.network;

import java.util.Set;

public interface NetworkListener {

	void reset();

	void updateSubscriptions(Set<String> toSubscribe, Set<String> toDiscard);
}
