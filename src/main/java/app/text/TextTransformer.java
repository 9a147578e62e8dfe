/*
 * Abstract base whose subclasses map one input string to an output string.
 */
package app.text;

public abstract class TextTransformer {

    public abstract String transform(String input);
}
