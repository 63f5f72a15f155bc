/*
 * Stand-in for the JSObject class of a browser's Java plug-in, which gave an applet its page's
 * JavaScript window. Here each applet gets one window object whose "document" member is another
 * such object; members are kept in memory, and setMember prints "name = value" as the page's
 * console would.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class JSObject {
	private static final Map<Applet, JSObject> windows = new HashMap<Applet, JSObject>();
	private final Map<String, Object> members = new HashMap<String, Object>();

	public static synchronized JSObject getWindow(Applet applet) {
		JSObject window = windows.get(applet);
		if (window == null) {
			window = new JSObject();
			window.members.put("document", new JSObject());
			windows.put(applet, window);
		}
		return window;
	}

	public synchronized Object getMember(String name) {
		return members.get(name);
	}

	public synchronized void setMember(String name, Object value) {
		members.put(name, value);
		System.out.println(name + " = " + value);
	}
}
