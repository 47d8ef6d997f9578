package com.lanvebex.platform.server;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import matrix.db.Store;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Stand-in for the platform's web server: fills the in-memory database from data files (setting
 * "data", default the host-data.json beside this stand-in), then serves the JAX-RS application
 * named on the command line at its @ApplicationPath, and the index service at /cvservlet, on the
 * port of setting "port" (default 8080).
 */
public final class HostServer
{
	private HostServer()
	{
	}

	public static void main(String[] args) throws Exception
	{
		loadData();
		start(args[0], Integer.getInteger("port", 8080)).join();
	}

	/**
	 * Fills the store from the data files of setting "data" (comma-separated, loaded in order),
	 * else from host-data.json.
	 */
	public static void loadData() throws IOException
	{
		String data = System.getProperty("data");
		if (data == null)
		{
			try (Reader reader = new InputStreamReader(HostServer.class.getResourceAsStream("/host-data.json"), StandardCharsets.UTF_8))
			{
				Store.load(reader);
			}
			return;
		}
		for (String file : data.split(","))
		{
			try (Reader reader = Files.newBufferedReader(Paths.get(file.trim())))
			{
				Store.load(reader);
			}
		}
	}

	/**
	 * Starts serving the application class of the given name, on the given port (0 for any free
	 * one), over what the store holds.
	 */
	@SuppressWarnings("unchecked")
	public static Server start(String applicationClassName, int port) throws Exception
	{
		Class<? extends Application> application = (Class<? extends Application>) Class.forName(applicationClassName);
		ServletContextHandler handler = new ServletContextHandler();
		handler.setContextPath("/");
		handler.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplicationClass(application))),
				application.getAnnotation(ApplicationPath.class).value() + "/*");
		handler.addServlet(new ServletHolder(new IndexServlet()), "/cvservlet/*");
		Server server = new Server(port);
		server.setHandler(handler);
		server.start();
		return server;
	}
}
