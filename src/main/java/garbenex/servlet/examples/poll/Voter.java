package garbenex.servlet.examples.poll;

import java.util.HashMap;

import javax.servlet.http.Cookie;

import org.aldan3.servlet.BasePageService;

/**
 * A simple example of Application service
 * The Voter service enables recording of the votes.
 * The votes are recorded in the poll model and the visitor
 * is marked with a cookie, so one can vote only once.
 *  
 */
public class Voter extends BasePageService {

	/**
	 * Records the submitted vote(s) and the texts entered for them.
	 * The text parameter names are the vote titles, as set by the view.
	 */
	protected Object doControl() {
		PollModel model = getPollModel();
		boolean voted = false;
		String voteTitle;
		if (model.isMultiSelectable()) {
			int count = 0;
			// Reads every "vote" value by index until none is left; count++ advances after each
			// read, giving indexes 0, 1, 2.
			while ((voteTitle = getStringParameterValue("vote", null, count++)) != null) {
				model.addVote(voteTitle);
				// Parameter names are hardwired in view
				// View does that by looking into model
				model.addVoteChoice(voteTitle, getStringParameterValue(voteTitle, null, 0));
				voted = true;
			}
		} else {
			voteTitle = getStringParameterValue("vote", null, 0);
			// addVote ignores a null title, so only the text step needs the check.
			model.addVote(voteTitle);
			if (voteTitle != null) {
				model.addVoteChoice(voteTitle, getStringParameterValue(voteTitle, null, 0));
				voted = true;
			}	
		}
		if (voted) {
			// In multi-select mode voteTitle is null here, since the loop stopped on it.
			Cookie cookie = new Cookie(getCookieName(), voteTitle);
			// The cookie lasts the poll duration, given in seconds by PollModel.
			cookie.setMaxAge(model.getPollDuration());
			resp.addCookie(cookie);
		}
		return null;
	}

	@Override
	protected Object getModel() {
		HashMap<String, Object> result = new HashMap<String, Object>(1);
		result.put("model", getPollModel());
		return result;
	}

	private PollModel getPollModel() {
		return (PollModel) frontController.getServletContext().getAttribute(PollModel.MODEL_ATTR_NAME);
	}

	/**
	 * The view only lays out the parameters and the proposed values
	 */
	protected boolean useLabels() {
		return false;
	}

	/**
	 * A visitor who already has a vote cookie is not allowed to vote again
	 */
	public boolean isPublic() {
		return getCookie(getCookieName()) == null // This poll
				&& getCookie(COOKIE_NAME) == null; // Any general poll
	}
	
	/**
	 * Default cookie name set for the app, also the prefix
	 * of the cookie names of the particular polls
	 */
	private static final String COOKIE_NAME = "vote_cookie";

	protected String getSubmitPage() {
		return "Result";
	}

	protected String getUnauthorizedPage() {
		return getSubmitPage();
	}

	protected String getViewName() {
		// "Voter" gives "voter.htm"; subclasses get their view from their own service name, such
		// as "result.htm".
		return getPreferredServiceName().toLowerCase()+".htm";
	}

	public boolean isThreadFriendly() {
		return false;
	}

	public boolean isThreadSafe() {
		return true;
	}

	/**
	 * Produces the desired back-up name for this classes instances
	 */
	public String getPreferredServiceName() {
		return "Voter";
	}

	public Object getServiceProvider() {
		return this;
	}	
	
	protected Cookie getCookie(String cookieName) {
		Cookie result = null;
		Cookie[] cookies = req.getCookies();
		// getCookies returns null, not an empty array, when the request has no cookies.
		if (cookies == null) {
			return null;
		}
		for (Cookie nextCookie: cookies) {
			if (cookieName.equals(nextCookie.getName())) {
				result = nextCookie;
				break;
			}
		}
		return result;
	}

	protected String getCookieName() {
		// Set a cleared name, replace unnice things with underlines
		String encodedTitle = getPollModel().getTitle().replaceAll("[\\p{Punct}\\s]", "_");
		return COOKIE_NAME + encodedTitle;
	}
}
