package ca.solredor.staffapp.MapsDirectives;

/**
 * A route's travel time as the directions service gives it: shown text and seconds.
 */
public class Duration {
    public String text;
    public int value;

    public Duration(String text, int value) {
        this.text = text;
        this.value = value;
    }
}
