package garbenex.servlet.examples.poll;

/**
 * A simple example of Application service
 * The Choices service displays the results of the poll,
 * as entered by users.
 */
public class Choices extends Result {

	/**
	 * Produces the desired back-up name for this classes instances
	 */
	@Override
	public String getPreferredServiceName() {
		// Only the service name differs from Result, whose behaviour is inherited unchanged.
		return "Choices";
	}
	
}
