/*
 * Mutable holder of two string-keyed maps: a list of servers per key and a version string per key.
 * Both start empty, and the setters keep the caller's map object itself, so changes through either
 * reference are shared.
 */
package be.mt.corelib.model;

import java.util.HashMap;
import java.util.List;

public class OspreyServerList {

	private HashMap<String, List<String>> servers;
	private HashMap<String, String> versions;
	
	public OspreyServerList() {
		servers = new HashMap<String, List<String>>();
		versions = new HashMap<String, String>();
	}
	
	public HashMap<String, List<String>> getServers() {
		return servers;
	}
	
	public void setServers(HashMap<String, List<String>> l) {
		this.servers = l;
	}

	public HashMap<String, String> getVersions() {
		return versions;
	}

	public void setVersions(HashMap<String, String> versions) {
		this.versions = versions;
	}
	
}
