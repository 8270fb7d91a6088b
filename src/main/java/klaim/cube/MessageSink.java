/*
 * Receives reported messages, each with optional string arguments.
 */
package klaim.cube;

public interface MessageSink {
	
	public void report(String message, String ... args);

}
