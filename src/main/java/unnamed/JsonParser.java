/*
 * Turns a response string into T for the JSON request classes.
 */
package unnamed;

public interface JsonParser<T> {
	public T parse(String jsonString);
}
