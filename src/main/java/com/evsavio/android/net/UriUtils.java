package com.evsavio.android.net;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

/**
 * Static helpers for building, appending to and parsing URI query strings, and for checking a
 * URI's scheme and host.
 */
public class UriUtils {

	public static URI appendQuery(URI uri, String query) {
		if (uri == null)
			throw new NullPointerException("uri cannot be null");
		if (query == null)
			throw new NullPointerException("query cannot be null");

		StringBuilder newUri = new StringBuilder();

		String scheme = uri.getScheme();
		if (scheme != null) {
			newUri.append(scheme).append(':');
		}

		String ssp = uri.getRawSchemeSpecificPart();
		if (ssp == null) {
			newUri.append('?');
		} else {
			newUri.append(ssp);
			// Is there a query already specified?
			int queryStart = ssp.indexOf('?');
			// No '?' yet, so one is added even for an empty query. An existing trailing '?' takes
			// the new query with no '&'.
			if (queryStart == -1) {
				newUri.append('?');
			} else if (query.length() > 0 && queryStart != ssp.length() - 1) {
				// Query already exists and we're adding to it, add ampersand
				// separator
				newUri.append('&');
			}
		}

		newUri.append(query);

		String fragment = uri.getRawFragment();
		if (fragment != null) {
			newUri.append('#').append(fragment);
		}

		// URI.create throws IllegalArgumentException if the joined text is not a valid URI, such
		// as a query with raw spaces.
		return URI.create(newUri.toString());
	}

	/**
	 * Constructs a query string given the passed in name/value pairs in
	 * <code>params</code>. Returns {@code null} if there are no pairs.
	 * 
	 * @param params
	 * @param encode
	 * @return
	 */
	public static String buildQuery(Collection<? extends NameValuePair> params, boolean encode) {
		if (params == null) {
			throw new NullPointerException("params cannot be null");
		}

		StringBuilder query = new StringBuilder();

		boolean hasTokens = false;
		try {
			// Pairs are joined in iteration order, and duplicate names are kept.
			for (NameValuePair param : params) {
				if (hasTokens) {
					query.append('&');
				} else {
					hasTokens = true;
				}
				String name = param.getName();
				// A null value is sent as an empty one.
				String value = (param.getValue() == null) ? "" : param.getValue();
				if (encode)
					name = URLEncoder.encode(name, "UTF-8");
				query.append(name).append('=');
				if (encode)
					value = URLEncoder.encode(value, "UTF-8");
				query.append(value);
			}
		} catch (UnsupportedEncodingException e) {
			// Every JVM supports UTF-8, so this checked exception is only wrapped.
			throw new RuntimeException(e);
		}

		return hasTokens ? query.toString() : null;
	}

	public static Bundle decodeQuery(String query) {
		Bundle parameters = new Bundle();

		if (query == null || query.equals("")) {
			return parameters;
		}

		// A pair with no '=' gets an empty value, and only the first '=' splits. A later duplicate
		// key overwrites the earlier one in the bundle.
		String[] keyValuePairs = query.split("&");
		for (String keyValuePair : keyValuePairs) {
			String[] keyAndValue = keyValuePair.split("=", 2);
			String key = URLDecoder.decode(keyAndValue[0]);
			final String value;
			if (keyAndValue.length > 1) {
				value = URLDecoder.decode(keyAndValue[1]);
			} else {
				// "foo=&bar=1"
				value = "";
			}
			parameters.putString(key, value);
		}

		return parameters;
	}

	/**
	 * Encodes all key/value pairs in the provided bundle.
	 * 
	 * @param parameters
	 * @return
	 */
	public static String encode(Bundle parameters) {
		// An empty or null bundle gives "", whereas buildQuery returns null when there are no
		// pairs.
		if (parameters == null)
			return "";

		StringBuilder sb = new StringBuilder();
		boolean hasTokens = false;
		for (String key : parameters.keySet()) {
			if (hasTokens) {
				sb.append('&');
			} else {
				hasTokens = true;
			}
			sb.append(URLEncoder.encode(key));
			sb.append('=');
			// A null value is sent as an empty one, and any other value as its text.
			Object value = parameters.get(key);
			sb.append(URLEncoder.encode((value == null) ? "" : value.toString()));
		}
		return sb.toString();
	}

	/**
	 * Returns {@code true} if the URI argument is ordinary, hierarchical
	 * {@code http} or {@code https} URI; {@code false} otherwise.
	 * 
	 * @param uri
	 * @return
	 */
	public static boolean isHttpUri(String uri) {
		if (uri == null) {
			throw new NullPointerException("Argument cannot be null");
		}
		try {
			URI u = URI.create(uri);
			// Relative URIs and opaque ones such as "mailto:x" are rejected. A malformed string is
			// caught below and also gives false.
			if (u.isAbsolute() && !u.isOpaque()) {
				String scheme = u.getScheme().toLowerCase();
				return scheme.equals("http") || scheme.equals("https");
			}
		} catch (Throwable t) {
		}
		return false;
	}

	/**
	 * Parses the query of the URI argument into a {@link Bundle}. If the URI
	 * has no query part, the returned bundle will be empty.
	 * 
	 * @throws URISyntaxException
	 *             if the argument is not a valid URI
	 */
	public static Bundle parseQuery(String uri) throws URISyntaxException {
		// The raw query is passed so that decodeQuery decodes it only once. A URI with no query
		// gives an empty bundle.
		return UriUtils.decodeQuery(new URI(uri).getRawQuery());
	}

	/**
	 * Returns {@code true} if the host component of the URI given as the first
	 * parameter matches one of the patterns in the second argument
	 * (whitelist). Otherwise, returns {@code false}.
	 * 
	 * Returns {@code false} if the URI is invalid.
	 * 
	 * @throws NullPointerException
	 *             if the first argument is {@code null}
	 */
	public static boolean uriMatchesHostWhitelist(String uri, Collection<Pattern> whitelist) {
		if (uri == null) {
			throw new NullPointerException("Argument URI cannot be null");
		}
		if (whitelist == null) {
			return false;
		}
		try {
			URI u = URI.create(uri);
			String host = u.getHost();

			if (host != null) {
				// The host is lowercased before matching, so patterns should be lowercase. find()
				// is unanchored: "foo" also matches "a.foo.net".
				host = host.toLowerCase();
				for (Pattern pattern : whitelist) {
					Matcher matcher = pattern.matcher(host);
					if (matcher.find()) {
						return true;
					}
				}
			}
		} catch (Throwable t) {
		}
		return false;
	}
}
