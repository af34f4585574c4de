package com.adventnet.wms.servercommon.components.net.servlet;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The URI to servlet registry. Each initialize adds its mappings to those already made; a servlet class is
 * instantiated once. An XML mapping file holds elements
 * {@code <url name="..." path="<uri>" module="..." submodule="..." class="<WCPServlet class>"/>} anywhere in it.
 */
public class WCPServletMapper {

	private static final Logger LOGGER = Logger.getLogger(WCPServletMapper.class.getName());

	private static final Map<String, URL> URLS = new ConcurrentHashMap<String, URL>();

	/**
	 * @param uriToClassName uri -> fully qualified WCPServlet class name
	 */
	public static void initialize(Properties uriToClassName) throws Exception {
		for (String uri : uriToClassName.stringPropertyNames()) {
			String className = uriToClassName.getProperty(uri).trim();
			add(new URL(className, uri, newServlet(className)));
		}
	}

	/**
	 * @param xmlFiles comma-separated paths of XML mapping files; null does nothing
	 */
	public static void initialize(String xmlFiles) throws Exception {
		if (xmlFiles == null) {
			return;
		}
		for (String xmlFile : xmlFiles.split(",")) {
			NodeList urls = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFile.trim())).getElementsByTagName("url");
			for (int i = 0; i < urls.getLength(); i++) {
				Element url = (Element) urls.item(i);
				add(new URL(url.getAttribute("name"), url.getAttribute("path"), url.getAttribute("module"), url.getAttribute("submodule"),
						newServlet(url.getAttribute("class"))));
			}
		}
	}

	private static WCPServlet newServlet(String className) throws Exception {
		for (URL url : URLS.values()) {
			if (url.getWcpServlet().getClass().getName().equals(className)) {
				return url.getWcpServlet();
			}
		}
		return (WCPServlet) Class.forName(className).getDeclaredConstructor().newInstance();
	}

	private static void add(URL url) {
		URLS.put(url.getPath(), url);
		LOGGER.info("WCPServletMapper--> uri=" + url.getPath() + " servlet=" + url.getWcpServlet().getClass().getName() + " module="
				+ url.getModule() + " submodule=" + url.getSubModule());
	}

	/**
	 * @return the servlet mapped to the uri, null when there is none
	 */
	public static WCPServlet getServlet(String uri) {
		URL url = URLS.get(uri);
		return url == null ? null : url.getWcpServlet();
	}

	public static String getModule(String uri) {
		URL url = URLS.get(uri);
		return url == null ? "default" : url.getModule();
	}

	public static String getSubModule(String uri) {
		URL url = URLS.get(uri);
		return url == null ? "default" : url.getSubModule();
	}
}
