package com.lanvebex.platform.restServices;

import jakarta.ws.rs.core.Application;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the platform's REST modeler: a JAX-RS application that exposes exactly the classes
 * of getServices().
 */
public abstract class ModelerBase extends Application
{
	public abstract Class<?>[] getServices();

	@Override
	public Set<Class<?>> getClasses()
	{
		return new LinkedHashSet<>(List.of(getServices()));
	}
}
