package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Arrays;
import java.util.List;

/**
 * A blueprint of the client, made from its requirements.
 */
public class ClientBlueprint {

	private final List<Object> requirements;

	public ClientBlueprint(Object... requirements) {
		// A fixed-size list backed by the argument array; no arguments give an empty list.
		this.requirements = Arrays.asList(requirements);
	}

	/**
	 * @return the requirement of the given class, or null when the blueprint has none
	 */
	public Object getMergedRequirement(Class<?> requirementClass) {
		// The first requirement in constructor order that is an instance of the class wins, and a
		// subclass instance counts as a match.
		for (Object requirement : requirements) {
			if (requirementClass.isInstance(requirement)) {
				return requirement;
			}
		}
		return null;
	}
}
