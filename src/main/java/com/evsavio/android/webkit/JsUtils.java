package com.evsavio.android.webkit;

import com.evsavio.android.util.CollectionUtils;

import java.util.Arrays;

import org.json.JSONObject;

public class JsUtils {

    /**
     * Returns the JS script to execute a JS function with arguments
     *
     * example:
     *  Given the following inputs:
     *      functionSource = function(something, another, thing) { alert(JSON.stringify([something, another, thing])); };
     *      arguments = ['boom', 123, false];
     *
     *  Produces the following output:
     *      (function(something, another, thing) { alert(JSON.stringify([something, another, thing])); })('boom', 123, false)
     *
     * @param functionSource source of the function to invoke
     * @param arguments arguments to be passed in to the function; they are joined with commas as given
     * @return the invocation script
     */
    public static String buildInvokerForFunctionWithArguments(String functionSource, String[] arguments) {
        // Each argument is inserted as raw JavaScript source, not quoted. String values must
        // already be quoted literals, and a bare name refers to a global.
        String joinedArguments = CollectionUtils.join(Arrays.asList(arguments), ",");
        // Only a starting capacity: four parentheses plus one spare. Both lengths are counted
        // exactly, so the builder does not need to grow.
        int length = functionSource.length()
                   + joinedArguments.length()
                   + 5;
        return new StringBuilder(length)
                .append("(").append(functionSource).append(")")
                .append("(").append(joinedArguments).append(")")
                .toString();
    }

    /**
     * Wraps a statement in an anonymous function.
     *
     * Converts:
     *     console.log(cats)
     *
     * into this:
     *     function(){console.log(cats)}
     *
     * @param statement statement to wrap; must not be null
     * @return the anonymous function source
     */
    public static String createAnonymousFunction(String statement) {
        if (statement == null) {
            throw new NullPointerException("statement cannot be null");
        }

        int length = "function(){".length()
                + statement.length()
                + "}".length();
        return new StringBuilder(length)
                .append("function(){")
                .append(statement)
                .append("}")
                .toString();
    }

    /**
     * Restrict running a statement to only when it's been loaded in a specific url.
     *
     * Converts:
     *     console.log(cats)
     *
     * into this:
     *     if((window.location.protocol + '//' + window.location.host + window.location.pathname) === "url"){console.log(cats)}
     *
     * @param url url the page must be at; must not be null
     * @param statement statement to restrict; must not be null
     * @return the guarded statement
     */
    public static String restrictStatementToUrl(String url, String statement) {
        if (url == null) {
            throw new NullPointerException("url cannot be null");
        }
        if (statement == null) {
            throw new NullPointerException("statement cannot be null");
        }

        // JSONObject.quote turns the url into a JavaScript string literal with surrounding double
        // quotes and escapes, so a"b becomes "a\"b".
        String quotedUrl = JSONObject.quote(url);

        // 32 is only a starting capacity. The fixed prefix is longer, so StringBuilder grows as
        // needed.
        int length = quotedUrl.length()
                + statement.length()
                + 32;
        // location.pathname leaves out the query and hash, so the statement runs only if the url
        // matches protocol + '//' + host + path exactly, with no query string.
        return new StringBuilder(length)
                .append("if((window.location.protocol + '//' + window.location.host + window.location.pathname) === ")
                .append(quotedUrl).append("){")
                .append(statement)
                .append("}")
                .toString();
    }

    /**
     * Wraps a statement in with error logging
     *
     * Converts:
     *     script
     *
     * into this:
     *     try{script}catch(e){if(console)console.error(context + '\n' + e);}
     *
     * @param statement statement to wrap; must not be null
     * @param context text logged in front of the error
     * @return the wrapped statement
     */
    public static String wrapStatementWithErrorLogging(String statement, String context) {
        if (statement == null) {
            throw new NullPointerException("statement cannot be null");
        }

        // The context is quoted so it cannot close the console.error call early.
        String quotedContext = JSONObject.quote(context);

        int length = statement.length()
                + quotedContext.length()
                + 64;
        // The Java text "\\n" emits the JavaScript escape '\n', which becomes a newline between
        // context and error when the script runs.
        return new StringBuilder(length)
                .append("try{")
                .append(statement)
                .append("}catch(e){")
                .append("if(console)")
                .append("console.error(").append(quotedContext).append("+ '\\n' + e").append(");")
                .append("}")
                .toString();
    }

}
