package androidx.work;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for androidx.work (WorkManager), which the registry serves only as an AAR whose AAR
 * dependencies Maven puts on no class path. Only the members the player calls.
 *
 * The input values of a work request, by key.
 */
public final class Data
{
	private final Map<String, Object> _values;

	/**
	 * Accepts any value type; the real workDataOf rejects unsupported ones.
	 */
	Data(Map<String, Object> values)
	{
		_values = new HashMap<>(values);
	}

	public long getLong(String key, long defaultValue)
	{
		Object value = _values.get(key);
		return value instanceof Long ? (Long) value : defaultValue;
	}
}
