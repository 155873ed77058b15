/*
 * Serves files kept under /WEB-INF/classes by forwarding the request's path info to that folder
 * through the request dispatcher, after checking that the path does not climb out of it. A missing
 * or refused path, or a failed forward, gets a 404 reply. The control, submit and
 * unauthorized-page hooks throw, so the service only reads.
 */
package garbenex.servlet.examples.poll;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.aldan3.servlet.BasePageService;

/**
 * A simple example of Application service
 * The Image service displays static images,
 * stored in WEB-INF (out of reach of the direct web access)
 * 
 */
public class Image extends BasePageService {

	@Override
	protected Object doControl() {
		throw new IllegalAccessError("No control functionality provided by the service");
	}

	@Override
	public boolean isPublic() {
		return true;
	}

	@Override
	protected String getSubmitPage() {
		throw new IllegalAccessError("No submit page functionality provided by the service");
	}

	@Override
	protected String getUnauthorizedPage() {
		throw new IllegalAccessError("No unauthorized page functionality provided by the service");
	}

	@Override
	protected String getViewName() {
		return null;
	}

	@Override
	public boolean isThreadFriendly() {
		return true;
	}

	@Override
	public boolean isThreadSafe() {
		return true;
	}

	/**
	 * Produces the desired back-up name for this classes instances
	 */
	@Override
	public String getPreferredServiceName() {
		return "Image";
	}

	@Override
	public Object getServiceProvider() {
		return this;
	}

	@Override
	protected boolean canCache() {
		return true;
	}

	@Override
	protected boolean useLabels() {
		return false;
	}

	@Override
	protected Object getModel() {
		try {
			String pathInfo = req.getPathInfo();
			// Path info is null when the URL has nothing after the service mapping.
			if (pathInfo == null || !isWithinBase(pathInfo)) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return null;
			}
			req.getRequestDispatcher("/WEB-INF/classes" + pathInfo)
						.forward(req, resp);
			} catch (Exception e) {
				// Any failure, including one thrown by the forward, is logged and answered with
				// 404.
				log("Can't obtain resource: /WEB-INF/classes"+req.getPathInfo(), e);
				try {
					resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				} catch (IOException x) {
					// Ignore
				}
			}
		// The response is already written by the forward or by sendError.
		return null;
	}

	private static boolean isWithinBase(String path) {
		// Both slash kinds count as separators, and the ";params" part is cut before comparing.
		// For example, "/img/..;x/a.png" gives the segment "..;x", which becomes "..", so the
		// result is false.
		for (String segment : path.split("[/\\\\]")) {
			int semi = segment.indexOf(';');
			if (semi >= 0) {
				segment = segment.substring(0, semi);
			}
			if ("..".equals(segment)) {
				return false;
			}
		}
		return true;
	}
	
}
