package unnamed;

/**
 * A field of an ad page's form, sent when the form is submitted
 */
public interface FormField {
    String getName();

    String getValue();
}
