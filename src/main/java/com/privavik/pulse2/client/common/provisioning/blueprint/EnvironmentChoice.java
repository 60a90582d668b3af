package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * One environment a blueprint can resolve for: a display name and a target of comma-separated
 * key=value pairs, e.g. "osgi.os=linux,osgi.arch=x86_64".
 */
public class EnvironmentChoice {

	private final String target;
	private final String name;

	/**
	 * Target comes first, then name; both are Strings, so swapping them still compiles.
	 */
	public EnvironmentChoice(String target, String name) {
		this.target = target;
		this.name = name;
	}

	public String getTarget() {
		return target;
	}

	public String getName() {
		return name;
	}
}
