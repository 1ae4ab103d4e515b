// Part of the backend stand-in (see StubServer): homework.
package stubserver;

/**
 * The API of homework, answered from the store.
 */
public class HomeworkApi {

	static void register(StubServer server) {
	}
}
