package com.jalsavex.testframework.h2;

import java.util.Map;

/** Entity-Klassen mit dem SQL-Skript ihrer Tabelle, in der Reihenfolge der Map.
 */
public class ResourceList {
	private final Map<String, String> resources;

	public ResourceList(Map<String, String> resources) {
		this.resources = resources;
	}

	public Map<String, String> getResources() {
		return this.resources;
	}
}
