package com.garsazo;

/**
 * Lets the class named by "hook" in gmg/config.xml keep the links it handles itself.
 */
public interface GMGUrlHook {
	/**
	 * True means the hook keeps the link itself; false leaves it to the usual routing.
	 */
	boolean overrideURL(String url);
}
