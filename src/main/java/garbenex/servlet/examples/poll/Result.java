package garbenex.servlet.examples.poll;

/**
 * A simple example of Application service
 * The Result service displays the results of the poll
 * submitted by the visitors.
 */
public class Result extends Voter {

	@Override
	protected Object doControl() {
		// Result only shows the view inherited from Voter; a request that would record votes fails
		// instead.
		throw new IllegalAccessError("No control functionality provided by the service");
	}

	@Override
	public boolean isPublic() {
		// Open to everyone, unlike Voter, which shuts out visitors holding a vote cookie.
		return true;
	}

	@Override
	protected String getSubmitPage() {
		// Leads to getUnauthorizedPage, which throws.
		return getUnauthorizedPage();
	}

	@Override
	protected String getUnauthorizedPage() {
		throw new IllegalAccessError("Check authorization mechanism settings");
	}

	@Override
	public boolean isThreadFriendly() {
		return true;
	}

	/**
	 * Produces the desired back-up name for this classes instances
	 */
	@Override
	public String getPreferredServiceName() {
		return "Result";
	}
	
}
