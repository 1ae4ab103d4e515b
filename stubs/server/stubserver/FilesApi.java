// Part of the backend stand-in (see StubServer): class and group files, group notices.
package stubserver;

/**
 * The API of class and group files, group notices, answered from the store.
 */
public class FilesApi {

	static void register(StubServer server) {
	}
}
