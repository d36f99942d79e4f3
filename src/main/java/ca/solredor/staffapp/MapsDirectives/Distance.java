package ca.solredor.staffapp.MapsDirectives;

/**
 * A route's length as the directions service gives it: shown text and metres.
 */
public class Distance {
    public String text;
    public int value;

    public Distance(String text, int value) {
        this.text = text;
        this.value = value;
    }
}
