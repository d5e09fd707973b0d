/**
 * A form item that is sent as name=value when its form is submitted.
 */
public interface FormField
{
    /**
     * The name and value sent as name=value.
     */
    public String getName();

    public String getValue();
}
