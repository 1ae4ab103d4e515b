// Part of the backend stand-in (see StubServer): exams.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The API of exams, answered from the store. The exams and their questions are made on the
 * school's web side: the data file's "exams" object holds them ("exams": [{id, courseId,
 * classId, teacherId, examName, dateline (seconds), questions}], each question in the shape the
 * app reads: id, questionType, type, questionTitle, options, answer (the right one), analysis).
 * The students' answers are kept in "exams.answers" as {examId, uid, id (the question), answer,
 * success}, marked here against the right answers: 1 right, 0 wrong, 2 to be checked (essays).
 */
public class ExamsApi {

	static final String ANSWERS = "exams.answers";

	static void register(StubServer server) {
		Store store = server.store;
		// courseExam/<uid>/list: the exams of the user's classes, by course; subjectId (a course),
		// grade (a class) and teacherId narrow them.
		server.route("GET", "xiaoxun/services/lexin/courseExam/([^/]+)/list", req -> {
			Map<String, JsonArray> byCourse = new LinkedHashMap<String, JsonArray>();
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (JsonObject exam : examsOf(store, req.group(1))) {
				if ((req.param("subjectId") == null || req.param("subjectId").equals(exam.get("courseId").getAsString()))
						&& (req.param("grade") == null || req.param("grade").equals(exam.get("classId").getAsString()))
						&& (req.param("teacherId") == null || req.param("teacherId").equals(exam.get("teacherId").getAsString()))) {
					found.add(exam);
				}
			}
			for (JsonElement e : StubServer.page(found, req)) {
				JsonObject exam = e.getAsJsonObject();
				String course = store.find("courses", "id", exam.get("courseId").getAsString()).get("courseName").getAsString();
				if (!byCourse.containsKey(course)) {
					byCourse.put(course, new JsonArray());
				}
				JsonObject item = new JsonObject();
				item.add("id", exam.get("id"));
				item.add("examName", exam.get("examName"));
				item.add("dateline", exam.get("dateline"));
				item.addProperty("complete", takers(store, exam.get("id").getAsString()).size());
				item.addProperty("stdCount", HomeworkApi.studentsOf(store, exam.get("classId").getAsString()).size());
				byCourse.get(course).add(item);
			}
			JsonArray answer = new JsonArray();
			for (Map.Entry<String, JsonArray> course : byCourse.entrySet()) {
				JsonObject category = new JsonObject();
				category.addProperty("courseName", course.getKey());
				category.add("examList", course.getValue());
				answer.add(category);
			}
			return answer;
		});
		// courseSubject/<uid>/list: what the user's exams may be narrowed to: their classes,
		// courses and teachers.
		server.route("GET", "xiaoxun/services/lexin/courseSubject/([^/]+)/list", req -> {
			Map<String, JsonObject> grades = new LinkedHashMap<String, JsonObject>();
			Map<String, JsonObject> subjects = new LinkedHashMap<String, JsonObject>();
			Map<String, JsonObject> teachers = new LinkedHashMap<String, JsonObject>();
			for (JsonObject exam : examsOf(store, req.group(1))) {
				JsonObject c = HomeworkApi.classOf(store, exam.get("classId").getAsString());
				JsonObject grade = new JsonObject();
				grade.add("levelGradeName", c.get("name"));
				grade.add("levelId", c.get("level"));
				grade.add("grade", c.get("id"));
				grades.put(c.get("id").getAsString(), grade);
				JsonObject subject = new JsonObject();
				subject.add("subjectName", store.find("courses", "id", exam.get("courseId").getAsString()).get("courseName"));
				subject.add("subjectId", exam.get("courseId"));
				subjects.put(exam.get("courseId").getAsString(), subject);
				JsonObject teacher = new JsonObject();
				teacher.add("authorName", store.user(exam.get("teacherId").getAsString()).get("name"));
				teacher.add("teacherId", exam.get("teacherId"));
				teachers.put(exam.get("teacherId").getAsString(), teacher);
			}
			JsonObject sift = new JsonObject();
			sift.add("gradLevelList", array(grades.values()));
			sift.add("subjectList", array(subjects.values()));
			sift.add("teacherList", array(teachers.values()));
			JsonArray answer = new JsonArray();
			answer.add(sift);
			return answer;
		});
		// course/exam/<uid>/<examId>/new: the questions with the user's answers (stdAnswer) and
		// marks; each also with how many of the takers got it right (in percent) and wrong. The
		// exam's teacher gets the latest taker's answer as stdAnswer, which the app's view of the
		// exam reads as "answered" to show those rates.
		server.route("GET", "xiaoxun/services/lexin/course/exam/([^/]+)/([^/]+)/new", req -> {
			String examId = req.group(2);
			int takers = takers(store, examId).size();
			boolean teacher = req.group(1).equals(exam(store, examId).get("teacherId").getAsString());
			JsonArray answer = new JsonArray();
			for (JsonElement e : exam(store, examId).getAsJsonArray("questions")) {
				JsonObject question = e.getAsJsonObject().deepCopy();
				int right = 0;
				int wrong = 0;
				for (JsonElement a : store.list(ANSWERS)) {
					JsonObject given = a.getAsJsonObject();
					if (given.get("examId").getAsString().equals(examId) && given.get("id").equals(question.get("id"))) {
						right += given.get("success").getAsInt() == 1 ? 1 : 0;
						wrong += given.get("success").getAsInt() == 0 ? 1 : 0;
						if (given.get("uid").getAsString().equals(req.group(1))) {
							question.add("stdAnswer", given.get("answer"));
							question.add("success", given.get("success"));
						} else if (teacher) {
							question.add("stdAnswer", given.get("answer"));
						}
					}
				}
				question.addProperty("correctPercent", takers == 0 ? 0 : right * 100 / takers);
				question.addProperty("faultCount", wrong);
				answer.add(question);
			}
			return answer;
		});
		// courseExam/<uid>/anwser: answers (a JSON list of {id, answer, success}) to the exam's
		// questions; each is marked against the right answer, the app's own mark is not kept.
		// isDone is 1 once every question has an answer.
		server.route("POST", "xiaoxun/services/lexin/courseExam/([^/]+)/anwser", req -> {
			String uid = req.group(1);
			String examId = req.param("examId");
			JsonObject exam = exam(store, examId);
			for (JsonElement e : JsonParser.parseString(req.param("answers")).getAsJsonArray()) {
				JsonObject given = e.getAsJsonObject();
				JsonObject question = null;
				for (JsonElement q : exam.getAsJsonArray("questions")) {
					if (q.getAsJsonObject().get("id").getAsLong() == given.get("id").getAsLong()) {
						question = q.getAsJsonObject();
					}
				}
				JsonObject stored = new JsonObject();
				stored.addProperty("examId", examId);
				stored.addProperty("uid", uid);
				stored.add("id", question.get("id"));
				stored.add("answer", given.get("answer"));
				stored.addProperty("success", mark(question, given.get("answer")));
				synchronized (store) {
					JsonArray answers = store.list(ANSWERS);
					for (int i = answers.size() - 1; i >= 0; i--) {
						JsonObject old = answers.get(i).getAsJsonObject();
						if (old.get("examId").getAsString().equals(examId) && old.get("uid").getAsString().equals(uid)
								&& old.get("id").equals(question.get("id"))) {
							answers.remove(i);
						}
					}
					answers.add(stored);
				}
			}
			int answered = 0;
			for (JsonElement a : store.list(ANSWERS)) {
				JsonObject given = a.getAsJsonObject();
				answered += given.get("examId").getAsString().equals(examId) && given.get("uid").getAsString().equals(uid) ? 1 : 0;
			}
			JsonObject answer = new JsonObject();
			answer.addProperty("result", "success");
			answer.addProperty("isDone", answered == exam.getAsJsonArray("questions").size() ? 1 : 0);
			return answer;
		});
		// course/examStds/<examId>: the students who answered the exam.
		server.route("GET", "xiaoxun/services/lexin/course/examStds/([^/]+)", req -> {
			JsonArray answer = new JsonArray();
			for (String uid : takers(store, req.group(1))) {
				JsonObject student = new JsonObject();
				student.addProperty("uid", Integer.parseInt(uid));
				student.add("name", store.user(uid).get("name"));
				answer.add(student);
			}
			return answer;
		});
	}

