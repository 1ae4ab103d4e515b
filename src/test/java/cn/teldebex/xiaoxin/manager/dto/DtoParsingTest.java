/*
 * Parses JSON in the server's shape with a default Gson, the way the service classes read
 * responses, and checks what the DTOs derive from it. The cases are the flattened rows of an exam
 * category, the exam built from an exam message, a comment kept only from a successful reply, and
 * a shared post whose emotion images become tags.
 */
package cn.teldebex.xiaoxin.manager.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.teldebex.tweet.entity.Tweet;
import cn.teldebex.xiaoxin.enums.ExamMessageEnum;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.junit.Test;

/**
 * Server-shaped JSON read with Gson, as the service classes do, and the conversions made from it.
 */
public class DtoParsingTest {
	/**
	 * One default Gson serves every test; it holds no per-test state.
	 */
	private final Gson gson = new Gson();

	@Test
	public void examCategoryRowsAreHeaderThenExams() {
		// The TypeToken keeps the generic list type, so Gson builds CategoryExamDTO elements
		// rather than maps.
		ArrayList<CategoryExamDTO> list = gson.fromJson("[{\"courseName\":\"Maths\",\"examList\":["
				+ "{\"id\":7,\"examName\":\"Quiz A\",\"complete\":2,\"stdCount\":30,\"dateline\":1400000000},"
				+ "{\"id\":8,\"examName\":\"Quiz B\"}]},{\"courseName\":\"Art\"}]",
				new TypeToken<ArrayList<CategoryExamDTO>>() {}.getType());

		// Rows are one header plus one per exam, so Maths has 1 + 2 = 3. Row 0 is the course name,
		// and rows 1 and 2 are the exams in order.
		assertEquals(3, list.get(0).getItemCount());
		assertEquals("Maths", list.get(0).getItem(0));
		ExamDTO second = (ExamDTO) list.get(0).getItem(2);
		assertEquals(8, second.getId());
		assertEquals("Quiz B", second.getExamName());
		// A course without exams is still its header row.
		assertEquals(1, list.get(1).getItemCount());
	}

	@Test
	public void examMessageNamesItsTypeAndQuiz() {
		// The id arrives as the string "42", and toExamDTO yields the number 42.
		ExamMessageDTO message = gson.fromJson("{\"nid\":\"n1\",\"id\":\"42\",\"type\":\"course_quiz\","
				+ "\"title\":\"Week 3\",\"readed\":0}", ExamMessageDTO.class);

		assertEquals(ExamMessageEnum.course_quiz, message.getType());
		ExamDTO exam = message.toExamDTO();
		assertEquals(42, exam.getId());
		assertEquals("Week 3", exam.getExamName());
	}

	@Test
	public void weiKeCommentOnlyFromSuccessfulAnswer() {
		// Both replies carry the same comment JSON, so only the success flag differs between them.
		String comment = "\"comment\":{\"id\":\"c1\",\"uid\":\"5\",\"message\":\"hi\",\"showTime\":\"10:02\"}";
		WeiKeRespondCommDTO ok = gson.fromJson("{\"success\":true," + comment + "}", WeiKeRespondCommDTO.class);
		WeiKeRespondCommDTO failed = gson.fromJson("{\"success\":false,\"message\":\"no\"," + comment + "}",
				WeiKeRespondCommDTO.class);

		assertEquals("hi", ok.toWeiKeComment().getMessage());
		// With success false, null is returned even though the JSON holds a comment.
		assertNull(failed.toWeiKeComment());
	}

	@Test
	public void aSharedPostKeepsItsPicturesAndTurnsItsEmotionsIntoTags() {
		TweetDTO dto = gson.fromJson("{\"id\":\"7\",\"uid\":\"101\",\"content\":\"转发\",\"share\":{\"uid\":\"102\","
				+ "\"content\":\"看<img src='http://h/pic/1.jpg'>笑<img src='http://h/face/12.gif'>\"}}", TweetDTO.class);
		// toTweet stores the shared post as JSON in its refer field, which is parsed back here as
		// a Tweet.
		Tweet shared = gson.fromJson(dto.toTweet("http://h/xiaoxun/").getReferTweetJson(), Tweet.class);
		// Only the face image becomes the tag [em:12:]; the picture's img element stays as
		// written.
		assertEquals("看<img src='http://h/pic/1.jpg'>笑[em:12:]", shared.getWords());
	}
}
