// Part of the backend stand-in (see StubServer): settings, profiles, registration and joining a school or class.
package stubserver;

/**
 * The API of settings, profiles, registration and joining a school or class, answered from the store.
 */
public class SettingsApi {

	static void register(StubServer server) {
	}
}