	static List<JsonObject> exams(Store store) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : store.object("exams").getAsJsonArray("exams")) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	/** The exams of the user's classes. */
	static List<JsonObject> examsOf(Store store, String uid) {
		List<String> classIds = Arrays.asList(store.user(uid).get("classIds").getAsString().split(","));
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject exam : exams(store)) {
			if (classIds.contains(exam.get("classId").getAsString())) {
				list.add(exam);
			}
		}
		return list;
	}

	private static JsonArray array(Collection<JsonObject> items) {
		JsonArray array = new JsonArray();
		for (JsonObject item : items) {
			array.add(item);
		}
		return array;
	}

	static JsonObject exam(Store store, String examId) {
		for (JsonObject exam : exams(store)) {
			if (exam.get("id").getAsString().equals(examId)) {
				return exam;
			}
		}
		return null;
	}

	/** The students who answered the exam, in the order they first answered. */
	static Set<String> takers(Store store, String examId) {
		Set<String> uids = new LinkedHashSet<String>();
		for (JsonElement a : store.list(ANSWERS)) {
			if (a.getAsJsonObject().get("examId").getAsString().equals(examId)) {
				uids.add(a.getAsJsonObject().get("uid").getAsString());
			}
		}
		return uids;
	}

	/**
	 * The mark of an answer: choices and true/false by the option numbers (a multiple choice as
	 * the set of "|"-joined numbers), blanks and matchings by the text at each place, essays to be
	 * checked.
	 */
	static int mark(JsonObject question, JsonElement given) {
		JsonElement right = question.get("answer");
		switch (question.get("questionType").getAsInt()) {
		case 2:
			return 2;
		case 3:
		case 4:
			JsonArray places = given.getAsJsonArray();
			boolean all = places.size() == right.getAsJsonArray().size();
			for (int i = 0; all && i < places.size(); i++) {
				all = places.get(i).getAsJsonObject().get("text").getAsString().trim()
						.equals(right.getAsJsonArray().get(i).getAsJsonObject().get("text").getAsString());
			}
			return all ? 1 : 0;
		default:
			return options(given.getAsString()).equals(options(right.getAsString())) ? 1 : 0;
		}
	}

	private static Set<String> options(String answer) {
		return new HashSet<String>(Arrays.asList(answer.split("\\|")));
	}
}
