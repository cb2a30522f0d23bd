/*
 * Contract for a handler that takes a message and its id and returns a string.
 */
package cn.dornetec.framework.core.base;

public interface IMessageReceived {
	public String receive(String message,String messageId);
}
