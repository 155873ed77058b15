// Stand-in for the org.aldan3 framework's page service, written from the poll's own calls.
package org.aldan3.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import freemarker.template.TemplateException;

/**
 * A page service: one instance serves one request, run by the front controller.
 */
public abstract class BasePageService {
	protected HttpServletRequest req;
	protected HttpServletResponse resp;
	protected FrontController frontController;

	protected abstract Object doControl();

	protected abstract Object getModel();

	protected abstract String getViewName();

	protected abstract String getSubmitPage();

	protected abstract String getUnauthorizedPage();

	public abstract boolean isPublic();

	public abstract boolean isThreadFriendly();

	public abstract boolean isThreadSafe();

	public abstract String getPreferredServiceName();

	public abstract Object getServiceProvider();

	protected abstract boolean useLabels();

	protected boolean canCache() {
		return false;
	}

	/**
	 * @return the index-th value of the parameter, or the default when it is absent or empty
	 */
	protected String getStringParameterValue(String name, String defaultValue, int index) {
		String[] values = req.getParameterValues(name);
		if (values == null || index >= values.length || values[index].isEmpty()) {
			return defaultValue;
		}
		return values[index];
	}

	protected void log(String message, Throwable t) {
		frontController.log(message, t);
	}

	void serve() throws IOException, ServletException {
		if (!isPublic()) {
			resp.sendRedirect(getUnauthorizedPage());
			return;
		}
		if ("POST".equals(req.getMethod())) {
			doControl();
			resp.sendRedirect(getSubmitPage());
			return;
		}
		if (!canCache()) {
			resp.setHeader("Cache-Control", "no-cache");
		}
		Object model = getModel();
		String viewName = getViewName();
		if (viewName != null) {
			resp.setContentType("text/html; charset=UTF-8");
			try {
				frontController.views.getTemplate(viewName).process(model, resp.getWriter());
			} catch (TemplateException e) {
				throw new ServletException(e);
			}
		}
	}
}
