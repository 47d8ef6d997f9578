package com.lanvebex.alternatemanagement.rest.v1;

import com.lanvebex.alternatemanagement.rest.v1.common.AlternateManagementWebServiceModeler;
import com.lanvebex.platform.server.HostServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.db.Store;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.BeforeAll;

/**
 * Serves the REST application on the platform stand-in, once for all tests, on a free port, over
 * the seed data; each test adds data of its own.
 */
abstract class RestTestBase
{
	/** An answer of the server: its HTTP status and JSON body. */
	record Answer(int status, JsonObject json)
	{
	}

	static int								port;
	private static final HttpClient			client	= HttpClient.newHttpClient();
	private static final AtomicInteger		counter	= new AtomicInteger();

	@BeforeAll
	static synchronized void startServer() throws Exception
	{
		if (port == 0)
		{
			HostServer.loadData();
			port = ((ServerConnector) HostServer.start(AlternateManagementWebServiceModeler.class.getName(), 0).getConnectors()[0]).getLocalPort();
		}
	}

	/**
	 * Loads a data file's text into the store, each "@" replaced by a prefix of its own, so that its
	 * ids are new; returns that prefix.
	 */
	static String load(String data)
	{
		String prefix = "T" + counter.incrementAndGet() + "-";
		Store.load(new StringReader(data.replace("'", "\"").replace("@", prefix)));
		return prefix;
	}

	/**
	 * POSTs a JSON body (single quotes stand for double ones) to an endpoint of the application, with
	 * the given header name and value pairs.
	 */
	static Answer post(String endpoint, String body, String... headers) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/resources/v1/alternateManagement/" + endpoint))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.replace("'", "\"")));
		for (int i = 0; i < headers.length; i += 2)
		{
			request.header(headers[i], headers[i + 1]);
		}
		HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		return new Answer(response.statusCode(), Json.createReader(new StringReader(response.body())).readObject());
	}
}
