// Stand-in for the org.aldan3 framework's front controller, written from the poll's own calls.
package org.aldan3.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;

/**
 * Runs the page service named by the request path, a new instance for each request.
 * Init parameter "services": the package of the service classes.
 * The views are FreeMarker templates in /WEB-INF/view.
 */
public class FrontController extends HttpServlet {
	Configuration views;

	@Override
	public void init() {
		views = new Configuration(Configuration.VERSION_2_3_34);
		views.setServletContextForTemplateLoading(getServletContext(), "/WEB-INF/view");
		views.setOutputFormat(HTMLOutputFormat.INSTANCE);
		DefaultObjectWrapperBuilder wrapper = new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_34);
		wrapper.setExposeFields(true);
		views.setObjectWrapper(wrapper.build());
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		BasePageService service;
		try {
			service = (BasePageService) Class.forName(getInitParameter("services") + "." + req.getServletPath().substring(1))
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		}
		service.req = req;
		service.resp = resp;
		service.frontController = this;
		service.serve();
	}
}
