// Part of the backend stand-in (see StubServer): exams.
package stubserver;

/**
 * The API of exams, answered from the store.
 */
public class ExamsApi {

	static void register(StubServer server) {
	}
}
