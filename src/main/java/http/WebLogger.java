/*
 * Sends JSON text by HTTP POST to one process-wide address, which can be replaced through the
 * setter at any time. Each post builds, uses and closes its own client.
 */
package http;

import java.io.IOException;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.io.CloseMode;

public class WebLogger {
	private static String serverAddress = "http://127.0.0.1:3700/log/";
	
	public static void setServerAddress(String address) {
		serverAddress = address;
	}
	
	public static String getServerAddress() {
		return serverAddress;
	}
	
	public static void post(String payload) {
		StringEntity entity = new StringEntity(
				payload,
	            ContentType.APPLICATION_JSON);
		
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		HttpPost request = new HttpPost(serverAddress);
		request.setEntity(entity);
		// try-with-resources closes the response before the finally block closes the client; I/O
		// failures are printed and never reach the caller.
		try (CloseableHttpResponse response = httpClient.execute(request)) {
			
			if (response.getCode() != 200) {
			}
			
		}
		catch (IOException ex) {		
			ex.printStackTrace();
		}
		finally {
			httpClient.close(CloseMode.GRACEFUL);
		}
	}
	
}
