package com.evsavio.android.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class that is used to validate JSON objects based on per-key rules that are
 * defined.
 *
 */
public class JsonObjectValidator {
    public static interface ValidationRule {
        /**
         * Validates the provided value against this rule. If the value does
         * pass the rule, null is returned. Otherwise, an error string is
         * returned, describing the issue.
         */
        public String apply(Object value);
    }

    /**
     * The base rule for each key, checked before any custom rules. A null value means the key is
     * absent, while JSONObject.NULL means an explicit null.
     */
    static class KeyRule implements ValidationRule {
        private final Class<?> type;
        private final boolean required;
        private final boolean allowsNull;

        KeyRule(Class<?> type, boolean required, boolean allowsNull) {
            this.type = type;
            this.required = required;
            this.allowsNull = allowsNull;
        }

        public String apply(Object value) {
            if (value == null) {
                if (required) {
                    return "Required entry does not exist";
                }
            } else if (value == JSONObject.NULL) {
                if (!allowsNull) {
                    return "Value cannot be null";
                }
            } else if (type != null) {
                Class<?> actualType = value.getClass();
                if (!type.isAssignableFrom(actualType)) {
                    return "Expected object of type [" + type.getName()
                        + "], got type [" + actualType.getName() + "]";
                }
            }
            return null;
        }
    }

    public static class ArrayComponentTypeRule implements ValidationRule {
        private final Class<?> type;

        public ArrayComponentTypeRule(Class<?> type) {
            if (type == null) {
                throw new NullPointerException("type cannot be null");
            }

            this.type = type;
        }

        public String apply(Object value) {
            // Expects a JSONArray and fails the cast on anything else. Custom rules also run for
            // absent or null values that passed the key rule; the key rule alone decides on those.
            if (value == null || value == JSONObject.NULL) {
                return null;
            }
            JSONArray array = (JSONArray)value;

            int len = array.length();
            for (int i = 0; i < len; i++) {
                Object entry = array.opt(i);
                // opt returns JSONObject.NULL for null entries, so these are reported with that
                // class name. Only the first bad index is reported.
                if (!type.isInstance(entry)) {
                    String actualType = (entry == null)
                        ? "null"
                        : entry.getClass().getName();
                    return "Invalid value at index [" + i
                        + "]: Expected type [" + type.getName()
                        + "], got type [" + actualType + "]";
                }
            }
            return null;
        }
    }


    /**
     * Holds exactly one KeyRule per key, and every validated key must appear here. rules holds the
     * optional per-key custom lists and is created lazily.
     */
    private final Map<String, ValidationRule> keyRules
        = new HashMap<String, ValidationRule>();
    private Map<String, List<ValidationRule>> rules;

    public void addRule(String key, ValidationRule rule) {
        if (rules == null) {
            rules = new HashMap<String, List<ValidationRule>>();
        }

        List<ValidationRule> rulesForKey = rules.get(key);
        if (rulesForKey == null) {
            rulesForKey = new LinkedList<ValidationRule>();
            rules.put(key, rulesForKey);
        }
        rulesForKey.add(rule);

        // Permissively register this key if not already registered, to ensure
        // that this key is checked.
        if (!this.keyRules.containsKey(key)) {
            // The default is optional, of any type, and nullable. A later registerKey replaces it,
            // while an earlier one is kept.
            registerKey(key, null, false, true);
        }
    }

    /**
     * Registers a rule for a key to establish requiredness.
     *
     * @param key
     *  The key of the rule.
     * @param type
     *  Validates that the provided class applies to this key. Null avoids any
     *  class type checking.
     * @param required
     *  Whether or not the entry is required to exist.
     * @param allowsNull
     *  If the value exists, whether or not it can be null.
     */
    public void registerKey(
        String key,
        Class<?> type,
        boolean required,
        boolean allowsNull
    ) {
        // Replaces any earlier KeyRule for this key. Custom rules already added stay in place.
        keyRules.put(key, new KeyRule(type, required, allowsNull));
    }

    public ValidationResult validate(
        JSONObject object,
        boolean errorOnUnrecognizedKeys
    ) {
        Map<String, List<String>> errors = new HashMap<String, List<String>>();

        for (Map.Entry<String, ValidationRule> ruleEntry
            : keyRules.entrySet())
        {
            String key = ruleEntry.getKey();
            ValidationRule keyRule = ruleEntry.getValue();

            // Check the key rule for requiredness and other generic metadata
            // about the rule.
            Object value = object.opt(key);
            // A key rule failure gives exactly one error for the key, and its custom rules are
            // skipped.
            String errorMessage = keyRule.apply(value);
            if (errorMessage != null) {
                errors.put(key, Arrays.asList(errorMessage));
                continue;
            }

            // If there are no custom rules, just continue.
            List<ValidationRule> rulesForKey;
            if (rules == null) {
                rulesForKey = null;
            } else {
                rulesForKey = rules.get(key);
            }

            if (rulesForKey == null) {
                continue;
            }

            // Run through the custom rules for the key and apply them.
            List<String> errorMessages = null;
            for (ValidationRule rule : rulesForKey) {
                String ruleError = rule.apply(value);
                if (ruleError != null) {
                    if (errorMessages == null) {
                        errorMessages = new LinkedList<String>();
                    }
                    errorMessages.add(ruleError);
                }
            }

            if (errorMessages != null) {
                errors.put(key, errorMessages);
            }
        }

        // Run through the object entries and look for unrecognized ones.
        if (errorOnUnrecognizedKeys) {
            Iterator<String> keys = object.keys();
            String key;
            while (keys.hasNext()) {
                key = keys.next();
                // A key counts as recognized once it has been through either registerKey or
                // addRule.
                if (!keyRules.containsKey(key)) {
                    errors.put(key, Arrays.asList("Unrecognized key"));
                }
            }
        }

        return new ValidationResult(errors);
    }

    public static class ValidationResult {
        private final Map<String, List<String>> errors;

        public ValidationResult(Map<String, List<String>> errors) {
            // An empty map is stored as null, so isError() means at least one error exists.
            if (errors == null || errors.isEmpty()) {
                errors = null;
            }
            this.errors = errors;
        }

        public void describeErrors(OutputStream out) throws IOException {
            if (errors == null) {
                return;
            }

            List<String> keys = new ArrayList<String>(errors.keySet());
            Collections.sort(keys);

            for (String key : keys) {
                List<String> keyErrors = errors.get(key);
                if (keyErrors == null) {
                    continue;
                }

                for (String keyError : keyErrors) {
                    if (key == null) {
                        out.write("Global error: ".getBytes());
                    } else {
                        out.write(
                            ("Error on key [" + key + "]: ").getBytes()
                        );
                    }

                    out.write(keyError.getBytes());
                    out.write('\n');
                }
            }
        }

        public String getErrorDescription() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                describeErrors(out);
            } catch (IOException e) {}
            return out.toString();
        }

        public List<String> getErrorsForKey(String key) {
            // Returns null both for keys without errors and for every key when validation passed.
            return (errors == null) ? null : errors.get(key);
        }

        public boolean isError() {
            return (errors != null);
        }
    }
}
