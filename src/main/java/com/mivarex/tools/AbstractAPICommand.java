/*
 * Fixes the order every API command follows: an optional early exit, then the server URI, the auth
 * key read from disk, a session with its CSRF token, and finally the subclass's onCall.
 */
package com.mivarex.tools;

import java.net.URI;
import java.util.concurrent.Callable;

/**
 * Something that calls the product's API
 */
public abstract class AbstractAPICommand extends AbstractRemoteCommand implements Callable<Integer> {

	public AbstractAPICommand(String commandName) {
		super(commandName);
	}

	@Override
	public final Integer call() throws Exception {
		// Any non-null value ends the run with that exit code before any file or network access.
		Integer ret = onBeforeCall();
		if (ret != null)
			return ret;

		URI server = getURI();
		debug(1, "URL is %s", server);
		String cookie = getCookie();
		debug(1, "Cookie is %s", cookie);
		String csrf = getSession(server, cookie);
		debug(1, "CSRF token is %s", csrf);

		return onCall(server, csrf);
	}

	protected Integer onBeforeCall() throws Exception {
		return null;
	}

	protected abstract Integer onCall(URI server, String csrf) throws Exception;

}
