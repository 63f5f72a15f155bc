/*
 * Stand-in for the browser's Java plug-in, which created the applet for a web page: it takes the
 * page's parameters as name=value arguments, hands them to GalvoBex through an AppletStub, and
 * calls init() and start() as the plug-in did.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import GalvoBex.GalvoBex;

@SuppressWarnings("deprecation")
public class AppletHost implements AppletStub {
	private final Map<String, String> parameters = new HashMap<String, String>();

	public static void main(String[] args) {
		AppletHost host = new AppletHost();
		for (String arg : args) {
			int equals = arg.indexOf('=');
			host.parameters.put(arg.substring(0, equals), arg.substring(equals + 1));
		}
		GalvoBex applet = new GalvoBex();
		applet.setStub(host);
		applet.init();
		applet.start();
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
