/*
 * Shows a value as text in one shared TextItem, which every call reconfigures and returns.
 */
package unnamed;

public class RequestFactory
{
	private TextItem request = new TextItem();
	public RequestFactory() {
		request.clearColor(0);
	}
	
    /**
     * Every call returns the same component, so an earlier result changes when this is called
     * again.
     */
    public Component createRequest(Object value, boolean isHighlighted) {
    	request.setText(value.toString());
    	request.setFocused(isHighlighted);
        return request;
    }
}
