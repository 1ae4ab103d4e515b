package cn.teldebex.xiaoxin.utils;

import cn.teldebex.xiaoxin.R;

/**
 * The emotion images of the app and the text tags that stand for them.
 * <p>
 * Chat and comment text carries an emotion as its tag, e.g. "[微笑]"; the two tag lists and
 * their image lists are index-aligned. The moods of a note are separate: the mood with id n is
 * EMOTIONS_NORMAL[n - 51], in the order of R.array.emotions_name.
 */
public class EmotionUtils {

	/** Tags of the default emotions. */
	public static final String[] EMOTION_DEFAULT_IMAGE_TAGS = { "[微笑]", "[大笑]", "[偷笑]",
			"[眨眼]", "[害羞]", "[得意]", "[惊讶]", "[流泪]", "[大哭]", "[生气]", "[疑问]",
			"[睡觉]", "[流汗]", "[酷]", "[亲亲]", "[爱心]", "[鼓掌]", "[强]", "[弱]", "[再见]" };

	public static final int[] EMOTION_DEFAULT_IMAGE_IDS = { R.drawable.emotion_default_01,
			R.drawable.emotion_default_02, R.drawable.emotion_default_03,
			R.drawable.emotion_default_04, R.drawable.emotion_default_05,
			R.drawable.emotion_default_06, R.drawable.emotion_default_07,
			R.drawable.emotion_default_08, R.drawable.emotion_default_09,
			R.drawable.emotion_default_10, R.drawable.emotion_default_11,
			R.drawable.emotion_default_12, R.drawable.emotion_default_13,
			R.drawable.emotion_default_14, R.drawable.emotion_default_15,
			R.drawable.emotion_default_16, R.drawable.emotion_default_17,
			R.drawable.emotion_default_18, R.drawable.emotion_default_19,
			R.drawable.emotion_default_20 };

	/** Tags of the Ali emotions. */
	public static final String[] EMOTION_ALI_IMAGE_TAGS = { "[阿狸你好]", "[阿狸开心]",
			"[阿狸害羞]", "[阿狸难过]", "[阿狸再见]" };

	public static final int[] EMOTION_ALI_IMAGE_IDS = { R.drawable.emotion_ali_01,
			R.drawable.emotion_ali_02, R.drawable.emotion_ali_03, R.drawable.emotion_ali_04,
			R.drawable.emotion_ali_05 };

	/** Mood images of a note, in the order of R.array.emotions_name. */
	public static final int[] EMOTIONS_NORMAL = { R.drawable.mood_happy, R.drawable.mood_moved,
			R.drawable.mood_cheer, R.drawable.mood_proud, R.drawable.mood_thinking,
			R.drawable.mood_sleepy, R.drawable.mood_surprised, R.drawable.mood_sad,
			R.drawable.mood_angry };

	/** The same moods, drawn as chosen. */
	public static final int[] EMOTIONS_SELECTED = { R.drawable.mood_happy_selected,
			R.drawable.mood_moved_selected, R.drawable.mood_cheer_selected,
			R.drawable.mood_proud_selected, R.drawable.mood_thinking_selected,
			R.drawable.mood_sleepy_selected, R.drawable.mood_surprised_selected,
			R.drawable.mood_sad_selected, R.drawable.mood_angry_selected };

	private static final String[] DEFAULT_IMAGE_NAMES = { "emotion_default_01",
			"emotion_default_02", "emotion_default_03", "emotion_default_04",
			"emotion_default_05", "emotion_default_06", "emotion_default_07",
			"emotion_default_08", "emotion_default_09", "emotion_default_10",
			"emotion_default_11", "emotion_default_12", "emotion_default_13",
			"emotion_default_14", "emotion_default_15", "emotion_default_16",
			"emotion_default_17", "emotion_default_18", "emotion_default_19",
			"emotion_default_20" };

	private static final String[] ALI_IMAGE_NAMES = { "emotion_ali_01", "emotion_ali_02",
			"emotion_ali_03", "emotion_ali_04", "emotion_ali_05" };

	/**
	 * Every tag that text may carry: the default emotions, then the Ali ones.
	 */
	public static String[] getEmotionTags() {
		return concat(EMOTION_DEFAULT_IMAGE_TAGS, EMOTION_ALI_IMAGE_TAGS);
	}

	/**
	 * The drawable resource names of the images, at the same index as getEmotionTags().
	 */
	public static String[] getEmotionNames() {
		return concat(DEFAULT_IMAGE_NAMES, ALI_IMAGE_NAMES);
	}

	private static String[] concat(String[] first, String[] second) {
		String[] all = new String[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
