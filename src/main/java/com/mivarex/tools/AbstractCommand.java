/*
 * Holds the state every command shares: the verbosity count and product path set from the command
 * line, the command name that prefixes messages, and one CookieManager that every HttpClient from
 * newClient uses. getProductDir finds the product lazily by scanning platform-specific parent
 * directories and caches the result in product. newClient asks isSecure, which subclasses may
 * override, whether to install a permissive TLS setup.
 */
package com.mivarex.tools;

import java.io.IOException;
import java.net.CookieManager;
import java.net.Socket;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang3.SystemUtils;

import picocli.CommandLine;

public abstract class AbstractCommand {

	/**
	 * Picocli adds one element per -v, so the array length is the verbosity level; -vv gives
	 * length 2.
	 */
	@CommandLine.Option(names = { "-v", "--verbose" }, description = "Verbose mode. Helpful for troubleshooting. Multiple -v options increase the verbosity.")
	protected boolean[] verbose = new boolean[0];

	@CommandLine.Option(names = { "-P", "--product" }, description = "The path to the product. If not provided, will be auto-detected.")
	protected Path product = null;

	private String commandName;
	/**
	 * Shared by every client from newClient, so a cookie stored once is sent on later requests.
	 */
	protected CookieManager cookies;

	protected AbstractCommand(String commandName) {
		this.commandName = commandName;
		cookies = new CookieManager();
	}

	public boolean[] getVerbose() {
		return verbose;
	}

	public void setVerbose(boolean[] verbose) {
		this.verbose = verbose;
	}

	public Path getProduct() {
		return product;
	}

	public void setProduct(Path product) {
		this.product = product;
	}

	protected void debug(int threshold, String message, Object... args) {
		// Prints only when at least threshold -v flags were given: threshold 1 needs -v, and
		// threshold 2 needs -vv.
		if (verbose.length >= threshold)
			System.out.println(String.format(getCommandName() + ": " + message, args));
	}

	protected final String getCommandName() {
		return commandName;
	}

	protected void error(String message, Object... args) {
		System.err.println(String.format(getCommandName() + ": " + message, args));
	}

	protected Path getProductDir() throws IOException {
		// Auto-detection runs only when --product was not given, and the first match is cached in
		// product.
		if (product == null) {
			for (Path dp : getProductsDir()) {
				debug(1, "Listing %s", dp);
				// Files.list throws if a parent directory is missing, which ends the search
				// instead of moving on to the next parent.
				try (Stream<Path> stream = Files.list(dp)) {
					Path first = stream.filter(f -> {
						debug(2, "Checking %s", f);
						// A product directory is recognised by containing conf/api.cookie, the
						// file getCookie later reads.
						return Files.exists(f.resolve("conf").resolve("api.cookie"));
					}).findFirst().orElse(null);
					if (first == null)
						continue;
					else {
						product = first;
						debug(1, "Found at %s", product);
						return product;
					}
				}
			}

			// Reached only when no listed parent directory holds a matching child.
			throw new IOException("Could not find product. Try specifying path to product using --product argument");
		}
		return product;
	}

	protected List<Path> getProductsDir() {
		if (SystemUtils.IS_OS_WINDOWS) {
			// The lists are searched in order, so on Windows a match directly under Program Files
			// wins over one under the second entry.
			return Arrays.asList(Paths.get("C:/Program Files"), Paths.get("C:/Program Files/MivaRex"));
		} else if (SystemUtils.IS_OS_MAC_OSX) {
			return Arrays.asList(Paths.get("/Applications"));
		} else {
			return Arrays.asList(Paths.get("/opt"));
		}
	}

	public boolean isSecure() {
		return true;
	}

	protected HttpClient newClient() throws NoSuchAlgorithmException, KeyManagementException {
		HttpClient.Builder builder = HttpClient.newBuilder();
		// When isSecure is false, the client gets a trust manager whose checks accept any chain,
		// and a null endpoint identification algorithm turns off hostname matching.
		if (!isSecure()) {
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, new TrustManager[] { new X509ExtendedTrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return null;
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
						throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
						throws CertificateException {
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
						throws CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
						throws CertificateException {
				}
			} }, new SecureRandom());

			SSLParameters sslParameters = new SSLParameters();
			sslParameters.setEndpointIdentificationAlgorithm(null);
			builder.sslParameters(sslParameters);
			builder.sslContext(sslContext);
		}
		// This is how the session cookie stored by getSession reaches later requests.
		builder.cookieHandler(cookies);
		return builder.build();
	}
}
