/*
 * Base class with three empty hooks that subclasses override as needed.
 */
package com.dradanor;

public class Callback {
	void process(String aParam) throws Exception {}; 
	void execute() throws Exception {};
	void reset() {};
}
