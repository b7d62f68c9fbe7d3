package app.linkage;

import java.io.Serializable;

// An object a MethodBridge3 calls into: it names the descriptor of its methods and learns its bridge.
interface BridgeTarget extends Serializable {
	TargetDescriptor getDescriptor();

	void setBridge(MethodBridge3 bridge);
}
