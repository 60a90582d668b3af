/*
 * Reads, for one id, an optional OSGi filter and a list of named target choices from properties
 * under a fixed key prefix. Each key is looked up in the blueprint's local properties first, then
 * in the property service for the given scope, and a warning is logged when neither has it.
 * isApplicableToThisOS matches the filter against the running platform's os, windowing system and
 * architecture.
 */
package com.privavik.pulse.client.common.shortcut.internal;

import com.privavik.pulse.client.common.shortcut.ShortcutActivator;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Platform;

public class TargetResolutionEnvironment {
	
	private static final String OPTIONS_PREFIX = "com.privavik.pulse.common.blueprint.resolve.options";
	private String filter;
	private List<EnvironmentChoice> choices = new ArrayList<EnvironmentChoice>();  
	
	public TargetResolutionEnvironment( ClientBlueprintProperties localProperties, PropertyScope scope, String id ) {
		// For id "x", the keys become OPTIONS_PREFIX followed by ".x.filter", ".x.choices" and
		// ".x.choice.<name>.target".
		String prefix = OPTIONS_PREFIX + "." + id + ".";
		this.filter = getProperty( localProperties, scope, prefix + "filter" );
		String choices = getProperty(  localProperties, scope, prefix + "choices" );
		if (choices != null) {
			// The value is a comma-separated list of choice names: "a,b" leads to lookups of
			// choice.a.target, choice.a.name and the same pair for b. Names are not trimmed, so
			// any spaces become part of the key.
			String[] asArray = choices.split( "," );
			for( String choice: asArray ) {
				String choicePrefix = prefix + "choice." + choice + ".";
				String target = getProperty(  localProperties, scope, choicePrefix + "target" );
				String name = getProperty(  localProperties, scope, choicePrefix + "name" );
				// A choice missing its target or its name is skipped; getProperty has already
				// logged the missing key.
				if (target != null && name != null) {
					this.choices.add( new EnvironmentChoice( target, name ) );
				}
			}
		}
		
	}
	
	private String getProperty( ClientBlueprintProperties localProperties, PropertyScope scope, String key ) {
		String result = localProperties.getProperty( key );
		if (result == null) {
			result = DelegatingPropertyService.getInstance().getStringProperty(  key, scope, null );
		}
		if (result == null) {
			Logger.getLogger( getClass().getName() ).log( Level.WARNING, "Could not find {0} in scope {1} or on the blueprint", new Object[]{ key, scope } );
		}
		return result;
	}

	public boolean isApplicableToThisOS() {
		// A missing or blank filter places no restriction, so every OS matches.
		if (filter == null || filter.trim().length() == 0)
			return true;
		
		@SuppressWarnings("all")
		Dictionary properties = new SortedProperties();
		// These keys are the names an OSGi filter expression can test, for example
		// (osgi.os=win32).
		properties.put( "osgi.os", Platform.getOS() );
		properties.put( "osgi.ws", Platform.getWS() );
		properties.put( "osgi.arch", Platform.getOSArch() );
		return ShortcutActivator.createFilter( getFilter() ).match( properties );
	}
	
	public String getFilter() {
		return filter;
	}
	
	public List<EnvironmentChoice> getChoices() {
		return choices;
	}
	
}
